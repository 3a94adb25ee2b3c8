package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivityTest.cropShown;
import static com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivityTest.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class CreatePostActivityTest extends AppHost {

	static User signUp() throws ParseException {
		User user = new User();
		user.setUsername("u" + System.nanoTime());
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	/** Starts the screen the app asked for with a window that has focus, as a device gives it. */
	static Activity focused(Class<? extends Activity> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true).get();
	}

	static void done(Activity screen, int toolbar) throws InterruptedException {
		idle();
		((Toolbar) screen.findViewById(toolbar)).getMenu().performIdentifierAction(R.id.menuDone, 0);
	}

	@Test
	public void aPhotoTakenWithTheCameraIsCroppedCaptionedAndPostedAndTheHomeFeedShowsIt() throws Exception {
		User me = signUp();
		Utils.setSuggestedUsersDialogShown(RuntimeEnvironment.getApplication(), true);
		Activity home = start(new Intent(RuntimeEnvironment.getApplication(), HomeMainActivity.class));
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		home.findViewById(R.id.home_main_fab_post_media).performClick();
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
		Activity picker = start(pick.intent);
		// The camera writes its picture where the picker asked.
		ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		jpeg(new File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()), 800, 600);
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitUntil(() -> cropShown(picker), 10000);
		picker.findViewById(R.id.save).performClick();
		waitUntil(picker::isFinishing, 10000);
		shadowOf(home).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		ShadowActivity.IntentForResult post = shadowOf(home).getNextStartedActivityForResult();
		Activity create = focused(CreatePostActivity.class, post.intent);
		EditText caption = create.findViewById(R.id.share_activity_et_caption);
		caption.requestFocus();
		caption.setText("#sunset over the bay");
		((EditText) create.findViewById(R.id.share_activity_et_location)).setText("Lisbon");
		create.findViewById(R.id.share_activity_et_location).requestFocus();
		assertEquals(1, caption.getText().getSpans(0, 7, ClickableSpan.class).length);
		done(create, R.id.create_post_activity_toolbar);
		waitUntil(create::isFinishing, 10000);
		shadowOf(home).receiveResult(post.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		waitUntil(() -> feed.getAdapter().getItemCount() == 1, 10000);
		feed.scrollToPosition(0);
		waitUntil(() -> feed.findViewHolderForAdapterPosition(0) != null, 5000);
		assertEquals("#sunset over the bay", ((TextView) feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_post_item_tv_caption)).getText().toString());
		Media media = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me).getFirst();
		assertEquals("Lisbon", media.getLocality());
		assertNotNull(media.getHiRes());
		assertNotNull(media.getThumbnail());
	}
}
