/*
 * Tags people on photos through the tag screen. picked() makes a cropped 600 by 600 JPEG as the
 * media picker would pass it on. tag() taps the photo, searches a name in the toolbar and picks
 * the single user found. Tests reach the tag screen from a new post and from a feed post's tag
 * button. They then check the taggedUsers saved on the backend or the MediaTags result the screen
 * returns.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.widget.SocialMediaView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class TagPeopleActivityTest extends AppHost {

	/** A cropped photo as the picker hands it on. */
	static MediaItem picked() throws Exception {
		// The file goes in the app's cache dir, and the same Uri serves as both the original and
		// the cropped image.
		File jpg = File.createTempFile("crop", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
		jpeg(jpg, 600, 600);
		MediaItem item = new MediaItem(1, Uri.fromFile(jpg));
		item.setUriCropped(Uri.fromFile(jpg));
		return item;
	}

	/** Taps a spot on the photo, searches the name and picks the one user found. */
	static void tag(Activity tagging, String name) throws Exception {
		SocialMediaView photo = tagging.findViewById(R.id.activity_tag_people_smv_media_view);
		// A tap before the image is loaded would hit an empty view, so the wait comes first.
		waitUntil(() -> photo.getImageView().getDrawable() != null, 10000);
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, make a tap at (200, 300), inside the
		// 600 by 600 image.
		photo.getImageView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		photo.getImageView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 200, 300, 0));
		((SearchView) ((Toolbar) tagging.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView()).setQuery(name, true);
		RecyclerView found = tagging.findViewById(R.id.activity_tag_people_rv_user_list);
		// Both conditions are needed: exactly one match, and its view holder laid out so it can be
		// clicked.
		waitUntil(() -> found.getAdapter().getItemCount() == 1 && found.findViewHolderForAdapterPosition(0) != null, 10000);
		found.findViewHolderForAdapterPosition(0).itemView.performClick();
	}

	@Test
	public void aFriendTaggedOnANewPostIsSavedWithThePost() throws Exception {
		User friend = signUp();
		User me = signUp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CreatePostActivity.class).putExtra("extra_media_selected", picked());
		Activity create = focused(CreatePostActivity.class, intent);
		create.findViewById(R.id.share_activity_tv_tag_people_display).performClick();
		// The tag row starts TagPeopleActivity for a result; its Intent, which carries the media,
		// is reused here to build that screen.
		ShadowActivity.IntentForResult request = shadowOf(create).getNextStartedActivityForResult();
		Activity tagging = Robolectric.buildActivity(TagPeopleActivity.class, request.intent).setup().get();
		tag(tagging, friend.getUsername());
		done(tagging, R.id.toolbar);
		// returnResult hands the tag screen's result back to the create screen, which then shows
		// the tagged name in its row.
		returnResult(tagging, create);
		assertEquals(friend.getUsername(), ((TextView) create.findViewById(R.id.share_activity_tv_tag_people_display)).getText().toString());
		done(create, R.id.create_post_activity_toolbar);
		// The post is saved in the background; the wait ends once exactly one Media from me is
		// stored.
		waitUntil(() -> ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me).count() == 1, 10000);
		Media media = ParseQuery.getQuery(Media.class).whereEqualTo("fromUser", me).getFirst();
		assertEquals(Collections.singletonList(friend.getObjectId()), media.getList("taggedUsers"));
	}

	@Test
	public void theOwnerTagsAFriendOnAPostFromTheFeed() throws Exception {
		User friend = signUp();
		signUp();
		// The photo is saved straight to the backend as the current user's post, so the feed's
		// single item carries an owner's tag button.
		Media media = Media.newPhotoMedia(RuntimeEnvironment.getApplication(), "mine", picked().getPathCropped(RuntimeEnvironment.getApplication()), null, null);
		media.save();
		Activity home = home();
		RecyclerView feed = home.findViewById(R.id.rv_home_feed);
		waitUntil(() -> feed.getAdapter().getItemCount() == 1 && feed.findViewHolderForAdapterPosition(0) != null, 10000);
		feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.media_post_item_ib_tag_media).performClick();
		Activity tagging = next();
		tag(tagging, friend.getUsername());
		done(tagging, R.id.toolbar);
		// Tags added from the feed are saved on the existing Media, so the test waits for its
		// taggedUsers field to appear.
		waitUntil(() -> stored(media).getList("taggedUsers") != null, 10000);
		assertEquals(Collections.singletonList(friend.getObjectId()), stored(media).getList("taggedUsers"));
	}

	@Test
	public void aNewPostFindsPeopleByPartOfTheirNameKeepsOneTagEachAndDropsARemovedOne() throws Exception {
		User friend = signUp();
		signUp();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TagPeopleActivity.class).putExtra("extra_media_selected", picked());
		Activity tagging = Robolectric.buildActivity(TagPeopleActivity.class, intent).setup().get();
		// substring(3) drops the first three characters, so the search must match part of a name,
		// not only its start.
		String part = friend.getUsername().substring(3);
		tag(tagging, part);
		// Tagging the same user a second time must not add a second tag.
		tag(tagging, part);
		SocialMediaView photo = tagging.findViewById(R.id.activity_tag_people_smv_media_view);
		assertEquals(1, photo.getTags().size());
		assertEquals(friend.getUsername(), photo.getTags().get(0).getLabel());
		photo.getTags().get(0).findViewById(R.id.delete_tag).performClick();
		assertEquals(0, photo.getTags().size());
		done(tagging, R.id.toolbar);
		// The MediaTags list in the result is empty after the removal, so the dropped tag is not
		// passed back.
		assertEquals(0, shadowOf(tagging).getResultIntent().getParcelableArrayListExtra("MediaTags").size());
	}
}
