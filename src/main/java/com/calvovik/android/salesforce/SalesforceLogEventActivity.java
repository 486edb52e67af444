/*
 * Hosts SalesforceLogEventFragment in a single frame and is opened for a result by a fragment
 * through one of two static launchers. The launchers pack the event data into intent extras.
 * onCreate rejects an intent without extras and sets up the toolbar controller. It adds the
 * fragment only on first creation, handing it the entire extras bundle. As an RIQFragmentHost it
 * gives fragments its toolbar controller but no fragment controller.
 */
package com.calvovik.android.salesforce;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.calendar.event.model.SalesforceLogEventModel;
import com.android.mail.ui.RIQFragmentController;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.ui.SupportFragmentUtil;

import java.util.ArrayList;

public class SalesforceLogEventActivity extends AppCompatActivity implements RIQFragmentHost {

    private RIQToolbarController mToolbarController;

    /**
     * Passes each event field as its own extra. The result comes back to the given fragment's
     * onActivityResult with request code 17.
     */
    public static void startLogEvent(final Fragment fragment,
                                     String title, String desc,
                                     String location, ArrayList<String> attendees,
                                     long start, long end,
                                     int color, boolean allDay) {
        Intent intent = new Intent(fragment.getContext(), SalesforceLogEventActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("desc", desc);
        intent.putExtra("location", location);
        intent.putStringArrayListExtra("attendees", attendees);
        intent.putExtra("start", start);
        intent.putExtra("end", end);
        intent.putExtra("color", color);
        intent.putExtra("allDay", allDay);
        fragment.startActivityForResult(intent, 17);
    }



    /**
     * Used while an event is being created. It sends a creation flag and the whole event model
     * instead of separate fields, and uses the app primary color as the color extra.
     */
    public static void startLogEventDuringCreateEvent(final Fragment fragment, SalesforceLogEventModel salesforceModel,
                                                      ArrayList<String> attendees) {
        Intent intent = new Intent(fragment.getContext(), SalesforceLogEventActivity.class);
        intent.putExtra("is_for_create_event", true);
        intent.putExtra("log_event_model", salesforceModel);
        intent.putStringArrayListExtra("attendees", attendees);
        intent.putExtra("color", ContextCompat.getColor(fragment.getContext(), R.color.color_primary));
        fragment.startActivityForResult(intent, 17);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are mandatory because the whole bundle becomes the fragment's arguments.
        if (getIntent().getExtras() == null) {
            throw new IllegalStateException("Mandatory parameters not present in Intent");
        }

        setContentView(R.layout.simple_frame_layout);

        mToolbarController = new RIQToolbarController(this);
        mToolbarController.setHomeButtonEnabled(true);

        // After recreation the framework restores the existing fragment, so adding a new one here
        // would duplicate it.
        if (savedInstanceState == null) {
            showContentFragment(SalesforceLogEventFragment.newInstance(getIntent().getExtras()), false, null);
        }
    }

    public void showContentFragment(Fragment fragment, boolean addToBackStack, String tag) {
        // Replaces whatever is in main_frame. addToBackStack decides whether Back returns to the
        // previous fragment.
        SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.main_frame, fragment, tag, addToBackStack, false);
    }

    @Override
    public RIQToolbarController getToolbarController() {
        return mToolbarController;
    }

    @Override
    public RIQFragmentController getFragmentController() {
        // This host provides no fragment controller, so callers receive null.
        return null;
    }
}
