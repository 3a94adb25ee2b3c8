package com.quaratec.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.clans.fab.FloatingActionMenu;
import com.quaratec.CoPhotoApplication;
import com.quaratec.R;
import com.quaratec.fragments.FragmentDialogSuggestedUsers;
import com.quaratec.fragments.HomeMainFragment;
import com.quaratec.tutorial.ShareAppActivity;
import com.quaratec.utility.Dlog;
import com.quaratec.utility.Numbers;
import com.quaratec.utility.ParseSwitches;
import com.quaratec.utility.SharedState;
import com.quaratec.utility.UserUtils;
import com.quaratec.utility.Utils;
import com.quaratec.utility.optics.mediapicker.MediaItem;
import com.quaratec.utility.optics.mediapicker.activities.MediaPickerActivity;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * The main screen: the drawer's "Home", hosting the home feed (HomeMainFragment) and the floating
 * menu that starts a photo or video post.
 */
public class HomeMainActivity extends BaseActivity {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = HomeMainActivity.class.getSimpleName();

	private static final int REQUEST_CREATE_POST = 1;

	public FloatingActionMenu fabMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_main);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		setupDrawer(toolbar);
		getSupportActionBar().setTitle(R.string.nav_home);

		fabMenu = (FloatingActionMenu) findViewById(R.id.home_main_fam);
		findViewById(R.id.home_main_fab_post_media).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fabMenu.close(true);
				Utils.showFeedPostPhotoOrVideoDialog(HomeMainActivity.this);
			}
		});

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.home_main_fl_container, new HomeMainFragment(), HomeMainFragment.CLASS_NAME)
					.commit();
		}

		// setupDrawer has sent a signed-out visitor to the landing screen.
		if (ParseUser.getCurrentUser() != null) {
			// Loads the followed-user ids, so follow buttons show the right state.
			UserUtils.setUserUtilsIfNeeded();
		}
	}

	/**
	 * Runs after onStart, so the feed fragment has already read hasSelectedSuggestedUsers for its
	 * first load when the suggested-users dialog marks itself shown.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (savedInstanceState != null || ParseUser.getCurrentUser() == null) {
			return;
		}
		ParseSwitches parseSwitches = ParseSwitches.getInstance();
		// Logout runs when the dialog is dismissed, however the user closes it.
		if (parseSwitches.shouldLogout()) {
			MaterialDialog dialog = Utils.showMsgConfirmationDialog(this, "Logout",
					parseSwitches.getLogOutMessage(), "OK");
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					CoPhotoApplication.logout(HomeMainActivity.this);
				}
			});
		} else if (parseSwitches.shouldShowTutorialViewThisVisit()) {
			// Set here because shouldShowTutorialViewThisVisit only reads the flag; the tutorial
			// comes back to a new home screen.
			CoPhotoApplication.mShownTutorialThisVisit = true;
			startActivity(new Intent(this, ShareAppActivity.class));
		} else if (isNotGuestUser() && !Utils.hasSelectedSuggestedUsers(this)) {
			Utils.setSuggestedUsersDialogShown(this, true);
			new FragmentDialogSuggestedUsers().show(getSupportFragmentManager(),
					FragmentDialogSuggestedUsers.CLASS_NAME);
		}
	}

	/**
	 * Feed rows start screens with this activity, so their results (comments 996, likes, edits) are
	 * handed to the feed fragment here; results of requests the fragment started itself reach it
	 * through super. A picked photo or video (request codes 999 to 996 with RESULT_OK) goes on to
	 * CreatePostActivity; its results 1 (photo) and 3 (video) come before the upload ends, so the
	 * feed refreshes on the upload's ACTION_UPLOAD_DONE, not here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Dlog.d(CLASS_NAME + " .onActivityResult()", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode, DEBUG_CLASS);
		super.onActivityResult(requestCode, resultCode, data);

		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_main_fl_container);
		if ((requestCode >> 16) == 0 && fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}

		if (resultCode == RESULT_OK && requestCode >= Numbers.REQUEST_CODE_CHOOSE_VIDEO && requestCode <= Numbers.REQUEST_CODE_TAKE_PHOTO) {
			ArrayList<MediaItem> selectedMedia = MediaPickerActivity.getMediaItemSelected(data);
			if (selectedMedia != null && selectedMedia.size() > 0) {
				Intent intent = new Intent(this, CreatePostActivity.class);
				intent.putExtra("extra_media_selected", selectedMedia.get(0));
				startActivityForResult(intent, REQUEST_CREATE_POST);
			}
		} else if (requestCode == REQUEST_CREATE_POST && (resultCode == 1 || resultCode == 3)) {
			if (data != null && data.getStringExtra("sharedStateKey") != null) {
				SharedState.remove(data.getStringExtra("sharedStateKey"));
			}
		}
	}
}
