/*
 * Hosts a stack of child fragments in one container and keeps the action bar's up arrow in step
 * with that stack. addFragment pushes children onto the child back stack, and popFragment,
 * popAllFragments and the up arrow pop them. Every back stack change ends in shouldDisplayHomeUp,
 * which enables the arrow only while the child stack is not empty. replaceFragment works on the
 * activity's fragment manager instead.
 */
package com.quaratec.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.quaratec.R;
import com.quaratec.utility.Dlog;

public class FragmentBaseContainer extends Fragment implements FragmentManager.OnBackStackChangedListener {
	public static final boolean DEBUG_METHOD_CALLS = false;
	public static final boolean DEBUG_THIS = false;
	public static final String CLASS_NAME = FragmentBaseContainer.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onOptionsItemSelected receives taps on the up arrow.
		setHasOptionsMenu(true);

		// The listener goes on the manager hosting this container and on its child manager, so
		// back stack changes of either trigger an up-arrow refresh through onBackStackChanged.
		getFragmentManager().addOnBackStackChangedListener(this);
		getChildFragmentManager().addOnBackStackChangedListener(this);
	}

	public void replaceFragment(Fragment fragment, String fragmentTag, boolean addToBackStack) {
		// Uses the activity's manager, not the child manager, so this swap leaves the container's
		// child back stack untouched.
		FragmentTransaction transaction = ((AppCompatActivity) getActivity())
				.getSupportFragmentManager().beginTransaction();


		transaction.replace(R.id.container_framelayout, fragment, fragmentTag);

		if (addToBackStack) {
			transaction.addToBackStack(null);
		}

		transaction.commit();
	}

	public void addFragment(Fragment fragment, String fragmentTag) {
		// Each call adds one entry to the child back stack, which turns the up arrow on.
		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		transaction.replace(R.id.container_framelayout, fragment, fragmentTag);

		transaction.addToBackStack(null);

		transaction.commit();
	}

	/**
	 * Shows the child fragment with the given tag, if there is one, and
	 * executes the transaction right away.
	 */
	public void showFragment(String tag) {

		FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
		Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
		if (fragment != null) {
			transaction.show(fragment);
			transaction.commit();
			// Forces the show to apply now instead of on a later pass.
			getChildFragmentManager().executePendingTransactions();
		}
	}

	public boolean popFragment() {
		boolean isPop = false;
		// Returns true when a pop was requested. The pop itself runs later, because popBackStack
		// is asynchronous.
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			isPop = true;
			getChildFragmentManager().popBackStack();
		}

		return isPop;
	}

	public void popAllFragments() {
		int backStackCount = getChildFragmentManager().getBackStackEntryCount();
		// Queues one pop per entry counted at the start, so a stack of three gets three pops.
		for (int i = backStackCount; i > 0; i--) {
			getChildFragmentManager().popBackStack();
		}
	}

	@Override
	public void onBackStackChanged() {
		Dlog.d(CLASS_NAME + " .onBackStackChanged()", "onBackStackChanged",
				DEBUG_METHOD_CALLS);
		shouldDisplayHomeUp();

	}

	private void shouldDisplayHomeUp() {
		boolean canGoBack = getChildFragmentManager().getBackStackEntryCount() > 0;
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		if (activity != null) {
			if (activity.getSupportActionBar() != null)
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(canGoBack);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				popStack();
				break;

			default:
				break;
		}

		// Home is handled here but is still passed to super, whose result is returned.
		return super.onOptionsItemSelected(item);
	}

	private void popStack() {
		if (getChildFragmentManager().getBackStackEntryCount() > 0) {
			Dlog.d(CLASS_NAME + " .popStack()", "FragmentBaseContainer: onhomePressed",
					DEBUG_METHOD_CALLS);
			getChildFragmentManager().popBackStack();
		}

		// Called right away, and the back stack listener calls it again once the queued pop is
		// applied.
		shouldDisplayHomeUp();

	}

	@Override
	public void onDestroy() {
		Dlog.d(CLASS_NAME + " .onDestroy()", "onDestroy", DEBUG_METHOD_CALLS);
		// Unregisters from both managers, matching the registration in onCreate.
		getFragmentManager().removeOnBackStackChangedListener(this);
		getChildFragmentManager().removeOnBackStackChangedListener(this);
		super.onDestroy();
	}
}
