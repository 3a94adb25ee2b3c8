/*
 * Tests of the simple contacts list opened from Settings. DeviceContacts.install().add supplies
 * the contacts the screen reads, and the screen matches them against backend users. A contact with
 * an account is listed with its @username and can be followed. When no contact has an account, an
 * invite button appears. The last test recreates the activity and counts its fragments.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.profile.DeviceContacts;
import com.quaratec.profile.InviteFriendsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ContactsListSimpleActivityTest extends AppHost {

	/** Settings ▸ Find contacts, signed in as a new member. */
	private static Activity findContacts() throws Exception {
		// Logs in before Settings starts, so the lookups and follows run for this new member.
		logIn(member());
		Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.findViewById(R.id.find_contacts).performClick();
		return next();
	}

	@Test
	public void contactsWhoUseTheAppAreListedAndFollowed() throws Exception {
		ParseUser friend = member();
		// Ada's email belongs to a member. Bob's address is made unique with nanoTime and matches
		// no account, so only Ada should be listed.
		DeviceContacts.install().add("Ada", friend.getEmail(), null).add("Bob", "b" + System.nanoTime() + "@example.com", "555");
		Activity contacts = findContacts();
		ListView list = contacts.findViewById(R.id.listView2);
		waitUntil(() -> list.getAdapter().getCount() == 1, 10000);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Ada", text(row, R.id.tvName));
		// A matched contact shows the member's @username in the field that otherwise holds a phone
		// or mail.
		assertEquals("@" + friend.getUsername(), text(row, R.id.tvPhoneOrMail));

		row.findViewById(R.id.ivFollow).performClick();
		ParseUser me = ParseUser.getCurrentUser();
		waitUntil(() -> following(me).size() == 1, 10000);
		// following lists the ids the current user follows. It must hold exactly the friend's id.
		assertEquals(Arrays.asList(friend.getObjectId()), following(me));
	}

	@Test
	public void withNoMemberAmongTheContactsItOffersInvites() throws Exception {
		DeviceContacts.install().add("Bob", "b" + System.nanoTime() + "@example.com", null);
		Activity contacts = findContacts();
		View invite = contacts.findViewById(R.id.btnInvite);
		waitUntil(() -> invite.getVisibility() == View.VISIBLE, 10000);
		invite.performClick();
		// The invite button starts InviteFriendsActivity.
		assertEquals(InviteFriendsActivity.class.getName(), shadowOf(contacts).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aRotatedScreenShowsTheListOnce() throws Exception {
		DeviceContacts.install();
		logIn(member());
		ActivityController<ContactsListSimpleActivity> screen = Robolectric.buildActivity(ContactsListSimpleActivity.class).setup();
		// recreate rebuilds the activity as a configuration change does. A single fragment
		// afterwards means the restored fragment was not joined by a second one.
		screen.recreate();
		assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
	}
}
