/*
 * Checks the suggested users on the home dialog and on the suggested-users screen. The @Before
 * step makes two members and lists their ids, with an id of no account between them, in the
 * suggestedUserIds config. It then signs in a third member, me, so each test starts with exactly
 * two users to show. following(me) reads back whom me follows after Done.
 */
package com.quaratec.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.parse.ParseUser;
import com.quaratec.AppHost;
import com.quaratec.R;
import com.quaratec.fragments.FragmentDialogSuggestedUsers;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The users the backend suggests (config suggestedUserIds), in the home screen's dialog and on their own screen. */
public class SuggestedHuntersActivityTest extends AppHost {

	/**
	 * Set anew by suggest() before each test: ada and bob are the suggestions and me is the
	 * signed-in user.
	 */
	private ParseUser ada, bob, me;

	@Before
	public void suggest() throws Exception {
		ada = member();
		bob = member();
		// An account deleted since is left out.
		setServerConfig("{\"suggestedUserIds\":[\"" + ada.getObjectId() + "\",\"gone000000\",\"" + bob.getObjectId() + "\"]}");
		me = logIn(member());
	}

	@Test
	public void homeDialogFollowsTheSuggestedUsersLeftSelected() throws Exception {
		// The splash screen has loaded the config.
		config();
		HomeMainActivity home = Robolectric.buildActivity(HomeMainActivity.class).setup().get();
		View dialog = ((FragmentDialogSuggestedUsers) home.getSupportFragmentManager().findFragmentByTag(FragmentDialogSuggestedUsers.CLASS_NAME)).getView();
		RecyclerView list = dialog.findViewById(R.id.dialog_suggested_users_rv_users);
		// Two rows means the unknown id was left out; ada comes first, as in the config.
		waitUntil(() -> list.getChildCount() == 2, 10000);
		assertEquals(ada.getUsername(), text(row(list, 0), R.id.list_item_suggested_user_tv_username));

		// The toggle on the second row deselects bob, so Done follows only the users left
		// selected, ada.
		list.getChildAt(1).findViewById(R.id.list_item_suggested_user_ib_follow_toggle).performClick();
		dialog.findViewById(R.id.dialog_suggested_users_btn_done).performClick();
		waitUntil(() -> following(me).size() == 1, 10000);
		assertEquals(Arrays.asList(ada.getObjectId()), following(me));
	}

	@Test
	public void theHomeDialogOutlivesARotation() throws Exception {
		config();
		ActivityController<HomeMainActivity> home = Robolectric.buildActivity(HomeMainActivity.class).setup();
		// recreate() destroys and rebuilds the activity; the dialog fragment is found again by its
		// tag and must still fill its list.
		home.recreate();
		View dialog = ((FragmentDialogSuggestedUsers) home.get().getSupportFragmentManager().findFragmentByTag(FragmentDialogSuggestedUsers.CLASS_NAME)).getView();
		RecyclerView list = dialog.findViewById(R.id.dialog_suggested_users_rv_users);
		waitUntil(() -> list.getChildCount() == 2, 10000);
	}

	@Test
	public void suggestedUsersScreenListsThemAndFinishGoesHome() throws Exception {
		Activity screen = start(new Intent(RuntimeEnvironment.getApplication(), SuggestedHuntersActivity.class));
		RecyclerView list = screen.findViewById(R.id.lvTrackersList);
		// A row grows with its follow icon once that is loaded, so the rows are looked at one by one.
		waitUntil(() -> list.getAdapter().getItemCount() == 2, 10000);
		// Only the set of names is compared, not their order.
		assertEquals(new HashSet<>(Arrays.asList(ada.getUsername(), bob.getUsername())),
				new HashSet<>(Arrays.asList(text(row(list, 0), R.id.tvUserName), text(row(list, 1), R.id.tvUserName))));

		screen.findViewById(R.id.suggested_finish).performClick();
		assertEquals(HomeMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
