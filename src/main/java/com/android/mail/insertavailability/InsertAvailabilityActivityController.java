/*
 * Drives the insert-availability screen flow by pairing each fragment switch with a view-mode
 * change on the InsertAvailabilityViewMode obtained from the activity. Each load method first
 * enters its mode, then puts a fragment into the main frame on the back stack, reusing one found
 * by tag when it exists. Back presses pop that stack and choose the mode to restore from the
 * current and previous modes. The controller also listens to the same view mode, so mode changes
 * refresh the options menu and the toolbar home button. The constructor registers that listener,
 * and onDestroy must be called to remove it.
 */
package com.android.mail.insertavailability;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.common.AddAttendeeFragment;
import com.android.mail.compose.InsertLocationFragment;
import com.google.common.collect.Lists;
import com.calvovik.android.R;
import com.calvovik.android.ui.SupportFragmentUtil;

import java.util.List;

/**
 * This is controller for InsertAvailability module.
 * 1) It controls fragment navigation and entering of various ViewModes.
 */
class InsertAvailabilityActivityController implements InsertAvailabilityViewMode.ModeChangeListener {

    private InsertAvailabilityActivity mActivity;

    private FragmentManager mFragmentManager;

    private InsertAvailabilityViewMode mViewMode;

    InsertAvailabilityActivityController(InsertAvailabilityActivity activity) {
        mActivity = activity;
        mFragmentManager = mActivity.getSupportFragmentManager();
        mViewMode = mActivity.getViewMode();
        // Registers for mode-change callbacks. The matching removal is in onDestroy, which must
        // run so the view mode does not keep referring to a finished controller.
        mViewMode.addListener(this);
    }

    public void onStart() {

    }

    public void onResume() {

    }

    public void onPause() {

    }

    public void onStop() {

    }

    public void onDestroy() {
        mViewMode.removeListener(this);
    }

    /**
     * If the action was handled by the controller, return true. If not, return the default
     * value (usually false).
     */
    public boolean onBackPressed() {
        // Unknown mode and the top-level availability mode are not handled here, so returning
        // false leaves back handling to the activity.
        if (mViewMode.isUnknownMode()) {
            return false;
        } else if (mViewMode.isInsertAvailabilityMode()) {
            return false;
        } else {
            // The fragment is popped before the mode is restored, and the checks below read the
            // mode that was current when back was pressed. Example: the location screen opened
            // from meeting details returns to meeting details mode. Add-attendee opened from the
            // availability screen returns to availability mode.
            popFragmentBackStack();
            if (mViewMode.isInsertLocationMode() && InsertAvailabilityViewMode.isInsertAvailabilityMeetingDetailsMode(mViewMode.getPreviousMode())) {
                mViewMode.enterInsertAvailabilityMeetingDetailsMode();
            } else if (mViewMode.isInsertAvailabilityMeetingDetailsMode()) {
                mViewMode.enterInsertAvailabilityMode();
            } else if ((mViewMode.isInsertAvailabilityAddAttendeeMode() || mViewMode.isInsertAvailabilityChangeMeetingOwnerMode())
                    && InsertAvailabilityViewMode.isInsertAvailabilityMeetingDetailsMode(mViewMode.getPreviousMode())) {
                mViewMode.enterInsertAvailabilityMeetingDetailsMode();
            } else if (mViewMode.isInsertAvailabilityAddAttendeeMode()) {
                if (InsertAvailabilityViewMode.isInsertAvailabilityMode(mViewMode.getPreviousMode())) {
                    mViewMode.enterInsertAvailabilityMode();

                }
            }
            // True is returned even when no branch above matched. In that case the fragment is
            // popped but the mode stays as it was.
            return true;
        }
    }

    @Override
    public void onViewModeChanged(int newMode) {
        // Rebuilds the options menu so its items can follow the new mode.
        mActivity.invalidateOptionsMenu();
        updateToolbarHomeButton(newMode);
    }

