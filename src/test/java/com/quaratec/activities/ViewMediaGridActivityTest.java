/*
 * One test of the liked-posts grid that Settings opens. It saves 32 posts by one user and has a
 * second user like 31 of them by saving Activity rows directly. It then opens the grid and checks
 * that the first page holds 30 cells starting with the last post saved, and that scrolling to the
 * end loads the 31st.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.parse.ParseObject;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.cloud.Media;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class ViewMediaGridActivityTest extends AppHost {

	@Test
	public void settingsOpensThePostsLikedNewestFirstPageByPage() throws Exception {
		signUp();
		List<Media> posts = new ArrayList<>();
		posts.add(post("p0"));
		// More posts of the same photo files
		for (int i = 1; i < 32; i++) {
			// Copying the file fields from the first post avoids uploading 31 more photos. The
			// owner and caption are set per post.
			Media media = new Media(Media.TYPE_PHOTO);
			for (String file : new String[] {Media.KEY_HIGHRES, Media.KEY_FILE, Media.KEY_MEDIUM, Media.KEY_THUMBNAIL})
				media.put(file, posts.get(0).get(file));
			media.setFromUser(posts.get(0).getFromUser());
			media.setCaption("p" + i);
			media.save();
			posts.add(media);
		}
		User me = signUp();
		// Likes of the posts but the first, stored as likeMedia stores them
		List<ParseObject> likes = new ArrayList<>();
		// subList(1, 32) is posts 1 to 31, so 31 likes are saved and post 0 is never liked.
		for (Media media : posts.subList(1, 32)) {
			ParseObject like = new ParseObject("Activity");
			like.put("type", "like");
			like.put("user", me);
			like.put("person", media.getFromUser());
			like.put("media", media);
			likes.add(like);
		}
		ParseObject.saveAll(likes);
		Activity settings = start(new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class));
		settings.findViewById(R.id.tv_post_liked).performClick();
		RecyclerView grid = next().findViewById(R.id.activity_view_media_grid_grid);
		// 31 posts are liked but the wait stops at 30, the size of the first page.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 30, 10000);
		Intent open = tap(grid, 0, ExploreActivityTest.CELL);
		assertEquals(CommentActivity.class.getName(), open.getComponent().getClassName());
		// posts.get(31), the last saved, is expected in cell 0.
		assertEquals(posts.get(31).getObjectId(), shown(open));
		grid.scrollToPosition(29);
		// Scrolling to the last loaded cell, position 29, fetches the next page, which adds the
		// one remaining like. That makes 31 cells, and cell 30 is posts.get(1).
		waitUntil(() -> grid.getAdapter().getItemCount() == 31, 10000);
		assertEquals(posts.get(1).getObjectId(), shown(tap(grid, 30, ExploreActivityTest.CELL)));
	}
}
