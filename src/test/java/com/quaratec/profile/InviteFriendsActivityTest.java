/*
 * Robolectric tests of the invite screen, which reads a DeviceContacts address book installed per
 * test. The screen lists contacts, marking those already using the app, and the user ticks
 * contacts and presses the yes button. For each selected contact it starts a messaging app for a
 * result, SMS before mail in these tests, and saves a Referral for each invite. The send helper
 * plays the messaging app: it takes the started intent, moves the screen through stop and restart,
 * and delivers RESULT_OK.
 */
package com.quaratec.profile;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class InviteFriendsActivityTest extends AppHost {

	/** The messaging app the screen opened: the user sends, the screen stops meanwhile and gets the answer back. */
	static Intent send(ActivityController<?> screen) {
		// This is the intent the screen started for a result, that is, the message to be sent.
		ShadowActivity.IntentForResult sent = shadowOf(screen.get()).getNextStartedActivityForResult();
		// pause, stop and restart mimic the screen leaving the foreground while the messaging app
		// is open.
		screen.pause().stop().restart();
		// The result is delivered before resume, as happens when the messaging app returns.
		shadowOf(screen.get()).receiveResult(sent.intent, Activity.RESULT_OK, null);
		screen.resume();
		return sent.intent;
	}

	/**
	 * The h1000dp qualifier gives a tall screen so every contact row is laid out, because
	 * getChildCount counts only rows currently attached.
	 */
	@Test
	@Config(qualifiers = "h1000dp")
	public void invitesBySmsAndMailCountEntriesAndSaveReferrals() throws Exception {
		// ada is the email of an existing member, while cy's address is unique to this run.
		String ada = member().getEmail(), cy = "c" + System.nanoTime() + "@example.com";
		// Ada is a member with email only, Bob has a phone only, and Cy has a new email, giving 3
		// rows.
		DeviceContacts.install().add("Ada", ada, null).add("Bob", null, "555 0101").add("Cy", cy, null);
		ParseUser me = logIn(member());
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		settings.findViewById(R.id.invite_friends).performClick();
		ActivityController<InviteFriendsActivity> controller = Robolectric.buildActivity(InviteFriendsActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup();
		InviteFriendsActivity invite = controller.get();
		RecyclerView list = invite.findViewById(R.id.listView);
		String member = "Already uses " + invite.getString(R.string.app_name);
		// The wait covers all 3 rows, with row 0 showing that Ada already uses the app.
		waitUntil(() -> list.getChildCount() == 3 && ((TextView) list.getChildAt(0).findViewById(R.id.tvPhoneOrMail)).getText().equals(member), 10000);

		invite.findViewById(R.id.tvSelectAll).performClick();
		invite.findViewById(R.id.tutorial_yes_button).performClick();
		// After select all, the first message is an SMS to Bob's number. The counter is then
		// checked after each send.
		assertEquals("smsto:555 0101", send(controller).getData().toString());
		assertEquals("5", text(invite, R.id.tvCounter));
		invite.findViewById(R.id.tutorial_yes_button).performClick();
		assertEquals(cy, send(controller).getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("8", text(invite, R.id.tvCounter));

		// Next with nobody left: back to the list without the invited contacts.
		invite.findViewById(R.id.tutorial_yes_button).performClick();
		idleFor(100);
		// Three contacts minus the two invited leaves one row.
		assertEquals(1, ((RecyclerView) invite.findViewById(R.id.listView)).getChildCount());
		ParseQuery<ParseObject> referrals = ParseQuery.getQuery("Referral").whereEqualTo("referrer", me).orderByAscending("createdAt");
		// The referral saves are awaited on the backend. Ordering by createdAt puts the SMS first
		// and the mail second.
		waitUntil(() -> referrals.count() == 2, 10000);
		List<ParseObject> saved = referrals.find();
		assertEquals("sms", saved.get(0).getString("method"));
		assertEquals("555 0101", saved.get(0).getString("data"));
		assertEquals("email", saved.get(1).getString("method"));
		assertEquals(cy, saved.get(1).getString("data"));
	}

	@Test
	@Config(qualifiers = "h1000dp")
	public void backOnTheListAfterTheLastInviteInviteSendsAgain() throws Exception {
		DeviceContacts.install().add("Bob", null, "555 0103").add("Cy", null, "555 0104");
		logIn(member());
		ActivityController<InviteFriendsActivity> controller = Robolectric.buildActivity(InviteFriendsActivity.class).setup();
		InviteFriendsActivity invite = controller.get();
		RecyclerView list = invite.findViewById(R.id.listView);
		waitUntil(() -> list.getChildCount() == 2, 10000);
		// Only the first row, Bob, is ticked, so only one message is sent.
		list.getChildAt(0).findViewById(R.id.cbInvite).performClick();
		invite.findViewById(R.id.tutorial_yes_button).performClick();
		assertEquals("smsto:555 0103", send(controller).getData().toString());
		invite.findViewById(R.id.tutorial_yes_button).performClick();
		idleFor(100);
		// The list is looked up again after returning from the invite flow, and it holds only Cy.
		RecyclerView rest = invite.findViewById(R.id.listView);
		waitUntil(() -> rest.getChildCount() == 1, 10000);
		rest.getChildAt(0).findViewById(R.id.cbInvite).performClick();
		invite.findViewById(R.id.tutorial_yes_button).performClick();
		// The second invite sends again, this time to Cy's number.
		assertEquals("smsto:555 0104", send(controller).getData().toString());
	}

	@Test
	public void inviteWithNobodySelectedOpensNothing() throws Exception {
		DeviceContacts.install().add("Bob", null, "555 0102");
		logIn(member());
		InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
		RecyclerView list = invite.findViewById(R.id.listView);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1, 10000);
		invite.findViewById(R.id.tutorial_yes_button).performClick();
		assertEquals("You need to invite at least one person to use this button!", ShadowToast.getTextOfLatestToast());
		// With nobody ticked, the button shows a toast and starts no activity.
		assertNull(shadowOf(invite).getNextStartedActivity());
	}
}
