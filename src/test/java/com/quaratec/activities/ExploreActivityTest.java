/*
 * Tests of the Explore screen's tabs, chosen by position: 0 trending, 1 hashtags, 2 forums, 3
 * users and 4 latest. tab selects a tab and waits until its list has rows. find then taps rows
 * from the top until one opens the wanted object, and card scans the names shown on cards. The
 * backend holds objects from other tests too, so each test locates its own objects instead of
 * assuming their positions.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.quaratec.R;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class ExploreActivityTest extends ForumHost {

	/**
	 * The thumbnail of a grid cell. Tapping it opens the media in that cell.
	 */
	static final int CELL = R.id.multi_column_item_iv_thumbnail;

	/** The position of the row whose view opens the object, tapping rows from the top. */
	static int find(RecyclerView list, int viewId, ParseObject object) throws Exception {
		// Each row is tapped and the intent it starts is checked for the object's id. The first
		// match returns, so the result is the topmost row for that object.
		for (int i = 0; i < list.getAdapter().getItemCount(); i++)
			if (shown(tap(list, i, viewId)).equals(object.getObjectId()))
				return i;
		// No row opened the object, so the test fails with the object in the message.
		throw new AssertionError(object + " not shown");
	}

	static Activity explore() throws Exception {
		return start(new Intent(RuntimeEnvironment.getApplication(), ExploreActivity.class));
	}

	/** Selects the Explore tab and returns its list once loaded. */
	static RecyclerView tab(Activity explore, int position) throws Exception {
		((TabLayout) explore.findViewById(R.id.swipe_data_tl)).getTabAt(position).select();
		idle();
		// The tab's page fragment is taken from the pager adapter at the same position to reach
		// its list.
		SwipeDataActivity.ViewPagerAdapter pages = (SwipeDataActivity.ViewPagerAdapter) ((SwipeDataActivity) explore).getViewPager().getAdapter();
		RecyclerView list = pages.getItem(position).getView().findViewById(R.id.explore_swipe_data_tab_rv);
		waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000);
		return list;
	}

	/** The position of the card named name in the first page, or -1. */
	static int card(RecyclerView list, String name) throws Exception {
		for (int i = 0, count = list.getAdapter().getItemCount(); i < count; i++) {
			// row and idle come first so the holder at position i is bound before its name is
			// read.
			row(list, i);
			idle();
			if (text(list.findViewHolderForAdapterPosition(i).itemView, R.id.multi_column_card_tv_name).equals(name))
				return i;
		}
		// -1 when no card has the name. A caller that uses it as a position fails on the lookup.
		return -1;
	}

	@Test
	public void trendingRanksByLikesAndCommentsAndATapOpensThePost() throws Exception {
		signUp();
		Media older = post("a"), newer = post("b");
		signUp();
		// More comments than any other test gives a post, so that both rank on the first page of the shared backend.
		for (int i = 0; i < 20; i++) {
			// Both posts get 20 comments, so comments tie, and the one extra like on older has to
			// put it first.
			comment(older, "nice");
			comment(newer, "nice");
		}
		like(older);
		RecyclerView grid = tab(explore(), 0);
		int first = find(grid, CELL, older);
		// A lower position means a higher rank.
		assertTrue(first < find(grid, CELL, newer));
		assertEquals(CommentActivity.class.getName(), tap(grid, first, CELL).getComponent().getClassName());
	}

	@Test
	public void latestShowsANewPost() throws Exception {
		signUp();
		Media media = post("new");
		signUp();
		RecyclerView grid = tab(explore(), 4);
		assertEquals(CommentActivity.class.getName(), tap(grid, find(grid, CELL, media), CELL).getComponent().getClassName());
	}

	@Test
	public void forumsShowAThreadWithItsForumAndOpenIt() throws Exception {
		signUp();
		Forum forum = forum(null);
		ForumThread thread = thread(forum);
		RecyclerView grid = tab(explore(), 2);
		int position = find(grid, R.id.forum_thread_multi_column_item_iv_thumbnail, thread);
		View tile = grid.findViewHolderForAdapterPosition(position).itemView;
		assertEquals(thread.getTitle(), text(tile, R.id.forum_thread_multi_column_item_tv_thread_title));
		assertEquals(forum.getTitle(), text(tile, R.id.forum_thread_multi_column_item_tv_thread_category));
		// A new thread has no responses yet.
		assertEquals("0", text(tile, R.id.forum_thread_multi_column_item_tv_thread_response_count));
		assertEquals(ForumThreadActivity.class.getName(),
				tap(grid, position, R.id.forum_thread_multi_column_item_iv_thumbnail).getComponent().getClassName());
	}

	@Test
	public void usersSuggestsAPosterToFollowAndItsPostOpens() throws Exception {
		User poster = signUp();
		Media media = post("mine");
		User me = signUp();
		Activity explore = explore();
		RecyclerView cards = tab(explore, 3);
		// Cards name users as @username.
		View card = cards.findViewHolderForAdapterPosition(card(cards, "@" + poster.getUsername())).itemView;
		TextView follow = card.findViewById(R.id.multi_column_card_btn_action);
		assertEquals(explore.getString(R.string.user_not_following), follow.getText().toString());
		follow.performClick();
		// The button text changes at once, while the stored follow arrives later.
		assertEquals(explore.getString(R.string.user_following), follow.getText().toString());
		waitUntil(() -> following(me).contains(poster.getObjectId()), 10000);
		ViewGroup thumbnails = card.findViewById(R.id.multi_column_card_ll_column_container);
		// The poster has one post, so the card fills in a single thumbnail.
		waitUntil(() -> thumbnails.getChildCount() == 1, 5000);
		thumbnails.getChildAt(0).findViewById(CELL).performClick();
		Intent open = started();
		assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(media.getObjectId(), shown(open));
	}

	@Test
	public void hashtagsShowACaptionsHashtagWhoseButtonOpensItsFeed() throws Exception {
		signUp();
		// nanoTime makes the hashtag unique to this run, so its card can only come from this post.
		String hashtag = "#t" + System.nanoTime();
		post("look " + hashtag + " here");
		signUp();
		RecyclerView cards = tab(explore(), 1);
		int position = card(cards, hashtag);
		Intent open = tap(cards, position, R.id.multi_column_card_btn_action);
		assertEquals(ViewHashTagActivity.class.getName(), open.getComponent().getClassName());
		// The feed is opened for the hashtag passed in the hashtag extra, # included.
		assertEquals(hashtag, open.getStringExtra("hashtag"));
	}
}
