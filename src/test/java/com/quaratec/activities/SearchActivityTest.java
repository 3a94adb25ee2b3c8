/*
 * Drives the search screen against the backend. search() opens it from Explore's menu and submits
 * a query through the toolbar's SearchView. tab() switches the ViewPager and fetches the fragment
 * it shows, results() waits for that tab's ListView to fill, and row() reads one result's text.
 * Each test first creates users or posts whose names end in System.nanoTime(), so only this run's
 * data can match. It then checks the rows and the Intents started when a row is clicked.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.ParseException;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.User;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchActivityTest extends AppHost {

	/** Opens search from Explore's menu and submits the query in its search box. */
	private static Activity search(String query) throws Exception {
		Activity explore = ExploreActivityTest.explore();
		shadowOf(explore).clickMenuItem(R.id.search);
		// The search activity is the one the menu click started; idle() lets it finish setting up
		// before the query is typed into its toolbar.
		Activity search = next();
		idle();
		submit(search, query);
		return search;
	}

	/**
	 * setQuery with submit set to true both fills the box and fires the submit listener, so this
	 * also resends a new query on a screen that is already open, as the no-match test does.
	 */
	private static void submit(Activity search, String query) {
		Toolbar toolbar = search.findViewById(R.id.toolbar);
		((SearchView) toolbar.getMenu().findItem(R.id.search).getActionView()).setQuery(query, true);
	}

	/** The view of the tab, as the pager shows it. */
	private static View tab(Activity search, int tab) throws Exception {
		ViewPager pager = search.findViewById(R.id.activity_search_pager);
		// The pager's adapter may still be null right after the screen opens, and setCurrentItem
		// on an empty pager would select nothing.
		waitUntil(() -> pager.getAdapter() != null, 5000);
		pager.setCurrentItem(tab);
		idle();
		// Pager fragments are tagged "android:switcher:<pager id>:<position>", so with a pager id
		// of 42, tab 1 is found under "android:switcher:42:1"; the fragment exists only once the
		// pager has made it, hence setCurrentItem and idle first.
		return ((FragmentActivity) search).getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + tab).getView();
	}

	/** The result rows of the tab once loaded. */
	private static ListView results(Activity search, int tab) throws Exception {
		ListView list = tab(search, tab).findViewById(R.id.fragment_search_list);
		// Waiting until the child count equals the adapter count means every result row is laid
		// out, so row() can call getChildAt for any index the adapter reports; a tab with no
		// results times out after 10000 ms.
		waitUntil(() -> list.getAdapter().getCount() > 0 && list.getChildCount() == list.getAdapter().getCount(), 10000);
		return list;
	}

	private static String row(ListView list, int i) {
		TextView text = list.getChildAt(i).findViewById(R.id.view_search_user_username);
		// User rows hold the name in a nested TextView; a row without that view is read as a
		// TextView itself.
		return (text != null ? text : (TextView) list.getChildAt(i)).getText().toString();
	}

	/** A new user, signed in, who has since taken the name. */
	private static User signUpAs(String name) throws ParseException {
		// signUp() leaves the new user current, so setUsername and save rename that user on the
		// backend.
		User user = signUp();
		user.setUsername(name);
		user.save();
		return user;
	}

	@Test
	public void findsAUserAndAHashtagAndOpensThem() throws Exception {
		String query = "q" + System.nanoTime();
		User user = signUpAs(query);
		// The post tags "#<query>x", which starts with the query, and "#other", which doesn't, so
		// the hashtag tab must list exactly one row.
		post("#" + query + "x and #other");
		// A second sign-up makes another user current, so the search runs as someone other than
		// the user it must find.
		signUp();
		Activity search = search(query);
		ListView users = results(search, 0);
		assertEquals("@" + query, row(users, 0));
		users.getChildAt(0).performClick();
		Intent profile = started();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(user.getObjectId(), profile.getStringExtra("userId"));
		ListView hashtags = results(search, 1);
		assertEquals(1, hashtags.getCount());
		assertEquals("#" + query + "x", row(hashtags, 0));
		hashtags.getChildAt(0).performClick();
		Intent feed = started();
		assertEquals(ViewHashTagActivity.class.getName(), feed.getComponent().getClassName());
		assertEquals("#" + query + "x", feed.getStringExtra("hashtag"));
	}

	@Test
	public void usersRankTheExactNameFirstThenThoseStartingWithIt() throws Exception {
		String query = "r" + System.nanoTime();
		for (String name : new String[] {"a" + query, query + "z", query})
			signUpAs(name);
		// The query is upper-cased and prefixed with "@", so the search must drop the sign and
		// match regardless of case; the names are the exact query, one starting with it, and one
		// holding it after "a".
		ListView users = results(search("@" + query.toUpperCase()), 0);
		assertEquals(3, users.getCount());
		assertEquals("@" + query, row(users, 0));
		assertEquals("@" + query + "z", row(users, 1));
		assertEquals("@a" + query, row(users, 2));
	}

	@Test
	public void aQueryWithoutMatchesSaysSoAndTheNextQueryListsItsOwnUsers() throws Exception {
		String query = "s" + System.nanoTime();
		signUpAs(query);
		signUp();
		// Prefixing "x" gives a query that no user name holds, so tab 0 shows its message instead
		// of rows.
		Activity search = search("x" + query);
		View message = tab(search, 0).findViewById(R.id.fragment_search_message);
		waitUntil(() -> message.getVisibility() == View.VISIBLE, 10000);
		// Resubmitting on the same screen checks that the new query's users replace the
		// empty-state message.
		submit(search, query);
		assertEquals("@" + query, row(results(search, 0), 0));
	}
}
