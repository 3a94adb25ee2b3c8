/*
 * Walks the forum lists from top to bottom. A root forum with one child, and a thread in that
 * child, are made through the SDK. The top list, the root's sub-forum list and the child's thread
 * list are then opened in turn by tapping rows. Finally, back on the top list must start the home
 * screen.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.quaratec.R;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumThread;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class ForumListActivityTest extends ForumHost {

	@Test
	public void browsesForumsAndSubForumsDownToTheThreadsAndBackHome() throws Exception {
		signUp();
		Forum root = forum(null);
		Forum child = forum(root);
		ForumThread thread = thread(child);
		Activity forums = Robolectric.buildActivity(ForumListActivity.class).setup().get();
		RecyclerView list = forums.findViewById(R.id.forum_list);
		// Once loaded, the top list has Popular at row 1, Recent at row 2 and the new root at row
		// 4; the root sorts first because forum() gives it the lowest sortOrder.
		waitUntil(() -> list.getAdapter().getItemCount() > 4, 10000);
		assertEquals("Popular", text(list, 1, R.id.forum_list_item_title));
		assertEquals("Recent", text(list, 2, R.id.forum_list_item_title));
		assertEquals(root.getTitle(), text(list, 4, R.id.forum_list_item_title));

		row(list, 4).performClick();
		Activity subForums = next();
		RecyclerView subList = subForums.findViewById(R.id.forum_list);
		// The root's list must hold exactly six rows, with its only child at row 5.
		waitUntil(() -> subList.getAdapter().getItemCount() == 6, 5000);
		assertEquals(child.getTitle(), text(subList, 5, R.id.forum_list_item_title));

		row(subList, 5).performClick();
		Activity threads = next();
		assertEquals(ForumThreadListActivity.class, threads.getClass());
		RecyclerView threadList = threads.findViewById(R.id.forum_thread_list);
		// The child has just the one thread, which sits at row 1.
		waitUntil(() -> threadList.getAdapter().getItemCount() == 2, 10000);
		assertEquals(thread.getTitle(), text(threadList, 1, R.id.thread_list_item_title));

		forums.onBackPressed();
		Intent home = started();
		assertEquals(HomeMainActivity.class.getName(), home.getComponent().getClassName());
	}
}
