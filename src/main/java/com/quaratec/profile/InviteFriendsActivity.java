/*
 * Runs an invitation flow: the user picks contacts in a list fragment, then the activity sends an
 * SMS or email to one recipient at a time while a counter fragment shows the points earned. The
 * phones and mails lists form a queue shared by the send methods, the result handler and onStop. A
 * recipient leaves the queue only when a result arrives while the matching stop flag is set; that
 * result also adds points and saves a Referral record. currentTag records which screen is shown
 * and decides what both buttons and the back key do.
 */
package com.quaratec.profile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaratec.R;
import com.quaratec.activities.SettingsActivity;
import com.quaratec.tutorial.ContactsListFragment;
import com.quaratec.tutorial.CounterFragment;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.FontUtil;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.ParseSwitches;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity
		extends AppCompatActivity
		implements View.OnClickListener
{
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;
	public static final String CLASS_NAME = InviteFriendsActivity.class.getSimpleName();

	public enum Method {SMS, EMAIL, SOCIAL}

	/**
	 * Request codes that onActivityResult uses to tell an SMS client result from an email one; any
	 * other code goes on to the Twitter button and the superclass.
	 */
	private final int REQUEST_SEND_SMS = 123;
	private final int REQUEST_SEND_MAILS = 456;

	// points added to the entries counter per invitation channel
	private final int SMS_POINT = 5;
	private final int EMAIL_POINT = 3;
	private final int SOCIAL_POINT = 1;

	/**
	 * Running point total for this activity instance. It is not reset when a round ends, so two
	 * SMS and one email give 5 + 5 + 3 = 13, and the counter fragment is created with the current
	 * total.
	 */
	private int entries;
	/**
	 * Recipient queues: the head of each is the next to send to, phones are drained before mails,
	 * and comebackToContactList replaces both with empty lists.
	 */
	private List<String> mails = new ArrayList<>();
	private List<String> phones = new ArrayList<>();
	/**
	 * Set by onStop while a client covers this activity; onActivityResult counts a result only
	 * when the matching flag is set, then clears it.
	 */
	private boolean isAfterOnStopSMS;
	private boolean isAfterOnStopEMAIL;
	private TextView btnNo;
	private TextView btnYes;
	/**
	 * One of "ContactsListFragment", "CounterFragment" or "afterCounterFragment". It is set before
	 * any click can arrive, because onCreate shows the list through replaceFragment.
	 */
	private String currentTag;
	/**
	 * Created with the activity on the main thread, so delayed runnables run there and may touch
	 * fragments and views.
	 */
	private Handler handler = new Handler();

	private ImageView headerImage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		View v = FontUtil.inflate(getLayoutInflater(), R.layout.activity_invite_friends, null);
		setContentView(v);

		btnNo = (TextView) findViewById(R.id.tutorial_no_button);
		btnYes = (TextView) findViewById(R.id.tutorial_yes_button);
		btnNo.setOnClickListener(this);
		btnYes.setOnClickListener(this);

		headerImage = (ImageView) findViewById(R.id.imageView12);

		// Makes the contact list the first back stack entry, so the count is 1 on the list and 2
		// while the counter is shown.
		replaceFriendsListFragment();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		//-->Google Analytics
		GoogleAnalyticsUtils.trackThisScreen("Settings_Invite_Friends");
	}


	private void replaceFriendsListFragment()
	{
		ContactsListFragment fram = new ContactsListFragment();
		replaceFragment(fram, "ContactsListFragment");
		btnYes.setText("invite");
		btnNo.setText("done");
	}

	private void replaceCounterFragment()
	{
		// Passes the current total so the counter starts from points earned in earlier rounds.
		CounterFragment fram = CounterFragment.getInstance(entries);
		replaceFragment(fram, "CounterFragment");
		btnYes.setText("next");
		// Hidden because the no button does nothing in the counter state; both comeback methods
		// show it again.
		btnNo.setVisibility(View.GONE);
	}

	private void replaceFragment(Fragment fragment, String tagName)
	{
		currentTag = tagName;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.addToBackStack(currentTag)
				.commit();
		// Runs the commit at once so an immediate findFragmentById on the container returns the
		// new fragment, which the casts in this class depend on.
		getSupportFragmentManager().executePendingTransactions();
	}

	private void inviteFriends()
	{
		int POINT = 0;

		//debug
		Dlog.d(CLASS_NAME + " .inviteFriends()", "invite Friends", DEBUG_THIS || DEBUG_METHOD_CALLS);
		//debug
		ContactsListFragment fragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		List<ContactsListFragment.Contact> contacts = fragment.getSelectedContacts();

		mails = new ArrayList<>();
		phones = new ArrayList<>();

		for (ContactsListFragment.Contact contact : contacts)
		{
			if (contact.isSelected())
			{
				if (contact.getPhone() != null)
				{
					phones.add(contact.getPhone());
				}
				if (contact.getEmail() != null)
				{
					// The phone was just added above, so the contains check is true and the email
					// is skipped: a contact with both is reached by SMS only, and mails holds only
					// contacts without a phone.
					if (contact.getPhone() != null)
					{
						if (!phones.contains(contact.getPhone()))
						{
							mails.add(contact.getEmail());
						}
						continue;
					}
					mails.add(contact.getEmail());
				}
			}
		}
		if (!(mails.size() == 0 & phones.size() == 0))
		{
			if (phones.size() > 0)
			{
				// Only the first recipient is sent now; each later one needs a tap on next, which
				// calls doInvitationStuff.
				sendSMS(phones.get(POINT));
			}
			else
			{
				sendEmail(mails.get(POINT));
			}
			// The counter must be in the container by the time the result arrives, because
			// updateCounterFragment casts whatever fragment is shown there.
			replaceCounterFragment();
		}
		else
		{
			Toast.makeText(this, "You need to invite at least one person to use this button!", Toast.LENGTH_SHORT).show();
		}
	}

	private void sendEmail(String address)
	{
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("message/rfc822");
		i.putExtra(android.content.Intent.EXTRA_TEXT, getBodyText());
		i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
		try
		{
			// The result code is not checked later; the send counts if this activity stopped while
			// the client was open.
			startActivityForResult(i, REQUEST_SEND_MAILS);
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			// Dropped, so the next tap moves on to the following recipient.
			mails.remove(address);
		}
	}

	private void sendSMS(String number)
	{
		String msg = getBodyText();
		// The smsto URI with the sms_body extra fills in the recipient and the text in the
		// messaging app.
		Uri smsUri = Uri.parse("smsto:" + number);
		Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, smsUri);
		intent.putExtra("sms_body", msg);
		try
		{
			startActivityForResult(intent, REQUEST_SEND_SMS);
		}
		catch (android.content.ActivityNotFoundException ex)
		{
			Toast.makeText(this, "There are no sms clients installed.", Toast.LENGTH_SHORT).show();
			// Dropped, so the next tap moves on to the following recipient.
			phones.remove(number);
		}
	}

	private String getBodyText()
	{
		// The web app link is appended to the resource text before formatting, and the current
		// user's username fills the format placeholders.
		return String.format(getString(R.string.fragment_settings_invite_friends_mail_body) + " " + ParseSwitches.getWebAppLink(this), ParseUser.getCurrentUser().getUsername());
	}

	/**
	 * Lists shrink on a counted result, or when no app can send to the head, so the head is the next
	 * unsent recipient; empty lists end the round.
	 */
	private void doInvitationStuff()
	{
		if (phones.size() > 0)
		{
			sendSMS(phones.get(0));
		}
		else if (mails.size() > 0)
		{
			sendEmail(mails.get(0));
		}
		else
		{
			// Empty queues mean every recipient was handled, so the round ends.
			comebackToContactList();
		}
	}


	private void comebackToContactList()
	{
		phones = new ArrayList<>();
		mails = new ArrayList<>();

		// popBackStack is asynchronous, so the counter fragment is still in the container right
		// after this call.
		getSupportFragmentManager().popBackStack();
		currentTag = "afterCounterFragment";
		btnYes.setText("invite");
		btnNo.setText("done");
		btnNo.setVisibility(View.VISIBLE);

		// wait for the back stack pop before touching the contacts list
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				removeSelectedPhoneContacts();
				removeSelectedMailContacts();
				isAfterOnStopEMAIL = false;
				isAfterOnStopSMS = false;
			}
		}, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		int POINT = 0;

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Dlog.d(CLASS_NAME + " .onActivityResult()", "onActivityResult", DEBUG_THIS || DEBUG_METHOD_CALLS);
		//debug
		Dlog.d(CLASS_NAME + " .onActivityResult()", "requestCode = " + requestCode, DEBUG_THIS || DEBUG_METHOD_CALLS);
		Dlog.d(CLASS_NAME + " .onActivityResult()", "resultCode = " + resultCode, DEBUG_THIS || DEBUG_METHOD_CALLS);

		if (requestCode == REQUEST_SEND_SMS)
		{
			// Example: with entries at 0, an SMS result after onStop set the flag makes it 5 and
			// removes the head of phones. A result without the flag falls through, so the same
			// number is sent again on the next tap.
			if (isAfterOnStopSMS)
			{
				isAfterOnStopSMS = false;
				entries = entries + SMS_POINT;
				updateCounterFragment(entries);

				if (phones.size() > 0)
				{
					// Saves before removing so the record names the recipient just sent to.
					saveReferral(Method.SMS, phones.get(POINT));
					phones.remove(POINT);
				}
				return;
			}
		}
		else if (requestCode == REQUEST_SEND_MAILS)
		{
			if (isAfterOnStopEMAIL)
			{
				isAfterOnStopEMAIL = false;
				entries = entries + EMAIL_POINT;
				updateCounterFragment(entries);
				if (mails.size() > 0)
				{
					saveReferral(Method.EMAIL, mails.get(POINT));
					mails.remove(POINT);
				}

				return;
			}
		}

		// Results not consumed above, including send results without the flag, go to a new
		// TwitterLoginButton; an IllegalStateException from it is only logged.
		try
		{
			TwitterLoginButton twitterLoginButton = new TwitterLoginButton(this);
			twitterLoginButton.onActivityResult(requestCode, resultCode, data);
		}
		catch (IllegalStateException e)
		{
			Dlog.e(CLASS_NAME + ".onActivityResult()", "Exception: " + e.getMessage(), DEBUG_THIS);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void updateCounterFragment(int entries)
	{
		// The cast assumes the counter fragment is shown, which holds from inviteFriends until a
		// comeback.
		CounterFragment fragment = (CounterFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		fragment.updateCounter(entries);
	}

	private void removeSelectedPhoneContacts()
	{
		// Called only from the delayed runnable, once the pop has put the contact list back.
		ContactsListFragment fragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		fragment.removeSelectedPhoneContacts();
	}

	private void removeSelectedMailContacts()
	{
		ContactsListFragment fragment = (ContactsListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		fragment.removeSelectedMailContacts();
	}

	@Override
	public void onClick(View view)
	{
		int YES_POINT = 0;
		int NO_POINT = 0;

		int id = view.getId();
		//debug
		Dlog.d(CLASS_NAME + " .onClick()", "currentTag = " + currentTag, DEBUG_THIS || DEBUG_METHOD_CALLS);

		switch (id)
		{
			case R.id.tutorial_no_button:
				// The no button ends the activity in both list states; in any other state it does
				// nothing.
				switch (currentTag)
				{
					case "ContactsListFragment":
						NO_POINT = 0;
						break;
					case "afterCounterFragment":
						NO_POINT = 1;
						break;
					default:
						NO_POINT = -1;
						break;
				}
				switch (NO_POINT)
				{
					case 0:
						finish();
						break;
					case 1:
						finish();
						break;
				}
				break;

			case R.id.tutorial_yes_button:
				// Yes starts a new round from either list state and sends to the next queued
				// recipient from the counter state.
				switch (currentTag)
				{
					case "ContactsListFragment":
					case "afterCounterFragment":
						YES_POINT = 0;
						break;
					case "CounterFragment":
						YES_POINT = 1;
						break;
					default:
						YES_POINT = -1;
						break;
				}
				switch (YES_POINT)
				{
					case 0:
						inviteFriends();
						break;
					case 1:
						doInvitationStuff();
						break;
				}
				break;
		}
	}

	public void saveReferral(Method method, String data)
	{
		ParseObject obj = ParseObject.create("Referral");
		switch (method)
		{
			case SMS:
				obj.put("method", "sms");
				break;
			case EMAIL:
				obj.put("method", "email");
				break;
			// For SOCIAL the data value itself is stored as the method.
			case SOCIAL:
				obj.put("method", data);
				break;
		}
		obj.put("referrer", ParseUser.getCurrentUser());
		obj.put("data", data);

		// In background
		obj.saveInBackground(new SaveCallback()
		{
			@Override
			public void done(ParseException exp)
			{
				Dlog.d(CLASS_NAME + " .saveReferral()", "referral saving exception = " + exp, DEBUG_THIS || DEBUG_METHOD_CALLS);
			}
		});
	}

	// marks that the SMS or mail client was opened, so its result counts as sent
	@Override
	protected void onStop()
	{
		super.onStop();
		// Phones are checked first to match the send order, so one stop sets at most one flag.
		if (phones.size() > 0 & !isAfterOnStopSMS)
		{
			isAfterOnStopSMS = true;
		}
		else if (mails.size() > 0 & !isAfterOnStopEMAIL)
		{
			isAfterOnStopEMAIL = true;
		}
	}

	private void comebackToContactListFromCounterFragment()
	{
		// Leaves the queues and the selected contacts as they are, unlike comebackToContactList.
		getSupportFragmentManager().popBackStack();
		currentTag = "ContactsListFragment";
		btnYes.setText("invite");
		btnNo.setVisibility(View.VISIBLE);
		btnNo.setText("done");
	}


	@Override
	public void onBackPressed()
	{
		//debug
		Dlog.d(CLASS_NAME + " .onBackPressed()", "BACKSTACK COUNT " + getSupportFragmentManager().getBackStackEntryCount(), DEBUG_THIS || DEBUG_METHOD_CALLS);
		Dlog.d(CLASS_NAME + " .onBackPressed()", "currentTag = " + currentTag, DEBUG_THIS || DEBUG_METHOD_CALLS);
		// A count above 1 means the counter is on top of the list. The default back handling is
		// never called, so the stack changes only through these branches.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1)
		{
			if (currentTag.equals("ContactsListFragment") || currentTag.equals("afterCounterFragment"))
			{
				finish();
			}
			else if (currentTag.equals("CounterFragment"))
			{
				comebackToContactListFromCounterFragment();
			}
		}
		else
		{
			// With only the list entry on the stack, back opens settings and this activity is not
			// finished.
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
		}

	}
}
