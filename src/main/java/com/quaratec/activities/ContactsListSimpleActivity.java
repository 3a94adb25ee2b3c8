/*
 * Hosts ContactsListFragmentSimple below a toolbar titled "Find Contacts" with a back arrow, and
 * reports the screen view and back taps to analytics.
 */
package com.quaratec.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quaratec.R;
import com.quaratec.fragments.ContactsListFragmentSimple;
import com.quaratec.utility.GoogleAnalyticsUtils;
import com.quaratec.utility.Utils;

public class ContactsListSimpleActivity extends AppCompatActivity {

    @SuppressWarnings("unused")
    private static final String TAG = ContactsListSimpleActivity.class.getName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_list_simple);

        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores it and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            ContactsListFragmentSimple settingsFragment = new ContactsListFragmentSimple();

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, settingsFragment, ContactsListFragmentSimple.class.getCanonicalName())
                    .commitAllowingStateLoss();
        }
        Utils.trackThisActivityWithGA(this);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_vector_back_arrow);
            actionBar.setTitle("Find Contacts");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so returning to this screen from the background counts as another
        // view.
        GoogleAnalyticsUtils.trackThisScreen("Settings_Find_Contacts");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Handle action bar item clicks here.
    	int id = item.getItemId();
    	// Up is treated like the system back button, with the tap logged first.
    	if (id == android.R.id.home) {
			Utils.trackThisEventWithGA(ContactsListSimpleActivity.this, getString(R.string.ga_category_find_contacts), getString(R.string.ga_action_click), getString(R.string.ga_label_back));
    		onBackPressed();
    		return true;
    	}
    	return super.onOptionsItemSelected(item);
    }
}
