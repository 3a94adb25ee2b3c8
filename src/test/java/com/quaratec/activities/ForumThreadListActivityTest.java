/*
 * Checks the thread lists of a forum: the Popular and Recent shortcuts of a root's sub-forum list,
 * and the refresh of a row after returning from a thread. openThreads starts the sub-forum list
 * for the root, waits for its rows, taps a shortcut and waits for the thread list to hold the
 * given number of rows. Threads, replies and states are made through ForumHost before any screen
 * opens.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.quaratec.R;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumThread;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ForumThreadListActivityTest extends ForumHost {

	/** Opens the sub-forums of the root, waits for their rows, and taps the row at the position. */
	private static RecyclerView openThreads(Forum root, int position, int threads) throws Exception {
		Activity subForums = startWith(ForumListActivity.class, root);
		// With two sub-forums under the root the list has seven rows (one child gives six in
		// ForumListActivityTest); the tests tap row 2 for Popular and row 3 for Recent.
		waitUntil(() -> ((RecyclerView) subForums.findViewById(R.id.forum_list)).getAdapter().getItemCount() == 7, 10000);
		row(subForums.findViewById(R.id.forum_list), position).performClick();
		RecyclerView list = next().findViewById(R.id.forum_thread_list);
		waitUntil(() -> list.getAdapter().getItemCount() == threads, 10000);
		return list;
	}

	@Test
	public void popularAndRecentListTheThreadsOfTheSubForums() throws Exception {
		signUp();
		Forum root = forum(null);
		Forum first = forum(root);
		Forum second = forum(root);
		// The threads differ in replies and age. busy has two replies and is closed, latest is
		// newest with one reply, unanswered has none, and deleted must not show, so each list has
		// three rows.
		ForumThread unanswered = thread(second);
		ForumThread busy = thread(first);
		reply(busy, "One");
		reply(busy, "Two");
		busy.put("state", "closed");
		busy.save();
		ForumThread latest = thread(second);
		reply(latest, "Three");
		ForumThread deleted = thread(second);
		deleted.put("state", "deleted");
		deleted.save();
		// The screen is opened afresh for each shortcut: once it has started another, its window is hidden.
		RecyclerView popular = openThreads(root, 2, 3);
		// Popular orders by reply count here: busy (2), latest (1), unanswered (0). Only the
		// closed thread shows its closed mark.
		assertEquals(busy.getTitle(), text(popular, 0, R.id.thread_list_item_title));
		assertEquals("2 replies", text(popular, 0, R.id.thread_list_item_replies));
		assertTrue(row(popular, 0).findViewById(R.id.thread_list_item_closed).isShown());
		assertEquals(latest.getTitle(), text(popular, 1, R.id.thread_list_item_title));
		assertEquals(View.GONE, row(popular, 1).findViewById(R.id.thread_list_item_closed).getVisibility());
		assertEquals(unanswered.getTitle(), text(popular, 2, R.id.thread_list_item_title));

		RecyclerView recent = openThreads(root, 3, 3);
		// Recent lists the newest thread first, the reverse of creation order.
		assertEquals(latest.getTitle(), text(recent, 0, R.id.thread_list_item_title));
		assertEquals(busy.getTitle(), text(recent, 1, R.id.thread_list_item_title));
		assertEquals(unanswered.getTitle(), text(recent, 2, R.id.thread_list_item_title));
	}

	@Test
	public void returningFromAThreadRefreshesItsRow() throws Exception {
		signUp();
		Forum forum = forum(forum(null));
		ForumThread thread = thread(forum);
		Activity threads = startWith(ForumThreadListActivity.class, forum);
		RecyclerView list = threads.findViewById(R.id.forum_thread_list);
		waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
		// Row 1 holds the thread, which starts at 0 replies.
		assertEquals("0 replies", text(list, 1, R.id.thread_list_item_replies));
		row(list, 1).performClick();
		ForumThreadActivity screen = (ForumThreadActivity) next();
		waitUntil(() -> screen.mRecyclerViewPostList.getAdapter().getItemCount() == 2, 10000);
		((EditText) screen.findViewById(R.id.forum_thread_et_reply_box)).setText("A reply");
		screen.findViewById(R.id.forum_thread_iv_post_reply_submit).performClick();
		waitUntil(() -> screen.mRecyclerViewPostList.getAdapter().getItemCount() == 3, 10000);
		// Back sends the thread screen's result to the list, which must redraw row 1 as "1
		// replies"; the view holder is looked up again on each poll.
		screen.onBackPressed();
		returnResult(screen, threads);
		waitUntil(() -> "1 replies".equals(text(list.findViewHolderForAdapterPosition(1).itemView, R.id.thread_list_item_replies)), 10000);
	}
}
