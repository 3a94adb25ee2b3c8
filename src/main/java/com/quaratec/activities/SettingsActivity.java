package com.quaratec.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.quaratec.R;
import com.quaratec.profile.FragmentSetting;

/**
 * Drawer screen hosting FragmentSetting in R.id.container_framelayout; its rows replace that
 * container with their sub-screens on the back stack.
 */
public class SettingsActivity extends BaseActivity implements FragmentManager.OnBackStackChangedListener {

	public static final boolean DEBUG_CLASS = false;
	public static final String CLASS_NAME = SettingsActivity.class.getSimpleName();

	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		setupDrawer(mToolbar);
		getSupportActionBar().setTitle(R.string.nav_settings);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container_framelayout, new FragmentSetting(), FragmentSetting.FRAGMENT_TAG)
					.commit();
			// Runs the add now, so FragmentSetting's own back stack listener comes before ours.
			getSupportFragmentManager().executePendingTransactions();
		}
		getSupportFragmentManager().addOnBackStackChangedListener(this);
	}

	/**
	 * Runs after FragmentSetting's listener, which hides the toolbar icon. A sub-screen gets a
	 * back arrow that steps back; back at the settings list the drawer toggle and the title return.
	 */
	@Override
	public void onBackStackChanged() {
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
			mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		} else {
			setupDrawer(mToolbar);
			getSupportActionBar().setTitle(R.string.nav_settings);
		}
	}

	/**
	 * Facebook linking is started with this activity, so its result is handed to the screen shown
	 * in the container (LinkedAccountsFragment passes it on to the Facebook SDK).
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container_framelayout);
		if ((requestCode >> 16) == 0 && fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}
}
