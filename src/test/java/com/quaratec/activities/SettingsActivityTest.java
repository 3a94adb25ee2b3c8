/*
 * Exercises the settings screen and the account flows it leads to: log out, the server's forced
 * log-out, privacy, notification choices, linking Facebook and Twitter, guest accounts, setting an
 * email first, and the about, legal, support and update rows. Helpers open the screen through
 * Robolectric and sign in a fresh member. When asked, they also verify that member's email by
 * following the link in the verification mail. Checks compare the UI with what the backend holds,
 * read back through stored() or the installations endpoint. Waits with a 10000 ms limit cover work
 * the screen finishes in the background.
 */
package com.quaratec.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseFacebookUtils;
import com.parse.ParseInstallation;
import com.parse.ParseTwitterUtils;
import com.parse.ParseUser;
import com.quaratec.R;
import com.quaratec.cloud.User;
import com.quaratec.utility.ParseSwitches;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AccountHost {

	private static SettingsActivity open() {
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	private static SettingsActivity openLinkedAccounts() throws InterruptedException {
		SettingsActivity settings = open();
		// The linked-accounts panel opens from this row; idle() lets it appear before its Facebook
		// or Twitter rows are clicked.
		settings.findViewById(R.id.tv_linked_account).performClick();
		idle();
		return settings;
	}

	/** A signed-in member; verified: they followed the link of the verification mail. */
	private static ParseUser signIn(boolean verified) throws Exception {
		ParseUser user = logIn(member());
		if (verified) {
			// The verification mail is sent in the background after sign-up, so its arrival is
			// awaited before the link is read.
			waitUntil(() -> mails(user.getEmail()).size() == 1, 10000);
			// The pattern takes the first http URL, up to whitespace, that holds
			// verify_email?token= followed by word characters.
			Matcher link = Pattern.compile("http\\S+verify_email\\?token=\\w+").matcher(mails(user.getEmail()).get(0));
			// The result of find() is not checked; if nothing matched, group() throws
			// IllegalStateException and the test fails there.
			link.find();
			// Opening and closing the stream sends the GET that verifies the email; fetch() then
			// reloads the user so the local copy sees the change.
			new URL(link.group()).openConnection().getInputStream().close();
			user.fetch();
		}
		return user;
	}

	private static User withoutEmail() throws ParseException {
		// No email is set, so this account takes the set-email-first path when linking.
		User user = new User();
		user.setUsername("u" + System.nanoTime());
		user.setPassword(PASSWORD);
		user.signUp();
		return user;
	}

	/** The installation as the backend holds it (master key). */
	private static JSONObject installation(String id) throws Exception {
		// useDelimiter("\\A") makes next() return the whole stream as one token, the JSON body.
		try (Scanner in = new Scanner(backend("installations/" + id).getInputStream(), "UTF-8")) {
			return new JSONObject(in.useDelimiter("\\A").next());
		}
	}

	@Test
	public void logOutUnlinksTheDeviceAndOpensLandingInANewTask() throws Exception {
		User user = (User) signIn(false);
		// Registering ties the current installation to the user; the wait below covers both the
		// installation getting an objectId and the backend storing its user pointer.
		user.registerInstall();
		ParseInstallation device = ParseInstallation.getCurrentInstallation();
		waitUntil(() -> device.getObjectId() != null && installation(device.getObjectId()).has("user"), 10000);
		assertEquals(user.getObjectId(), installation(device.getObjectId()).getJSONObject("user").getString("objectId"));

		open().findViewById(R.id.header_logout).performClick();
		Intent landing = nextIntent();
		assertEquals(LandingActivity.class.getName(), landing.getComponent().getClassName());
		// Masking with both flags checks that each is set while ignoring any other flags the
		// Intent carries.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
				landing.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
		// Log-out finishes in the background, so the test waits until there is no current user and
		// the installation has no user field.
		waitUntil(() -> ParseUser.getCurrentUser() == null && !installation(device.getObjectId()).has("user"), 10000);
	}

	@Test
	public void theServersForcedLogOutSignsOutWhenItsMessageIsDismissed() throws Exception {
		signIn(false);
		// With androidForceLogOut on in the server config and config() loaded, the next screen
		// opened, here the forum list, shows the log-in-again message.
		setServerConfig("{\"androidForceLogOut\":true}");
		config();
		Robolectric.buildActivity(ForumListActivity.class).setup();
		MaterialDialog message = waitForDialog();
		assertEquals("Please log in again.", message.getContentView().getText().toString());
		message.getActionButton(DialogAction.POSITIVE).performClick();
		// Only after the positive button does the app ask for the landing screen and drop the
		// current user.
		assertEquals(LandingActivity.class.getName(), screenAsked());
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void makingTheAccountPrivateIsSaved() throws Exception {
		ParseUser user = signIn(false);
		SettingsActivity settings = open();
		settings.findViewById(R.id.tv_private_account).performClick();
		// The switch flips at once on click, while the saved value is awaited on the backend.
		assertTrue(((SwitchCompat) settings.findViewById(R.id.switch_account_private)).isChecked());
		waitUntil(() -> stored(user).getBoolean("private"), 10000);
	}

	@Test
	public void aPrivacyChangeThatIsNotSavedIsTakenBackAndSaid() throws Exception {
		ParseUser user = signIn(false);
		SettingsActivity settings = open();
		// The user is changed on the backend with DELETE before the click, so the save that
		// follows cannot succeed.
		change(user, "DELETE", null);
		settings.findViewById(R.id.tv_private_account).performClick();
		SwitchCompat privateSwitch = settings.findViewById(R.id.switch_account_private);
		// One toast reports the failure; both the switch and the local user's private flag are
		// then back to false.
		waitUntil(() -> ShadowToast.shownToastCount() == 1, 10000);
		assertFalse(privateSwitch.isChecked());
		assertFalse(user.getBoolean("private"));
	}

	@Test
	public void guestsAreAskedToSignUpInsteadOfChangingTheAccount() throws Exception {
		// waitForCompletion blocks until the anonymous log-in is done, so the screen opens for a
		// guest.
		ParseAnonymousUtils.logInInBackground().waitForCompletion();
		SettingsActivity settings = openLinkedAccounts();
		settings.findViewById(R.id.facebook_link).performClick();
		assertEquals(settings.getString(R.string.core_guest_sign_up_message), dialogText());
		settings.onBackPressed();
		idle();
		assertEquals("Create Account", text(settings, R.id.header_logout));
		// Each row, the switch included, must answer a guest with the sign-up message; the checks
		// after the loop confirm that none flipped the switch or pushed a fragment.
		for (int row : new int[] {R.id.header_push, R.id.tv_change_password, R.id.tv_private_account, R.id.switch_account_private}) {
			settings.findViewById(row).performClick();
			assertEquals(settings.getString(R.string.core_guest_sign_up_message), dialogText());
		}
		assertFalse(((SwitchCompat) settings.findViewById(R.id.switch_account_private)).isChecked());
		assertEquals(0, settings.getSupportFragmentManager().getBackStackEntryCount());
		// has("private") being false shows nothing was written, not even false.
		assertFalse(stored(ParseUser.getCurrentUser()).has("private"));
	}

	@Test
	public void notificationChoicesAreSavedOnDone() throws Exception {
		ParseUser user = signIn(false);
		SettingsActivity settings = open();
		settings.findViewById(R.id.header_push).performClick();
		// idleFor(100) gives the notifications list time to lay out its rows before getChildAt is
		// used.
		idleFor(100);
		ListView rows = settings.findViewById(R.id.list_settings);
		// Likes, comment likes, comments, photos of you, tracks.
		rows.getChildAt(0).findViewById(R.id.off_item_setting).performClick();
		// Row 0 is set to off and row 1 to tracking; the other rows keep their default, stored as
		// "everyone".
		rows.getChildAt(1).findViewById(R.id.track_item_setting).performClick();
		shadowOf(settings).clickMenuItem(R.id.menuDone);
		// Done is handled in the background; an empty back stack marks it finished before the
		// stored user is read.
		waitUntil(() -> settings.getSupportFragmentManager().getBackStackEntryCount() == 0, 10000);
		ParseUser saved = stored(user);
		assertEquals("off", saved.getString("notifyLike"));
		assertEquals("tracking", saved.getString("notifyThumbsUp"));
		assertEquals("everyone", saved.getString("notifyComment"));
		assertEquals("everyone", saved.getString("notifyTag"));
		assertEquals("everyone", saved.getString("notifyTrack"));
	}

	@Test
	public void setsEmailAndPasswordOnAnAccountWithoutEmailBeforeLinking() throws Exception {
		User user = withoutEmail();
		SettingsActivity settings = openLinkedAccounts();
		settings.findViewById(R.id.facebook_link).performClick();
		MaterialDialog ask = waitForDialog();
		assertEquals(settings.getString(R.string.linked_accounts_set_email_first), ask.getContentView().getText().toString());
		ask.getActionButton(DialogAction.POSITIVE).performClick();
		// start(nextIntent()) launches the screen the positive button asked for, the
		// set-email-and-password form.
		Activity form = start(nextIntent());
		String email = user.getUsername() + "@example.com";
		((EditText) form.findViewById(R.id.set_email_password_et_email)).setText(email);
		((EditText) form.findViewById(R.id.set_email_password_et_password)).setText("Pw2");
		form.findViewById(R.id.set_email_password_btn_submit_email_and_password).performClick();
		// The form finishes only after its save, so the stored email is checked from then on.
		waitUntil(form::isFinishing, 10000);
		assertEquals(email, stored(user).getEmail());
		// A verification mail goes to the new address, and logging in with the new password proves
		// it was saved, since logIn throws if it fails.
		waitUntil(() -> mails(email).size() == 1, 10000);
		ParseUser.logIn(user.getUsername(), "Pw2");
	}

	@Test
	public void anEmailInUseIsRefused() throws Exception {
		String taken = member().getEmail();
		User user = withoutEmail();
		// The form is opened on its own, without the linking flow, because only its check for a
		// taken email is tested.
		Activity form = Robolectric.buildActivity(SetEmailPasswordActivity.class).setup().get();
		((EditText) form.findViewById(R.id.set_email_password_et_email)).setText(taken);
		((EditText) form.findViewById(R.id.set_email_password_et_password)).setText("Pw2");
		form.findViewById(R.id.set_email_password_btn_submit_email_and_password).performClick();
		// The refusal shows a dialog, keeps the form open and leaves the account without an email.
		assertEquals(form.getString(R.string.policy_message_email_already_taken), dialogText());
		assertFalse(form.isFinishing());
		assertNull(stored(user).getEmail());
	}

	@Test
	public void anUnverifiedEmailGetsANewVerificationMailInsteadOfLinking() throws Exception {
		ParseUser user = signIn(false);
		// The sign-up mail is awaited first, so the count of 2 below can only come from the
		// resend.
		waitUntil(() -> mails(user.getEmail()).size() == 1, 10000);
		SettingsActivity settings = openLinkedAccounts();
		settings.findViewById(R.id.facebook_link).performClick();
		assertEquals(settings.getString(R.string.linked_accounts_verify_email_first), dialogText());
		waitUntil(() -> mails(user.getEmail()).size() == 2, 10000);
		// No activity was started for a result, so no Facebook login began.
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		assertFalse(ParseFacebookUtils.isLinked(stored(user)));
	}

	@Test
	public void linkAndUnlinkFacebook() throws Exception {
		// A new process without a Facebook session; the system grants INTERNET; no Google Play services.
		AccessToken.setCurrentAccessToken(null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		ParseUser user = signIn(true);
		SettingsActivity settings = openLinkedAccounts();
		settings.findViewById(R.id.facebook_link).performClick();
		// The id is new on each run, so no other account on the backend is linked to it.
		String id = "" + System.nanoTime();
		// facebookAnswers hands the screen the redirect a Facebook login ends with: an access
		// token built from the id, and a signed_request whose payload is the URL-safe Base64 of
		// {"user_id":"<id>"}.
		facebookAnswers(settings, "fbconnect://success#access_token=t" + id + "&expires_in=5183999&granted_scopes=public_profile,email&signed_request=sig."
				+ Base64.encodeToString(("{\"user_id\":\"" + id + "\"}").getBytes(), Base64.NO_WRAP | Base64.URL_SAFE));
		String linked = settings.getString(R.string.linked_accounts_linked);
		// The row's label turns into the linked string once the link is saved; clicking the same
		// row again unlinks it, which the label changing back marks.
		waitUntil(() -> text(settings, R.id.tv_facebook_link).equals(linked), 10000);
		assertTrue(ParseFacebookUtils.isLinked(stored(user)));

		settings.findViewById(R.id.facebook_link).performClick();
		waitUntil(() -> !text(settings, R.id.tv_facebook_link).equals(linked), 10000);
		assertFalse(ParseFacebookUtils.isLinked(stored(user)));
	}

	@Test
	public void linkAndUnlinkTwitter() throws Exception {
		ParseUser user = signIn(true);
		SettingsActivity settings = openLinkedAccounts();
		// The user_id carries System.nanoTime(), so each run links a Twitter account no other user
		// holds.
		TwitterOAuth.account = "user_id=" + System.nanoTime() + "&screen_name=tw";
		settings.findViewById(R.id.twitter_link).performClick();
		// redirect delivers the OAuth callback URL that ends the Twitter web flow.
		redirect("twitter-oauth://complete?oauth_token=rt&oauth_verifier=v");
		String linked = settings.getString(R.string.linked_accounts_linked);
		waitUntil(() -> text(settings, R.id.tv_twitter_link).equals(linked), 10000);
		assertTrue(ParseTwitterUtils.isLinked(stored(user)));

		settings.findViewById(R.id.twitter_link).performClick();
		waitUntil(() -> !text(settings, R.id.tv_twitter_link).equals(linked), 10000);
		assertFalse(ParseTwitterUtils.isLinked(stored(user)));
	}

	@Test
	public void aTwitterLinkEndingAfterTheScreenIsRecreatedIsSaved() throws Exception {
		ParseUser user = signIn(true);
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		controller.get().findViewById(R.id.tv_linked_account).performClick();
		idle();
		TwitterOAuth.account = "user_id=" + System.nanoTime() + "&screen_name=tw";
		controller.get().findViewById(R.id.twitter_link).performClick();
		// Recreating between the start of the link and its callback checks that the link is still
		// saved once the activity that began it is gone.
		controller.recreate();
		redirect("twitter-oauth://complete?oauth_token=rt&oauth_verifier=v");
		waitUntil(() -> ParseTwitterUtils.isLinked(stored(user)), 10000);
		// The last idle lets pending work on the recreated screen run before the test ends.
		idle();
	}

	@Test
	public void aboutTermsAndPrivacy() throws Exception {
		signIn(false);
		config();
		SettingsActivity settings = open();
		settings.findViewById(R.id.tv_about).performClick();
		assertEquals("Version 1.7.0", text(waitForDialog().getCustomView(), R.id.tv_version_name));
		settings.findViewById(R.id.tv_term).performClick();
		// Terms and privacy each open the configured base URL with their own path.
		assertEquals("http://127.0.0.1:1337/terms", nextIntent().getDataString());
		settings.findViewById(R.id.tv_privacy).performClick();
		assertEquals("http://127.0.0.1:1337/privacy", nextIntent().getDataString());
	}

	@Test
	public void problemsAndFeatureRequestsAreMailedToTheConfiguredAddress() throws Exception {
		signIn(false);
		config();
		SettingsActivity settings = open();
		settings.findViewById(R.id.tv_report).performClick();
		Intent report = nextIntent();
		assertEquals("mailto:support@example.com", report.getDataString());
		assertEquals("Issue report for CoPhoto", report.getStringExtra(Intent.EXTRA_SUBJECT));
		settings.findViewById(R.id.tv_feature_request).performClick();
		assertEquals("Feature Request for CoPhoto", nextIntent().getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void checkForUpdatesSaysUpToDateOrOffersTheStore() throws Exception {
		signIn(false);
		ParseSwitches switches = config();
		SettingsActivity settings = open();
		settings.findViewById(R.id.tv_check_for_updates).performClick();
		assertEquals(settings.getString(R.string.core_up_to_date), dialogText());
		// With androidVersionCode set on the server and the switches reloaded, isAppUpToDate turns
		// false, so the same row now offers the store.
		setServerConfig("{\"androidVersionCode\":32}");
		switches.setupAllSwitches();
		waitUntil(() -> !switches.isAppUpToDate(), 10000);
		settings.findViewById(R.id.tv_check_for_updates).performClick();
		waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();
		// The positive button opens the store page for the app's package.
		assertEquals("market://details?id=com.quaratec", nextIntent().getDataString());
	}

	@Test
	public void theDrawerKeepsStoreMarketplaceAndChallengesOutOfThisFlavour() throws Exception {
		signIn(false);
		ParseSwitches switches = config();
		// Both switches are on in the config, so their rows missing below comes from this build
		// flavour, not from the config.
		assertTrue(switches.isStoreEnabled() && switches.isIdealFitChallengesNavigationEnabled());
		SettingsActivity settings = open();
		ListView drawer = settings.findViewById(R.id.drawer);
		List<String> titles = new ArrayList<>();
		// The rows below the header.
		for (int i = drawer.getHeaderViewsCount(); i < drawer.getAdapter().getCount(); i++)
			titles.add(text(drawer.getAdapter().getView(i, null, drawer), R.id.drawer_item_text));
		assertEquals(Arrays.asList("Home", "Explore", "Notifications", "Profile", "Forum", "Settings", "Support"), titles);
	}
}
