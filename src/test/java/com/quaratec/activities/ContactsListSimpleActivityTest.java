package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.profile.DeviceContacts;
import com.quaratec.profile.InviteFriendsActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ContactsListSimpleActivityTest extends AppHost {

	/** A registered member with an email, signed out again. */
	public static ParseUser member() throws Exception {
		ParseUser user = new User();
		String name = "u" + System.nanoTime();
		user.setUsername(name);
		user.setPassword("pw");
		user.setEmail(name + "@example.com");
		user.signUp();
		ParseUser.logOut();
		return user;
	}

	/** Settings ▸ Find contacts, signed in as a new member. */
	private static Activity findContacts() throws Exception {
		ParseUser.logIn(member().getUsername(), "pw");
		Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.findViewById(R.id.find_contacts).performClick();
		return next();
	}

	@Test
	public void contactsWhoUseTheAppAreListedAndFollowed() throws Exception {
		ParseUser friend = member();
		DeviceContacts.install().add("Ada", friend.getEmail(), null).add("Bob", "b" + System.nanoTime() + "@example.com", "555");
		Activity contacts = findContacts();
		ListView list = contacts.findViewById(R.id.listView2);
		waitUntil(() -> list.getAdapter().getCount() == 1, 10000);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ada", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
		assertEquals("@" + friend.getUsername(), ((TextView) row.findViewById(R.id.tvPhoneOrMail)).getText().toString());

		row.findViewById(R.id.ivFollow).performClick();
		ParseUser me = ParseUser.getCurrentUser();
		waitUntil(() -> {
			try {
				return me.getRelation("tracking").getQuery().count() == 1;
			} catch (Exception e) {
				return false;
			}
		}, 10000);
		assertEquals(friend.getObjectId(), me.getRelation("tracking").getQuery().getFirst().getObjectId());
	}

	@Test
	public void withNoMemberAmongTheContactsItOffersInvites() throws Exception {
		DeviceContacts.install().add("Bob", "b" + System.nanoTime() + "@example.com", null);
		Activity contacts = findContacts();
		View invite = contacts.findViewById(R.id.btnInvite);
		waitUntil(() -> invite.getVisibility() == View.VISIBLE, 10000);
		invite.performClick();
		assertEquals(InviteFriendsActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
	}
}