    private void updateToolbarHomeButton(int newMode) {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // For Change Meeting Owner, Add Attendee Mode, and Insert Location Mode, the home button should show a close/X.
        if (InsertAvailabilityViewMode.isInsertAvailabilityAddAttendeeMode(newMode)
                || InsertAvailabilityViewMode.isInsertAvailabilityChangeMeetingOwnerMode(newMode)
                || InsertAvailabilityViewMode.isInsertLocationMode(newMode)) {
            // setDisplayOptions(options, mask) changes only the masked flags. Here the title is
            // turned on, the custom view is turned off, and the up indicator becomes the close
            // icon.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_24_white);
        } else {
            // For all other modes, hide the home button
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_TITLE,
                    ActionBar.DISPLAY_SHOW_TITLE | ActionBar.DISPLAY_SHOW_HOME);
            // Passing 0 resets the up indicator to the theme default. The display-options call
            // above keeps the title and clears the show-home flag.
            actionBar.setHomeAsUpIndicator(0);
        }
    }
    /**
     * Enters a new ViewMode, then pops the top fragment off the back stack.
     * @param newViewMode the new ViewMode to enter.
     */
    void exitFragmentModeAndEnterNewMode(int newViewMode) {
        // Unlike onBackPressed, which derives the next mode from the previous one, this method
        // lets the caller name the mode.
        mViewMode.enterMode(newViewMode);
        popFragmentBackStack();
    }

    private void popFragmentBackStack() {
        // The guard avoids requesting a pop on an empty stack. popBackStack is asynchronous, so
        // the fragment is removed when the fragment manager next executes its pending
        // transactions.
        if (mFragmentManager.getBackStackEntryCount() > 0) {
            mFragmentManager.popBackStack();
        }
    }

    private void replaceFragment(Fragment fragment, String tag, boolean animate, int enter, int exit) {
        // Every replacement goes into R.id.main_frame and is added to the back stack. This is what
        // lets onBackPressed and exitFragmentModeAndEnterNewMode return to the previous screen by
        // popping.
        SupportFragmentUtil.replaceFragment(
                mFragmentManager, R.id.main_frame,
                fragment, tag,
                true /* addToStack */,
                animate /* animate */,
                enter /* enterAnim */,
                exit /* exitAnim */);
    }

    void loadInsertLocationFragment() {
        // The mode is entered before the fragment transaction. An existing fragment with this tag
        // is reused, so the tag must match the one passed to replaceFragment.
        mViewMode.enterInsertLocationMode();
        InsertLocationFragment fragment
                = (InsertLocationFragment)mFragmentManager.findFragmentByTag("insert_location_fragment");
        fragment = (fragment == null) ? InsertLocationFragment.newInstance() : fragment;
        replaceFragment(fragment, "insert_location_fragment", true, R.anim.animation_slide_up, R.anim.animation_slide_down);
    }

    void loadAddAttendeeFragment() {
        mViewMode.enterInsertAvailabilityAddAttendeeMode();
        AddAttendeeFragment fragment = (AddAttendeeFragment) mFragmentManager.findFragmentByTag("add_attendee_fragment");
        fragment = (fragment == null) ? AddAttendeeFragment.newInstance() : fragment;
        replaceFragment(fragment, "add_attendee_fragment", true, R.anim.animation_slide_up, R.anim.animation_slide_down);
    }

    void loadChangeMeetingOwnerFragment(String accountOwnerEmail, String accountOwnerName, String meetingOwnerEmail,
                                        String meetingOwnerName, boolean shouldRenderEmailOwnerName, List<String> attendeeEmails) {
        mViewMode.enterInsertAvailabilityChangeMeetingOwnerMode();
        InsertAvailabilityChangeMeetingOwnerFragment fragment
                = (InsertAvailabilityChangeMeetingOwnerFragment) mFragmentManager.findFragmentByTag("change_meeting_owner_fragment");
        // A reused fragment keeps the arguments it was created with. The owner and attendee values
        // passed here only take effect when no fragment with this tag exists. The attendee list is
        // copied into a new ArrayList.
        fragment = (fragment == null) ? InsertAvailabilityChangeMeetingOwnerFragment.newInstance(accountOwnerEmail, accountOwnerName, meetingOwnerEmail, meetingOwnerName, shouldRenderEmailOwnerName, Lists.newArrayList(attendeeEmails)) : fragment;
        replaceFragment(fragment, "change_meeting_owner_fragment", true, R.anim.animation_slide_up, R.anim.animation_slide_down);
    }

    InsertAvailabilityFragment getInsertAvailabilityFragment() {
        // Returns null when no fragment has been added under this tag.
        return (InsertAvailabilityFragment) mFragmentManager.findFragmentByTag("insert_availability_fragment");
    }

    void loadInsertAvailabilityFragment() {
        mViewMode.enterInsertAvailabilityMode();
        InsertAvailabilityFragment fragment = getInsertAvailabilityFragment();
        fragment = (fragment == null) ? InsertAvailabilityFragment.newInstance() : fragment;
        // The two main screens fade in and out, while the location, attendee and owner screens
        // slide up and down.
        replaceFragment(fragment, "insert_availability_fragment", true, R.anim.animation_fade_in, R.anim.animation_fade_out);
    }


    InsertAvailabilityMeetingDetailsStatePagerFragment getMeetingDetailsStatePagerFragment() {
        return (InsertAvailabilityMeetingDetailsStatePagerFragment) mFragmentManager.findFragmentByTag(
                "meeting_details_fragment");
    }


    void loadMeetingDetailsStatePagerFragment() {
        mViewMode.enterInsertAvailabilityMeetingDetailsMode();
        InsertAvailabilityMeetingDetailsStatePagerFragment fragment
                = (InsertAvailabilityMeetingDetailsStatePagerFragment) mFragmentManager.findFragmentByTag("meeting_details_fragment");
        fragment = (fragment == null) ? InsertAvailabilityMeetingDetailsStatePagerFragment.newInstance() : fragment;
        replaceFragment(fragment, "meeting_details_fragment", true, R.anim.animation_fade_in, R.anim.animation_fade_out);
    }
}
