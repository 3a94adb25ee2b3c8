/*
 * Robolectric tests of the profile screen. Each test signs up the users it needs, with the last
 * sign-up being the viewer. It opens a profile through
 * CoPhotoApplication.startViewProfileActivity, then waits for the header counters, the grid, the
 * follow button or the toolbar menu to reach the expected state. The tests cover viewing another
 * profile and one's own, following public and private users, the followers and following lists,
 * blocking, reporting, and the tagged-posts grid. Server-side effects are checked through stored
 * records, following lists and cloud function calls.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ViewProfileActivityTest extends AppHost {

	/** Opens a profile as an avatar or username does. */
	private static ViewProfileActivity open(ParseUser user) throws Exception {
		CoPhotoApplication.startViewProfileActivity(RuntimeEnvironment.getApplication(), user, false);
		// Starting the profile goes through the app's own helper, and next() takes the activity it
		// launched.
		return (ViewProfileActivity) next();
	}

	private static RecyclerView.Adapter grid(Activity screen) {
		return ((RecyclerView) screen.findViewById(R.id.view_profile_mgv)).getAdapter();
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	@Test
	public void viewsAnotherProfileThenOwnFromTheDrawerHeader() throws Exception {
		User other = signUp();
		other.put("name", "Ann Other");
		// The name is saved before the profile opens so the header can be checked against it.
		other.save();
		// Posts go out as the current user, who is still other, so other ends up with 2 posts. The
		// signUp after this switches the current user to me.
		post("caption");
		post("caption");
		User me = signUp();
		ViewProfileActivity profile = open(other);
		// The grid's adapter is null until its first load.
		waitUntil(() -> grid(profile) != null && grid(profile).getItemCount() == 2, 10000);
		assertEquals("@" + other.getUsername(), ((AppCompatActivity) profile).getSupportActionBar().getTitle());
		assertEquals("Ann Other", text(profile, R.id.view_profile_tv_name));
		// Each counter shows the number and its label separated by a newline, for example 2 posts
		// reads "2\nPosts".
		assertEquals("2\nPosts", text(profile, R.id.view_profile_tv_posts));
		assertEquals("0\nFollowers", text(profile, R.id.view_profile_tv_followers));
		assertFalse(profile.isCurrentUserProfileView());
		assertTrue(profile.findViewById(R.id.view_profile_btn_follow).isShown());

		ListView drawer = profile.findViewById(R.id.drawer);
		// getView builds the drawer's row 0 as the adapter would and clicks it, opening the
		// viewer's own profile.
		drawer.getAdapter().getView(0, null, drawer).performClick();
		ViewProfileActivity own = (ViewProfileActivity) next();
		// me has posted nothing, so the grid settles on the "No posts yet" text.
		waitUntil(() -> grid(own) != null && text(own, R.id.view_profile_tv_empty).equals("No posts yet"), 10000);
		assertTrue(own.isCurrentUserProfileView());
		assertEquals("@" + me.getUsername(), own.getSupportActionBar().getTitle());
		assertFalse(own.findViewById(R.id.view_profile_btn_follow).isShown());
		// On one's own profile the toolbar menu has no visible items, whereas another user's
		// profile shows block and report.
		assertFalse(menu(own).hasVisibleItems());
	}

	@Test
	public void followAndUnfollowAPublicUser() throws Exception {
		User other = signUp();
		User me = signUp();
		ViewProfileActivity profile = open(other);
		Button follow = profile.findViewById(R.id.view_profile_btn_follow);
		// The click waits until the button reads "Follow", which is the label it settles on once
		// the profile has loaded.
		waitUntil(() -> "Follow".contentEquals(follow.getText()), 10000);
		follow.performClick();
		// The label changes at once on click, before any server reply. The followers count, by
		// contrast, is awaited.
		assertEquals("Following", follow.getText().toString());
		waitUntil(() -> text(profile, R.id.view_profile_tv_followers).equals("1\nFollowers"), 10000);
		assertEquals(Arrays.asList(other.getObjectId()), following(me));
		// stored(me) reads the record back, so the following total is checked as saved, not as
		// cached.
		assertEquals(1, stored(me).getTotalFollowing());

		// A second click on the same button unfollows, and both the label and the counts return to
		// zero.
		follow.performClick();
		assertEquals("Follow", follow.getText().toString());
		waitUntil(() -> text(profile, R.id.view_profile_tv_followers).equals("0\nFollowers"), 10000);
		assertEquals(0, following(me).size());
		assertEquals(0, stored(me).getTotalFollowing());
	}

	/** A private user's posts stay hidden and a follow is only a request, which the user can withdraw. */
	@Test
	public void followingAPrivateUserIsARequest() throws Exception {
		User other = signUpPrivate();
		post("caption");
		signUp();
		ViewProfileActivity profile = open(other);
		Button follow = profile.findViewById(R.id.view_profile_btn_follow);
		waitUntil(() -> "Follow".contentEquals(follow.getText()), 10000);
		// Other has one post, yet the grid holds 0 rows and the empty text says the account is
		// private.
		assertEquals("This account is private", text(profile, R.id.view_profile_tv_empty));
		assertEquals(0, grid(profile).getItemCount());

		follow.performClick();
		// Following a private account reads "Requested" rather than "Following", and the request
		// appears in pending() instead of the following list.
		assertEquals("Requested", follow.getText().toString());
		waitUntil(() -> pending().contains(other.getObjectId()), 10000);
		follow.performClick();
		assertEquals("Follow", follow.getText().toString());
		waitUntil(() -> pending().isEmpty(), 10000);
		// Withdrawing the request leaves other with 0 followers and the grid still empty.
		assertEquals(0, stored(other).getTotalFollowers());
		assertEquals(0, grid(profile).getItemCount());
	}

	private static List<?> pending() throws ParseException {
		// The cloud function's result is read as a map, and its "pendingFollowing" entry as the
		// list of requested ids because "onlyIds" is true.
		return (List<?>) ((HashMap<?, ?>) call("getUserFollowing", "userId", null, "onlyIds", true)).get("pendingFollowing");
	}

	@Test
	public void followersAndFollowingListsOpenProfiles() throws Exception {
		User first = signUp();
		User second = signUp();
		User me = signUp();
		follow(first);
		follow(second);
		ViewProfileActivity own = open(me);
		// me follows first and second, so the own profile shows "2\nFollowing" and tapping that
		// counter opens the list.
		waitUntil(() -> text(own, R.id.view_profile_tv_following).equals("2\nFollowing"), 10000);
		own.findViewById(R.id.view_profile_tv_following).performClick();
		Activity following = next();
		RecyclerView list = following.findViewById(R.id.lvTrackersList);
		waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
		// Idling lets the RecyclerView lay out its rows. Until then
		// findViewHolderForAdapterPosition returns null.
		idle();
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(first.getUsername(), text(row, R.id.tvUserName));
		row.performClick();
		ViewProfileActivity profile = (ViewProfileActivity) next();
		// first has exactly one follower, me, so the count check also proves the profile opened is
		// first's.
		waitUntil(() -> text(profile, R.id.view_profile_tv_followers).equals("1\nFollowers"), 10000);
		assertEquals("@" + first.getUsername(), profile.getSupportActionBar().getTitle());

		profile.findViewById(R.id.view_profile_tv_followers).performClick();
		RecyclerView followers = next().findViewById(R.id.lvTrackersList);
		waitUntil(() -> followers.getAdapter().getItemCount() == 1, 10000);
		idle();
		assertEquals(me.getUsername(), text(followers.findViewHolderForAdapterPosition(0).itemView, R.id.tvUserName));
	}

	/** A followers count ahead of the list (an account gone since) loads no more than the followers. */
	@Test
	public void aFollowersListWhoseCountIsAheadListsOnlyFollowers() throws Exception {
		User followed = signUp();
		User me = signUp();
		// After this call me follows followed and fan follows me, so me has exactly 1 real
		// follower.
		follow(followed);
		User fan = signUp();
		follow(me);
		// Signing up fan made fan the current user, so me signs back in before its record is
		// changed and its profile opened.
		logIn(me);
		// The stored totalFollowers is raised to 2 while only one follower exists, making the
		// counter run ahead of the list.
		change(me, "PUT", "{\"totalFollowers\":2}");
		ViewProfileActivity own = open(me);
		waitUntil(() -> text(own, R.id.view_profile_tv_followers).equals("2\nFollowers"), 10000);
		own.findViewById(R.id.view_profile_tv_followers).performClick();
		RecyclerView followers = next().findViewById(R.id.lvTrackersList);
		waitUntil(() -> followers.getAdapter() != null && followers.getAdapter().getItemCount() == 1, 10000);
		idle();
		// The count is checked again after idling, to show no extra row was added for the follower
		// that does not exist.
		assertEquals(1, followers.getAdapter().getItemCount());
		assertEquals(fan.getUsername(), text(followers.findViewHolderForAdapterPosition(0).itemView, R.id.tvUserName));
	}

	@Test
	public void blockThenUnblockAUser() throws Exception {
		User other = signUp();
		signUp();
		ViewProfileActivity profile = open(other);
		Menu menu = menu(profile);
		// The block item can be missing until the menu inflates and hidden until the block state
		// loads, so both are awaited.
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_block) != null && menu.findItem(R.id.view_profile_menu_block).isVisible(), 10000);
		assertFalse(menu.findItem(R.id.view_profile_menu_unblock).isVisible());
		// performIdentifierAction runs the item's action as a tap on it would.
		menu.performIdentifierAction(R.id.view_profile_menu_block, 0);
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_unblock).isVisible(), 10000);
		assertFalse(menu.findItem(R.id.view_profile_menu_block).isVisible());
		// isCurrentUserBlocking is given the freshly stored record of other, so the block must
		// have been saved.
		assertTrue(User.isCurrentUserBlocking(stored(other)));

		menu.performIdentifierAction(R.id.view_profile_menu_unblock, 0);
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_block).isVisible(), 10000);
		assertFalse(User.isCurrentUserBlocking(stored(other)));
	}

	@Test
	public void reportAUser() throws Exception {
		User other = signUp();
		User me = signUp();
		ViewProfileActivity profile = open(other);
		Menu menu = menu(profile);
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_report) != null && menu.findItem(R.id.view_profile_menu_report).isVisible(), 10000);
		menu.performIdentifierAction(R.id.view_profile_menu_report, 0);
		// The report goes out when the undo snackbar times out.
		reportAsSpam();
		// The report is complete once my id appears in the flags stored on the reported user.
		waitUntil(() -> stored(other).getFlags().contains(me.getObjectId()), 10000);
	}

	/** The tagged grid pages by the oldest post it holds: 15 first, then the rest. */
	@Test
	public void taggedGridShowsThePostsTheUserIsTaggedIn() throws Exception {
		User tagged = signUp();
		User me = signUp();
		// The tagged user is passed to post, and 15 more posts are then saved directly with
		// tagged's id in "taggedUsers", giving 16 tagged posts in all. me owns every one of them.
		post("caption", tagged);
		ParseObject[] more = new ParseObject[15];
		for (int i = 0; i < more.length; i++) {
			more[i] = new Media();
			more[i].put("type", "image");
			more[i].put("fromUser", me);
			more[i].put("taggedUsers", Arrays.asList(tagged.getObjectId()));
		}
		ParseObject.saveAll(Arrays.asList(more));
		ViewProfileActivity profile = open(tagged);
		// tagged has no posts of its own, so this text shows the profile has loaded before the tab
		// is switched.
		waitUntil(() -> text(profile, R.id.view_profile_tv_empty).equals("No posts yet"), 10000);
		TabLayout tabs = profile.findViewById(R.id.view_profile_tl);
		tabs.getTabAt(1).select();
		RecyclerView grid = profile.findViewById(R.id.view_profile_mgv);
		// Of the 16 tagged posts only 15 load at first.
		waitUntil(() -> grid.getAdapter().getItemCount() == 15, 10000);
		// Scrolling to row 14, the last loaded, asks for the next page, which brings the count to
		// 16.
		grid.scrollToPosition(14);
		waitUntil(() -> grid.getAdapter().getItemCount() == 16, 10000);
	}
}
