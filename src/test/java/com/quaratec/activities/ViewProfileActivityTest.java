package com.quaratec.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseCloud;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ViewProfileActivityTest extends AppHost {

	private static User signUp(boolean isPrivate) throws ParseException {
		User user = new User();
		user.setUsername("u" + System.nanoTime());
		user.setPassword("secret");
		user.put("private", isPrivate);
		user.signUp();
		return user;
	}

	/** A photo post of the current user, made as CreatePostActivity makes one. */
	private static Media post(String... tagged) throws Exception {
		File jpg = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
		try (FileOutputStream out = new FileOutputStream(jpg)) {
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Media media = Media.newPhotoMedia(RuntimeEnvironment.getApplication(), "caption", jpg.getPath(), null, null);
		media.put("taggedUsers", Arrays.asList(tagged));
		media.save();
		return media;
	}

	private static void follow(ParseUser user) throws ParseException {
		HashMap<String, Object> params = new HashMap<>();
		params.put("followedUser", user.getObjectId());
		params.put("unfollow", false);
		ParseCloud.callFunction("followUser", params);
	}

	/** Opens a profile as an avatar or username does. */
	private static ViewProfileActivity open(ParseUser user) throws Exception {
		CoPhotoApplication.startViewProfileActivity(RuntimeEnvironment.getApplication(), user, false);
		return (ViewProfileActivity) next();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static RecyclerView.Adapter grid(Activity screen) {
		return ((RecyclerView) screen.findViewById(R.id.view_profile_mgv)).getAdapter();
	}

	private static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static User fetched(ParseUser user) throws ParseException {
		return (User) ParseUser.getQuery().get(user.getObjectId());
	}

	@Test
	public void viewsAnotherProfileThenOwnFromTheDrawerHeader() throws Exception {
		User other = signUp(false);
		other.put("name", "Ann Other");
		other.save();
		post();
		User me = signUp(false);
		ViewProfileActivity profile = open(other);
		waitUntil(() -> grid(profile) != null && grid(profile).getItemCount() == 1, 10000);
		assertEquals("@" + other.getUsername(), ((AppCompatActivity) profile).getSupportActionBar().getTitle());
		assertEquals("Ann Other", text(profile, R.id.view_profile_tv_name));
		assertEquals("0\nFollowers", text(profile, R.id.view_profile_tv_followers));
		assertFalse(profile.isCurrentUserProfileView());
		assertTrue(profile.findViewById(R.id.view_profile_btn_follow).isShown());

		ListView drawer = profile.findViewById(R.id.drawer);
		drawer.getAdapter().getView(0, null, drawer).performClick();
		ViewProfileActivity own = (ViewProfileActivity) next();
		waitUntil(() -> grid(own) != null && text(own, R.id.view_profile_tv_empty).equals("No posts yet"), 10000);
		assertTrue(own.isCurrentUserProfileView());
		assertEquals("@" + me.getUsername(), own.getSupportActionBar().getTitle());
		assertFalse(own.findViewById(R.id.view_profile_btn_follow).isShown());
		assertFalse(menu(own).hasVisibleItems());
	}

	@Test
	public void followAndUnfollowAPublicUser() throws Exception {
		User other = signUp(false);
		User me = signUp(false);
		ViewProfileActivity profile = open(other);
		Button follow = profile.findViewById(R.id.view_profile_btn_follow);
		waitUntil(() -> "Follow".contentEquals(follow.getText()), 10000);
		follow.performClick();
		assertEquals("Following", follow.getText().toString());
		waitUntil(() -> text(profile, R.id.view_profile_tv_followers).equals("1\nFollowers"), 10000);
		assertEquals(other.getObjectId(), me.getRelation("tracking").getQuery().getFirst().getObjectId());
		assertEquals(1, fetched(me).getTotalFollowing());

		follow.performClick();
		assertEquals("Follow", follow.getText().toString());
		waitUntil(() -> text(profile, R.id.view_profile_tv_followers).equals("0\nFollowers"), 10000);
		assertEquals(0, me.getRelation("tracking").getQuery().count());
		assertEquals(0, fetched(me).getTotalFollowing());
	}

	/** A private user's posts stay hidden and a follow is only a request, which the user can withdraw. */
	@Test
	public void followingAPrivateUserIsARequest() throws Exception {
		User other = signUp(true);
		post();
		signUp(false);
		ViewProfileActivity profile = open(other);
		Button follow = profile.findViewById(R.id.view_profile_btn_follow);
		waitUntil(() -> "Follow".contentEquals(follow.getText()), 10000);
		assertEquals("This account is private", text(profile, R.id.view_profile_tv_empty));
		assertEquals(0, grid(profile).getItemCount());

		follow.performClick();
		assertEquals("Requested", follow.getText().toString());
		HashMap<String, Object> params = new HashMap<>();
		params.put("userId", null);
		params.put("onlyIds", true);
		waitUntil(() -> pending(params).contains(other.getObjectId()), 10000);
		follow.performClick();
		assertEquals("Follow", follow.getText().toString());
		waitUntil(() -> pending(params).isEmpty(), 10000);
		assertEquals(0, fetched(other).getTotalFollowers());
		assertEquals(0, grid(profile).getItemCount());
	}

	private static List<?> pending(HashMap<String, Object> params) {
		try {
			return (List<?>) ((HashMap<?, ?>) ParseCloud.callFunction("getUserFollowing", params)).get("pendingFollowing");
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void followersAndFollowingListsOpenProfiles() throws Exception {
		User first = signUp(false);
		User second = signUp(false);
		User me = signUp(false);
		follow(first);
		follow(second);
		ViewProfileActivity own = open(me);
		waitUntil(() -> text(own, R.id.view_profile_tv_following).equals("2\nFollowing"), 10000);
		own.findViewById(R.id.view_profile_tv_following).performClick();
		Activity following = next();
		RecyclerView list = following.findViewById(R.id.lvTrackersList);
		waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
		idle();
		View row = list.findViewHolderForAdapterPosition(0).itemView;
		assertEquals(first.getUsername(), ((TextView) row.findViewById(R.id.tvUserName)).getText().toString());
		row.performClick();
		ViewProfileActivity profile = (ViewProfileActivity) next();
		waitUntil(() -> text(profile, R.id.view_profile_tv_followers).equals("1\nFollowers"), 10000);
		assertEquals("@" + first.getUsername(), profile.getSupportActionBar().getTitle());

		profile.findViewById(R.id.view_profile_tv_followers).performClick();
		RecyclerView followers = next().findViewById(R.id.lvTrackersList);
		waitUntil(() -> followers.getAdapter().getItemCount() == 1, 10000);
		idle();
		assertEquals(me.getUsername(), ((TextView) followers.findViewHolderForAdapterPosition(0).itemView
				.findViewById(R.id.tvUserName)).getText().toString());
	}

	@Test
	public void blockThenUnblockAUser() throws Exception {
		User other = signUp(false);
		signUp(false);
		ViewProfileActivity profile = open(other);
		Menu menu = menu(profile);
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_block) != null && menu.findItem(R.id.view_profile_menu_block).isVisible(), 10000);
		assertFalse(menu.findItem(R.id.view_profile_menu_unblock).isVisible());
		menu.performIdentifierAction(R.id.view_profile_menu_block, 0);
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_unblock).isVisible(), 10000);
		assertFalse(menu.findItem(R.id.view_profile_menu_block).isVisible());
		assertTrue(User.isCurrentUserBlocking(fetched(other)));

		menu.performIdentifierAction(R.id.view_profile_menu_unblock, 0);
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_block).isVisible(), 10000);
		assertFalse(User.isCurrentUserBlocking(fetched(other)));
	}

	@Test
	public void reportAUser() throws Exception {
		User other = signUp(false);
		User me = signUp(false);
		ViewProfileActivity profile = open(other);
		Menu menu = menu(profile);
		waitUntil(() -> menu.findItem(R.id.view_profile_menu_report) != null && menu.findItem(R.id.view_profile_menu_report).isVisible(), 10000);
		menu.performIdentifierAction(R.id.view_profile_menu_report, 0);
		MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
		dialog.getCustomView().findViewById(R.id.report_options_dialog_rb_option_spam).performClick();
		dialog.getActionButton(DialogAction.POSITIVE).performClick();
		// The report goes out when the undo snackbar times out.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitUntil(() -> flags(other).contains(me.getObjectId()), 10000);
	}

	private static List<?> flags(ParseUser user) {
		try {
			return fetched(user).getFlags();
		} catch (ParseException e) {
			throw new AssertionError(e);
		}
	}

	/** The tagged grid pages by the oldest post it holds: 15 first, then the rest. */
	@Test
	public void taggedGridShowsThePostsTheUserIsTaggedIn() throws Exception {
		User tagged = signUp(false);
		User me = signUp(false);
		post(tagged.getObjectId());
		ParseObject[] more = new ParseObject[15];
		for (int i = 0; i < more.length; i++) {
			more[i] = new Media();
			more[i].put("type", "image");
			more[i].put("fromUser", me);
			more[i].put("taggedUsers", Arrays.asList(tagged.getObjectId()));
		}
		ParseObject.saveAll(Arrays.asList(more));
		ViewProfileActivity profile = open(tagged);
		waitUntil(() -> text(profile, R.id.view_profile_tv_empty).equals("No posts yet"), 10000);
		TabLayout tabs = profile.findViewById(R.id.view_profile_tl);
		tabs.getTabAt(1).select();
		RecyclerView grid = profile.findViewById(R.id.view_profile_mgv);
		waitUntil(() -> grid.getAdapter().getItemCount() == 15, 10000);
		grid.scrollToPosition(14);
		waitUntil(() -> grid.getAdapter().getItemCount() == 16, 10000);
	}
}
