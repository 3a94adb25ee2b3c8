/*
 * Shows a toolbar titled "Suggested Users" and hosts a SuggestedUsersFragment in
 * fragment_container. It adds the fragment only on a fresh start, since on recreation the fragment
 * manager restores the earlier one and the early return prevents a duplicate.
 */
package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.quaratec.R;
import com.quaratec.tutorial.SuggestedUsersFragment;

public class SuggestedHuntersActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suggested_hunters);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Suggested Users");
        setSupportActionBar(toolbar);

        if (savedInstanceState != null) {
            return;
        }

        SuggestedUsersFragment fragment = new SuggestedUsersFragment();

        android.support.v4.app.FragmentManager mFragmentManager = getSupportFragmentManager();
        android.support.v4.app.FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();

        mFragmentTransaction.add(R.id.fragment_container, fragment, SuggestedUsersFragment.class.getCanonicalName());
        // commitAllowingStateLoss lets the add proceed even if state was already saved, at the
        // cost that this add may not survive a later restore.
        mFragmentTransaction.commitAllowingStateLoss();
    }
}
