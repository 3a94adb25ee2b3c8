/*
 * Tests the new-thread screen in three ways. A thread with a photo is posted from a forum's thread
 * list. The category is picked by type-ahead or from the chooser screen. A title that is too short
 * keeps posting disabled. Forums come from ForumHost's forum helper, given null for a root or a
 * root for a category under it.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.parse.ParseQuery;
import com.quaratec.R;
import com.quaratec.cloud.Forum;
import com.quaratec.cloud.ForumThread;
import com.quaratec.cloud.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PostNewThreadActivityTest extends ForumHost {

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	@Test
	public void aThreadWithAPhotoPostedFromAForumsListIsSavedThereAndListed() throws Exception {
		User author = signUp();
		Forum forum = forum(forum(null));
		Activity threads = startWith(ForumThreadListActivity.class, forum);
		RecyclerView list = threads.findViewById(R.id.forum_thread_list);
		waitUntil(() -> list.getAdapter().getItemCount() == 1, 10000);
		threads.findViewById(R.id.fab).performClick();
		Activity post = next();
		assertEquals(forum.getTitle(), text(post, R.id.activity_post_thread_met_category));
		post.findViewById(R.id.activity_post_thread_fab).performClick();
		takePhoto(post);
		Button submit = post.findViewById(R.id.activity_post_thread_btn_post_submit);
		type(post, R.id.activity_post_thread_met_title, "Which lens for portraits?");
		// Retyping the body on each poll gives the screen fresh input until submit turns on, for
		// up to 10 seconds.
		waitUntil(() -> {
			type(post, R.id.activity_post_thread_met_post, "Looking for advice.");
			return submit.isEnabled();
		}, 10000);
		submit.performClick();
		waitUntil(post::isFinishing, 10000);
		// The saved thread is looked up by its forum. It must carry the title, the body, the
		// author and one attachment, the photo taken above.
		ForumThread saved = ParseQuery.getQuery(ForumThread.class).whereEqualTo("forum", forum).getFirst();
		assertEquals("Which lens for portraits?", saved.getTitle());
		assertEquals("Looking for advice.", saved.getPostText());
		assertEquals(author.getObjectId(), saved.getCreator().getObjectId());
		assertEquals(1, saved.getList("attachments").size());
		// The list that held one row before posting must show the new thread as a second row.
		waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
	}

	@Test
	public void theCategoryIsPickedByTypeAheadOrFromTheChooser() throws Exception {
		signUp();
		Forum root = forum(null);
		Forum typed = forum(root);
		Forum chosen = forum(root);
		Activity post = Robolectric.buildActivity(PostNewThreadActivity.class).setup().get();
		ListView typeAhead = post.findViewById(R.id.activity_post_thread_lv_category_type_ahead);
		String title = typed.getTitle();
		waitUntil(() -> {
			// Typing the title minus its last two characters leaves the type-ahead to complete it.
			// The wait ends only when it narrows to exactly one match.
			type(post, R.id.activity_post_thread_met_category, title.substring(0, title.length() - 2));
			return typeAhead.getAdapter().getCount() == 1;
		}, 10000);
		typeAhead.performItemClick(null, 0, 0);
		assertEquals(title, text(post, R.id.activity_post_thread_met_category));

		post.findViewById(R.id.post_new_thread_iv_category_picker).performClick();
		Activity chooser = next();
		ExpandableListView groups = chooser.findViewById(R.id.category_chooser_elv_forum_category_selector);
		waitUntil(() -> groups.getExpandableListAdapter().getGroupCount() > 0, 10000);
		// The group index of root and the child index of chosen are found by objectId, rather than
		// assuming an adapter order.
		int group = 0;
		while (!root.getObjectId().equals(((Forum) groups.getExpandableListAdapter().getGroup(group)).getObjectId()))
			group++;
		int child = 0;
		while (!chosen.getObjectId().equals(((Forum) groups.getExpandableListAdapter().getChild(group, child)).getObjectId()))
			child++;
		groups.expandGroup(group);
		// In the flat list, every group before this one is collapsed and takes one row, then comes
		// the group header. A child's position is therefore group + 1 + child: group 2, child 0
		// gives position 3.
		groups.performItemClick(null, group + 1 + child, 0);
		assertTrue(chooser.isFinishing());
		returnResult(chooser, post);
		assertEquals(chosen.getTitle(), text(post, R.id.activity_post_thread_met_category));
	}

	@Test
	public void aTooShortTitleShowsTheCodesMessageAndPostingStaysOff() throws Exception {
		signUp();
		Forum forum = forum(forum(null));
		// The category is passed by title as the "Category" extra, so no picking is needed.
		Activity post = start(new Intent(RuntimeEnvironment.getApplication(), PostNewThreadActivity.class).putExtra("Category", forum.getTitle()));
		EditText title = post.findViewById(R.id.activity_post_thread_met_title);
		Button submit = post.findViewById(R.id.activity_post_thread_btn_post_submit);
		title.requestFocus();
		title.setText("abcd");
		waitUntil(() -> {
			type(post, R.id.activity_post_thread_met_post, "Long enough body");
			return submit.isEnabled();
		}, 10000);
		// "abcd" (4 characters) together with a body lets submit turn on. "abc" (3) turns it off
		// again, and the error shows once focus moves off the title field.
		title.setText("abc");
		assertFalse(submit.isEnabled());
		post.findViewById(R.id.activity_post_thread_met_post).requestFocus();
		assertEquals("You need more than 3 characters.", title.getError().toString());
	}
}
