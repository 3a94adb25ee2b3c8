package com.quaratec.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;

import com.parse.ParseException;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;
import com.quaratec.utility.ForumManager;

import org.junit.Before;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the forum tests: forums, threads and replies made through the SDK by a user signed up here, and the forum
 * cache of a new process.
 */
public abstract class ForumHost extends AppHost {

	@Before
	public void emptyForumCache() throws Exception {
		Field forums = ForumManager.class.getDeclaredField("sForums");
		forums.setAccessible(true);
		forums.set(null, null);
	}

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	static User signUp() throws ParseException {
		User user = new User();
		user.setUsername(unique("u"));
		user.setPassword("secret");
		user.signUp();
		return user;
	}

	/** An approved forum that sorts before all older ones, so a test finds its own at the top of the lists. */
	static Forum forum(Forum parent) throws ParseException {
		Forum forum = new Forum();
		forum.put("title", unique("Forum "));
		forum.put("state", "approved");
		forum.put("sortOrder", -System.currentTimeMillis());
		if (parent != null)
			forum.put("parentForum", parent);
		forum.save();
		return forum;
	}

	/** A thread of the current user. */
	static ForumThread thread(Forum forum) throws ParseException {
		ForumThread thread = ForumThread.newThreadActivity(null);
		thread.setTitle(unique("Thread "));
		thread.setPostText("Opening post");
		thread.setForum(forum);
		thread.save();
		return thread;
	}

	/** A reply of the current user, saved as the thread screen saves one. */
	static ForumResponse reply(ForumThread thread, String text) throws ParseException {
		ForumResponse response = new ForumResponse();
		response.put("text", text);
		response.put("creator", User.getCurrentUser());
		response.put("state", "approved");
		response.put("thread", thread);
		response.put("threadCreator", thread.getCreator());
		response.put("type", "post");
		response.save();
		return response;
	}

	/**
	 * Picks "Take photo" in the media dialog the screen shows and plays the camera for the picker: the picture is written
	 * where the picker asked, saved from the crop screen, and the picker's result goes back to the screen.
	 */
	static void takePhoto(Activity screen) throws Exception {
		idle();
		((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		Activity picker = start(pick.intent);
		ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try (OutputStream out = new FileOutputStream(new File(picker.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
			Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitUntil(() -> {
			ImageView crop = picker.findViewById(com.edmodo.cropper.R.id.ImageView_image);
			return crop != null && crop.getDrawable() != null;
		}, 10000);
		picker.findViewById(R.id.save).performClick();
		waitUntil(picker::isFinishing, 10000);
		shadowOf(screen).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	/** Scrolls the list to the row and returns its view. */
	static View row(RecyclerView list, int position) throws InterruptedException {
		list.scrollToPosition(position);
		waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 5000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}
}
