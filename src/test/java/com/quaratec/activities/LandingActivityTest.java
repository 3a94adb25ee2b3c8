/*
 * Tests the landing screen's three ways in: as a guest, as an already logged-in member, and
 * through a Facebook sign-up. For that sign-up the test supplies the login answer, the profile in
 * FacebookGraph.me and the picture download itself. Intents are read back through AccountHost
 * helpers such as screenAsked and nextIntent.
 */
package com.quaratec.activities;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import com.afollestad.materialdialogs.DialogAction;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseFacebookUtils;
import com.parse.ParseUser;
import com.quaratec.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LandingActivityTest extends AccountHost {

	private static Activity openLanding() {
		// setup() takes the activity through create, start and resume, so any redirect made in
		// those callbacks has already been requested on return.
		return Robolectric.buildActivity(LandingActivity.class).setup().get();
	}

	@Test
	public void aGuestGoesHomeAndIsOfferedSignUpForMembersOnlyActions() throws Exception {
		openLanding().findViewById(R.id.landing_btn_guest).performClick();
		assertEquals(HomeMainActivity.class.getName(), screenAsked());
		assertTrue(ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()));
		Activity forum = Robolectric.buildActivity(ForumListActivity.class).setup().get();
		// Starting a thread is members-only. For a guest it must show the sign-up dialog, whose
		// positive button leads back to the landing screen.
		forum.findViewById(R.id.fab).performClick();
		assertEquals(forum.getString(R.string.core_guest_sign_up_message), waitForDialog().getContentView().getText().toString());
		waitForDialog().getActionButton(DialogAction.POSITIVE).performClick();
		assertEquals(LandingActivity.class.getName(), screenAsked());
	}

	@Test
	public void aRegisteredUserGoesStraightHomeAndTheVisitIsCounted() throws Exception {
		ParseUser user = logIn(member());
		Activity landing = openLanding();
		assertEquals(HomeMainActivity.class.getName(), screenAsked());
		// A logged-in user does not stay on landing: it finishes at once, and the visit count is
		// later stored as 1.
		assertTrue(landing.isFinishing());
		waitUntil(() -> stored(user).getInt("totalVisits") == 1, 10000);
	}

	@Test
	public void facebookSignUpTakesTheProfileAndPictureThenAUsername() throws Exception {
		// nanoTime makes the Facebook id, email and picture url unique per run, so each run
		// creates a new account.
		String id = "" + System.nanoTime();
		FacebookGraph.me = "{\"id\":\"" + id + "\",\"first_name\":\"Ada\",\"last_name\":\"Lovelace\",\"email\":\"f" + id
				+ "@example.com\",\"picture\":{\"data\":{\"url\":\"https://graph.facebook.com/" + id + "/picture\"}}}";
		// The system grants the app's INTERNET permission; the device has no Google Play services (advertising id).
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		Activity landing = openLanding();
		landing.findViewById(R.id.landing_btn_facebook).performClick();
		nextIntent(); // the app's request for the login page
		// The signed request is built as "sig." followed by URL-safe, unwrapped Base64 of JSON
		// carrying the same user id as the profile.
		String signedRequest = "sig." + Base64.encodeToString(("{\"user_id\":\"" + id + "\"}").getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
		facebookAnswers(landing, "fbconnect://success#access_token=t" + id + "&expires_in=5183999&granted_scopes=public_profile,email&signed_request=" + signedRequest);

		Intent next = nextIntent();
		assertTrue(next.getBooleanExtra(UsernameSignUpActivity.EXTRA_FACEBOOK, false));
		Activity signUp = usernameScreen(next, "Ada Lovelace", "adalovelace");

		// The system's download manager fetches the picture from Facebook.
		DownloadManager downloads = (DownloadManager) signUp.getSystemService(Context.DOWNLOAD_SERVICE);
		waitUntil(() -> shadowOf(downloads).getRequestCount() == 1, 10000);
		Cursor queued = downloads.query(new DownloadManager.Query());
		queued.moveToFirst();
		// Exactly one request was queued, so the first row of the query is the picture download,
		// and its id identifies it.
		long download = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
		DownloadManager.Request picture = shadowOf(downloads).getRequest(download);
		assertEquals(Uri.parse("https://graph.facebook.com/" + id + "/picture"), shadowOf(picture).getUri());
		// A real 200 by 200 JPEG is written at the download's destination. The download is then
		// marked successful, and completion is broadcast with its id.
		ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpg", new File(shadowOf(picture).getDestination().getPath()));
		shadowOf(picture).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		signUp.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, download));
		idle();

		// After the username step the new account must be linked to Facebook and hold both picture
		// files.
		ParseUser user = signUpAs(signUp, "f" + id, "Ada Lovelace");
		assertTrue(ParseFacebookUtils.isLinked(user));
		assertNotNull(user.getParseFile("picture"));
		assertNotNull(user.getParseFile("pictureHighres"));
	}
}
