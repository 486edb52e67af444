/*
 * Shows data from all sources for one email address in a single fragment. It reads the name and
 * email extras, sets up the layout and toolbar, enables the up arrow and places a
 * ContactIQAllSourcesFragment in the main frame.
 */
package com.calvovik.android.contactiq;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.calvovik.android.R;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.ui.SupportFragmentUtil;

/**
 * The activity that shows data from all sources for a given email address.
 */

public class ContactIQAllSourcesActivity extends AppCompatActivity {
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The parameters are in the order name then email, the reverse of ContactIQActivity.start. The
     * extra keys must match the ones onCreate reads.
     */
    public static void start(Activity activity, String name, String email) {
        Intent intent = new Intent(activity, ContactIQAllSourcesActivity.class);
        intent.putExtra("email", email);
        intent.putExtra("name", name);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = getIntent().getStringExtra("email");
        String name = getIntent().getStringExtra("name");

        setContentView(R.layout.activity_contact_iq_all_sources);
        // The controller is built only for what its constructor does, and no reference to it is
        // kept.
        new RIQToolbarController(this);
        ActionBar actionBar = getSupportActionBar();

        // The up arrow is enabled only when an action bar exists at this point.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // newInstance takes the name before the email.
        ContactIQAllSourcesFragment fragment = ContactIQAllSourcesFragment.newInstance(name, email);
        // The fragment is not added to the back stack, so back leaves the activity.
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.main_frame, fragment, null, false, false);
    }
}
