/*
 * Hosts the screen for creating or editing a calendar event inside a single frame, first with an
 * edit fragment and optionally with an email template editor stacked over it. A caller starts it
 * through the static launcher, which packs optional event details into intent extras, and onCreate
 * unpacks them, with defaults for missing keys, into a RequestedEventInfo handed to an
 * activity-scoped EditEventViewModel. The view model then drives navigation by emitting one-shot
 * integer commands that the observer turns into going back, opening the template editor, or
 * showing a success snackbar and going back. Back presses, the toolbar close icon and template
 * save results all pass through onBackPressed, which lets fragments claim the press before default
 * handling.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.android.calendar.AbstractCalendarActivity;
import com.android.calendar.event.model.AttendeeInfo;
import com.android.calendar.event.model.RequestedEventInfo;
import com.android.calendar.event.model.SalesforceRecordInfo;
import com.android.calendar.viewmodel.EditEventViewModel;
import com.android.common.model.Consumable;
import com.android.mail.compose.EmailTemplateEditorFragment;
import com.android.mail.ui.RIQFragmentController;
import com.google.android.material.snackbar.Snackbar;
import com.calvovik.android.R;
import com.calvovik.android.RIQFragmentHost;
import com.calvovik.android.core.OnBackPressedListener;
import com.calvovik.android.crm.RIQToolbarController;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.ui.SupportFragmentUtil;
import com.calvovik.android.utils.SnackbarUtil;
import com.calvovik.dto.client.EmailTemplateDTO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EditEventActivity extends AbstractCalendarActivity implements RIQFragmentHost,
    EmailTemplateEditorFragment.Listener {

  /**
   * Request code passed to startActivityForResult by the follow-up launcher, so the parent
   * activity receives this screen's result under this code.
   */
  private static final int RESULT_CREATE_OR_EDIT_EVENT = 14;

  /**
   * Command values read from the view model's show-which-fragment LiveData; the observer below
   * switches on these three values and ignores any other.
   */
  private static final int SHOW_DEFAULT_FRAGMENT = 0;
  private static final int SHOW_ADD_TEMPLATE_EDITOR_FRAGMENT = 1;
  private static final int RESULT_CREATE_OR_EDIT_SUCCESS = 2;

  private EditEventFragment mEditFragment;
  private RIQToolbarController mToolbarController;

  /**
   * Takes each command through getValueAndConsume; a null consumable or null value does nothing.
   * Returning to the default fragment and finishing after a successful save both go through
   * onBackPressed, so fragments still get to claim the press.
   */
  private final Observer<Consumable<Integer>> mShowWhichFragmentObserver = new Observer<Consumable<Integer>>() {
    @Override
    public void onChanged(@Nullable Consumable<Integer> consumable) {
      if (consumable != null) {
        Integer value = consumable.getValueAndConsume();
        if (value != null) {
          switch (value) {
            case SHOW_DEFAULT_FRAGMENT:
              onBackPressed();
              break;
            case SHOW_ADD_TEMPLATE_EDITOR_FRAGMENT:
              showAddEmailTemplateFragment();
              break;
            case RESULT_CREATE_OR_EDIT_SUCCESS:
              showSnackBarOnFreeTimeSuccess();
              onBackPressed();
              break;
          }
        }
      }
    }
  };

  /**
   * Optional extras are only put when they carry data: the source title when non-empty, the source
   * date when above zero, attendees and record when non-null. onCreate then falls back to null or
   * 0 for each, and because start, end and event id are never put here, a follow-up launch always
   * arrives with begin 0, end 0 and event id -1.
   */
  public static void launchEditEventForFollowUp(Activity parentActivity,
	  long calendarId, String title, String location, ArrayList<AttendeeInfo> attendees,
      SalesforceRecordInfo recordTarget, boolean supressToast, String sourceEVentName,
	  long sourceEventDate) {
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setClass(parentActivity, EditEventActivity.class);
    intent.putExtra("calendar_id", calendarId);
    intent.putExtra("event_title", title);
    intent.putExtra("event_location", location);
    intent.putExtra("suppress_toast", supressToast);
    if (!TextUtils.isEmpty(sourceEVentName)) {
      intent.putExtra("source_event_title", sourceEVentName);
    }
    if (sourceEventDate > 0) {
      intent.putExtra("source_event_start_millis", sourceEventDate);
    }
    if (null != attendees) {
      intent.putParcelableArrayListExtra("event_attendees", attendees);
    }
    if (null != recordTarget) {
      intent.putExtra("event_record", recordTarget);
    }
    parentActivity.startActivityForResult(intent, RESULT_CREATE_OR_EDIT_EVENT);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_edit_event);

    Intent intent = getIntent();

    // Missing extras fall back to 0 for begin and end and to -1 for event and calendar ids; the
    // suppressed-attendee list is read from the "missing_fields" key.
    long begin = intent.getLongExtra("start_millis", 0);
    long end = intent.getLongExtra("end_millis", 0);
    long eventId = intent.getLongExtra("event_id", -1);
    long calendarId = intent.getLongExtra("calendar_id", -1);
    ArrayList<String> suppressedAttendees = intent.getStringArrayListExtra("missing_fields");
    boolean supressToast = intent.getBooleanExtra("suppress_toast", false);

    RequestedEventInfo.NewEventInfo newEventInfo = new RequestedEventInfo.NewEventInfo();
    newEventInfo.mTitle = intent.getStringExtra("event_title");
    newEventInfo.mLocation = intent.getStringExtra("event_location");
    newEventInfo.mAttendees = intent.getParcelableArrayListExtra("event_attendees");
    newEventInfo.mSourceEventTitle = intent.getStringExtra("source_event_title");
    newEventInfo.mSourceEventStartDateMillis = intent.getLongExtra("source_event_start_millis", 0);
    SalesforceRecordInfo recordTarget = intent.getParcelableExtra("event_record");
    // The toolbar becomes the action bar only when the layout provides one; the action bar is then
    // shown with a close icon as its up button and an empty title.
    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
      actionBar.setHomeAsUpIndicator(R.drawable.ic_close_24_white);
      actionBar.setTitle("");
    }
    mToolbarController = new RIQToolbarController(this);
    // The view model is scoped to this activity, and the request info is set again on every
    // onCreate, including after recreation.
    EditEventViewModel editEventViewModel = ViewModelProviders.of(this).get(EditEventViewModel.class);
    editEventViewModel.setRequestedEventInfo(new RequestedEventInfo(
        eventId, calendarId, begin, end, newEventInfo, recordTarget, suppressedAttendees
    ));
    LiveDataUtils.reObserve(editEventViewModel.getShowWhichFragmentLiveData(), EditEventActivity.this, mShowWhichFragmentObserver);
    // A fragment restored by the fragment manager is reused; otherwise the default fragment is
    // replaced into the frame, without a back stack entry and allowing state loss.
    mEditFragment = (EditEventFragment) getSupportFragmentManager()
        .findFragmentByTag("edit_event_fragment");
    if (mEditFragment == null) {
      Fragment defaultFragment = EditEventFragment.newInstance(supressToast);
      mEditFragment = (EditEventFragment)defaultFragment;
      replaceFragment(defaultFragment, "edit_event_fragment", false, true,
          R.anim.animation_fade_in, R.anim.animation_fade_out);
    }
  }

  /**
   * Fragments are asked in the fragment manager's order, and the first OnBackPressedListener that
   * returns true stops the search. Otherwise the default handling pops the template editor, which
   * is added to the back stack, or finishes the activity when only the edit fragment is shown.
   */
  @Override
  public void onBackPressed() {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    for (Fragment fragment : fragments) {
      if (fragment instanceof OnBackPressedListener) {
        boolean handled = ((OnBackPressedListener) fragment).onBackPressed();
        if (handled) {
          return;
        }
      }
    }
    super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // The toolbar controller is always created in onCreate, so it is non-null here and is released
    // before the activity's own teardown.
    mToolbarController.onDestroy();
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    // The close icon set as the up indicator is routed through the same back handling as the
    // hardware back key.
    if (menuItem.getItemId() == android.R.id.home) {
      onBackPressed();
      return true;
    }
    return super.onOptionsItemSelected(menuItem);
  }

  private void replaceFragment(Fragment fragment, String tag, boolean addToBackStack,
      boolean allowStateLoss, int enterAnim, int exitAnim) {
    // Every fragment of this screen goes into the same main_frame container, so each replace swaps
    // out whatever fragment is shown there.
    SupportFragmentUtil.replaceFragment(getSupportFragmentManager(), R.id.main_frame, fragment,
        tag, addToBackStack, allowStateLoss, enterAnim, exitAnim);
  }

  // Implement RIQFragmentHost
  @Override
  public RIQFragmentController getFragmentController() {
    // This host provides no fragment controller; callers of this method receive null.
    return null;
  }

  @Override
  public Map<String, EmailTemplateDTO> getShortcutToTemplateMap() {
    return Collections.emptyMap();
  }

  // Implement EmailTemplateEditorFragment Listener
  @Override
  public void onSaveEmailTemplateSuccess() {
    // Both a successful and a failed template save leave the editor through back handling,
    // returning to the edit fragment below it on the back stack.
    onBackPressed();
  }

  @Override
  public void onSaveEmailTemplateFailed() {
    onBackPressed();
  }

  @Override
  public void onDeleteEmailTemplateFinished(boolean b) {
    // no-op
  }

  @Override
  public void onDiscardEmailTemplateChanges() {
    // no-op
  }

  private void showAddEmailTemplateFragment() {
    // The editor is created with all-null arguments and added to the back stack, so a back press
    // pops it and restores the edit fragment.
    Fragment addFragment = EmailTemplateEditorFragment.newInstance(null, null, null);
    replaceFragment(addFragment, "email_template_editor_fragment", true, true,
        R.anim.animation_fade_in, R.anim.animation_fade_out);
  }

  @Override
  public RIQToolbarController getToolbarController() {
    return mToolbarController;
  }

  private void showSnackBarOnFreeTimeSuccess() {
    Activity activity = EditEventActivity.this;
    // The snackbar is anchored on main_frame, found from the decor view, and shown briefly in the
    // primary colour.
    SnackbarUtil.makeAndShowSimpleSnackbar(activity,
        getWindow().getDecorView().findViewById(R.id.main_frame),
        getString(R.string.calendar_find_free_time_changed_time), R.color.color_primary,
        Snackbar.LENGTH_SHORT);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // mEditFragment is assigned in onCreate, either restored by tag or newly created, so it is set
    // when this runs; every request code, handled or not, is still passed to super.
    if(requestCode == 1 && resultCode == Activity.RESULT_OK) {
      // Re-authentication succeeded; let the edit fragment retry its pending action
      mEditFragment.onReauthenticateSuccess();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
}
