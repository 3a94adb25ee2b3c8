package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.parse.ParseException;
import com.quaratec.AppHost;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumResponse;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;
import com.quaratec.utility.SharedState;

import org.robolectric.RuntimeEnvironment;

/**
 * Base of the forum tests: forums, threads and replies made through the SDK by the signed-in user.
 */
public abstract class ForumHost extends AppHost {

	/** The text of the view with the id in the list's row at the position. */
	static String text(RecyclerView list, int position, int id) throws InterruptedException {
		return text(row(list, position), id);
	}

	/** An approved forum that sorts before all older ones, so a test finds its own at the top of the lists. */
	public static Forum forum(Forum parent) throws ParseException {
		Forum forum = new Forum();
		forum.put("title", "Forum " + System.nanoTime());
		forum.put("state", "approved");
		forum.put("sortOrder", -System.currentTimeMillis());
		if (parent != null)
			forum.put("parentForum", parent);
		forum.save();
		return forum;
	}

	/** A thread of the current user. */
	public static ForumThread thread(Forum forum) throws ParseException {
		ForumThread thread = ForumThread.newThreadActivity(null);
		thread.setTitle("Thread " + System.nanoTime());
		thread.setPostText("Opening post");
		thread.setForum(forum);
		thread.save();
		return thread;
	}

	/** A reply of the current user, saved as the thread screen saves one. */
	public static ForumResponse reply(ForumThread thread, String text) throws ParseException {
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

	/** Starts a screen with the forum handed over as the forum lists hand it. */
	static Activity startWith(Class<? extends Activity> screen, Forum forum) throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("sharedStateKey", SharedState.put(forum)));
	}
}
