/*
 * Runs the compose screen's smart-tools page, where three rows switch email tracking, send-later
 * and remind-me, and the last two each open a date-time picker. newInstance packs the starting
 * state into arguments, and onCreateView wires the rows and pickers before applying that state
 * through setTrackingRequested, setRemindMeTime and setSendLaterTime. Row clicks (onClick), switch
 * flips (onCheckedChanged) and picker changes (onDateTimeChanged) all redraw a row's subtitle
 * through updateStatus and report the result to the host activity's Listener. Opening one picker
 * hides the other, and every remind-me path first checks canScheduleRemindMe.
 */
package com.android.mail.compose;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.mail.ui.EmailDateTimePickerLayout;
import com.android.mail.ui.SuggestedDateTimePickerLayout;
import com.android.mail.ui.SuggestedDateTimePickerLayoutEmail;
import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.salesforce.SalesforceMetadata;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.RIQCheckedTextView;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.android.ui.UIUtil;
import com.calvovik.dto.client.utils.DateTimeUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ComposeSmartToolsFragment extends Fragment
        implements EmailDateTimePickerLayout.OnDateTimeChangedListener,
                   RIQCheckedTextView.OnSwitchCheckedChangeListener,
                   View.OnClickListener {

    /**
     * Row selectors for updateStatus, which picks the send-later or remind-me row to redraw from
     * them.
     */
    private final static int POSITION_SEND_LATER = 0;
    private final static int POSITION_REMIND_ME = 1;

    private Typeface mTypefaceLight;
    private Typeface mTypefaceRegular;
    private CustomTypefaceSpan mTypefaceSpan;
    private RIQCheckedTextView mEmailTracking;
    private RIQCheckedTextView mSendLater;
    private RIQCheckedTextView mRemindMe;
    private EmailDateTimePickerLayout mSendLaterDateTimePicker;
    private EmailDateTimePickerLayout mRemindMeDateTimePicker;
    /**
     * Once true, onCheckedChanged no longer resets the picker's starting date to one day ahead;
     * setSendLaterTime sets it when the arguments carry a time.
     */
    private boolean mSendLaterModified = false;
    private boolean mRemindMeModified = false;
    /**
     * The chosen times; each stays null until its picker reports a value or the matching
     * update-and-show method fills in the current time.
     */
    private Calendar mSendLaterCalendar;
    private Calendar mRemindMeCalendar;
    private Listener mListener;

    /**
     * Only the instant in epoch millis is stored for each time, and only when it is non-null. A
     * missing key reads back as 0 from getLong, which the setters ignore, so a null time leaves
     * that row off.
     */
    public static ComposeSmartToolsFragment newInstance(
            Calendar remindMeTime,
            Calendar sendLaterTime,
            boolean isEmailTrackingOn) {
        Bundle args = new Bundle();
        args.putBoolean("is_email_tracking_state_on", isEmailTrackingOn);
        if (remindMeTime != null) {
            args.putLong("remind_me_millis", remindMeTime.getTimeInMillis());
        }
        if (sendLaterTime != null) {
            args.putLong("send_later_millis", sendLaterTime.getTimeInMillis());
        }
        ComposeSmartToolsFragment fragment = new ComposeSmartToolsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host context must implement Listener, or attaching throws. A listener that is already
     * set is kept.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mListener == null) {
            if (context instanceof Listener) {
                mListener = (Listener)context;
            } else {
                throw new RuntimeException("Unable to set listener, activity should implement the interface");
            }
        }
    }

    /**
     * Views and pickers are wired first because the argument setters below write to them. Each
     * picker gets a suggested-date layout and a latest selectable date 59 days from now.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        TrackingClient.logPageView("SmartTools");
        View view = inflater.inflate(R.layout.smart_send_view, container, false);
        TypefaceUtil typefaceUtil = TypefaceUtil.getInstance(getContext());
        mTypefaceLight = typefaceUtil.getTypeface(getString(R.string.font_primary_light));
        mTypefaceRegular = typefaceUtil.getTypeface(getString(R.string.font_primary_regular));
        mTypefaceSpan = new CustomTypefaceSpan(mTypefaceRegular);

        mEmailTracking = (RIQCheckedTextView) view.findViewById(R.id.smart_send_email_tracking);
        mEmailTracking.setOnClickListener(this);
        mSendLater = (RIQCheckedTextView) view.findViewById(R.id.smart_send_send_later);
        mSendLater.setOnClickListener(this);
        // Row taps and switch flips are handled apart: taps reach onClick, switch changes reach
        // onCheckedChanged.
        mSendLater.setClickViewToToggleSwitchEnabled(false);
        mSendLater.setOnSwitchCheckedChangeListener(this);
        int bgColor = ContextCompat.getColor(getContext(), R.color.neutral_4);
        int dividerColor = ContextCompat.getColor(getContext(), R.color.neutral_0);
        mSendLaterDateTimePicker = (EmailDateTimePickerLayout) view.findViewById(R.id.smart_send_send_later_date_time_picker);
        mSendLaterDateTimePicker.initialize("SmartTools", getChildFragmentManager(), false);
        mSendLaterDateTimePicker.setListener(this);
        mSendLaterDateTimePicker.setGestureDetectorEnabled(true);
        mSendLaterDateTimePicker.setDismissOnBackgroundTouchEnabled(true);
        mSendLaterDateTimePicker.setBackgroundColor(bgColor);
        mSendLaterDateTimePicker.addBottomDivider(dividerColor);
        mSendLaterDateTimePicker.setSuggestedDateLayout(getDefaultSuggestedDateTimePickerLayout(getContext()));
        mSendLaterDateTimePicker.setNumberOfDaysFromNowForMaxDate(59);

        mRemindMe = (RIQCheckedTextView) view.findViewById(R.id.smart_send_remind_me);
        mRemindMe.setOnClickListener(this);
        mRemindMe.setClickViewToToggleSwitchEnabled(false);
        mRemindMe.setOnSwitchCheckedChangeListener(this);
        mRemindMeDateTimePicker = (EmailDateTimePickerLayout) view.findViewById(R.id.smart_send_remind_me_date_time_picker);
        mRemindMeDateTimePicker.initialize("SmartTools", getChildFragmentManager(), false);
        mRemindMeDateTimePicker.setListener(this);
        mRemindMeDateTimePicker.setGestureDetectorEnabled(true);
        mRemindMeDateTimePicker.setDismissOnBackgroundTouchEnabled(true);
        // Only the remind-me picker hides its time-zone picker, matching updateStatus, which shows
        // a zone name only in the send-later subtitle.
        mRemindMeDateTimePicker.setTimeZonePickerVisibility(View.GONE);
        mRemindMeDateTimePicker.setBackgroundColor(bgColor);
        mRemindMeDateTimePicker.addBottomDivider(dividerColor);
        mRemindMeDateTimePicker.setSuggestedDateLayout(getDefaultSuggestedDateTimePickerLayout(getContext()));
        mRemindMeDateTimePicker.setNumberOfDaysFromNowForMaxDate(59);
        // Each new view starts with no remind-me time until the arguments or the picker supply
        // one.
        mRemindMeCalendar = null;

        Bundle args = getArguments();
        if (args != null) {
            // -1: tracking unavailable, 0: tracking off, 1: tracking on
            int emailTrackingRequested = RIQDefaultSharedPreferences.getInstance(getContext()).isSalesforceOrganization()
                    && !SalesforceMetadata.isEmailTrackingEnabled(getContext()) ? -1 :
                    (args.getBoolean("is_email_tracking_state_on")
                            ? 1
                            : 0);
            // For a Salesforce organization without email tracking enabled, the status is -1
            // whatever the argument says, which disables the tracking row.
            setTrackingRequested(emailTrackingRequested);
            // A missing key yields 0, and the setters do nothing for values of 0 or less.
            setRemindMeTime(args.getLong("remind_me_millis"));
            setSendLaterTime(args.getLong("send_later_millis"));
        }

        // Both pickers start hidden once the arguments have been applied.
        mSendLaterDateTimePicker.hideView(false);
        mRemindMeDateTimePicker.hideView(false);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called at all.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This screen shows no menu items
        menu.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Update the action bar to the smart tools title
        getActivity().setTitle(R.string.compose_email_smart_tools_title);
    }

    /**
     * Builds the suggestion list for a picker with an offset of 86,400,000 ms, that is one day.
     */
    private SuggestedDateTimePickerLayout getDefaultSuggestedDateTimePickerLayout(Context context) {
        SuggestedDateTimePickerLayout suggestedDateLayout = new SuggestedDateTimePickerLayoutEmail(context);
        suggestedDateLayout.setOffsetTimeInMillis(86400000);
        return suggestedDateLayout;
    }

    /**
     * A tap on an off row turns it on and opens its picker; a tap on an on row whose picker is
     * showing only hides the picker. A tap never turns a row off; only the switch does. The log
     * label gets an enabled or disabled suffix from the final state, and an unknown id logs
     * btn_unknown_disabled.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        String trackLabel = "btn_unknown";
        boolean isOn = false;
        switch (id) {
            case R.id.smart_send_email_tracking:
                // The tracking row reads its current checked state, redraws its subtitle to match,
                // hides both pickers and reports the state.
                isOn = mEmailTracking.isChecked();
                updateEmailTrackingView(isOn);
                mSendLaterDateTimePicker.hideView(true);
                mRemindMeDateTimePicker.hideView(true);
                if (mListener != null) {
                    mListener.onEmailTracking(isOn);
                }
                trackLabel = "btn_smart_send_email_tracking";
                break;
            case R.id.smart_send_remind_me:
                trackLabel = "btn_smart_send_remind_me";
                // When scheduling is not allowed, the error dialog is shown, the listener is not
                // called and the click is logged as disabled.
                if (!canScheduleRemindMe()) {
                    showRemindMeSalesforcePermissionsError();
                    break;
                }
                isOn = mRemindMe.isChecked();
                if (isOn && mRemindMeDateTimePicker.isVisible()) {
                    mRemindMeDateTimePicker.hideView(true);
                } else {
                    if (!isOn) {
                        // changes on/off switch too
                        mRemindMe.setChecked(true);
                        isOn = true;
                    }
                    updateRemindMeStatusAndShowView();
                }
                mSendLaterDateTimePicker.hideView(true);

                if (mListener != null) {
                    mListener.onRemindMe(isOn, mRemindMeCalendar);
                }
                break;
            case R.id.smart_send_send_later:
                isOn = mSendLater.isChecked();
                if (isOn && mSendLaterDateTimePicker.isVisible()) {
                    mSendLaterDateTimePicker.hideView(true);
                } else {
                    if (!isOn) {
                        // changes on/off switch too
                        mSendLater.setChecked(true);
                        isOn = true;
                    }
                    updateSendLaterStatusAndShowView();
                }
                mRemindMeDateTimePicker.hideView(true); // make sure the other date time picker is hidden

                if (mListener != null) {
                    mListener.onSendLater(isOn, mSendLaterCalendar);
                }
                trackLabel = "btn_smart_send_send_later";
                break;
        }
        TrackingClient.logClick(trackLabel + (isOn ? "_enabled" : "_disabled"), "SmartTools");
    }

    /**
     * Handles the switch itself. The first flip of each row, unless a time came in through the
     * arguments, sets the picker's starting date one day after now. On shows the status and
     * picker; off clears the subtitle and hides the picker. The stored calendar is passed even
     * when off, so listeners must go by isOn.
     */
    @Override
    public void onCheckedChanged(View group, boolean isOn) {
        int id = group.getId();
        String trackLabel = "btn_unknown";
        switch (id) {
            case R.id.smart_send_send_later:
                mSendLater.setChecked(isOn);
                if (!mSendLaterModified) {
                    mSendLaterDateTimePicker.setInitialDate(DateTimeUtil.addDays(System.currentTimeMillis(), 1));
                    mSendLaterModified = true;
                }
                if (isOn) {
                    updateSendLaterStatusAndShowView();
                } else {
                    updateStatus(POSITION_SEND_LATER, null);
                    mSendLaterDateTimePicker.hideView(true);
                }
                mRemindMeDateTimePicker.hideView(true);
                if (mListener != null) {
                    mListener.onSendLater(isOn, mSendLaterCalendar);
                }
                trackLabel = "btn_smart_send_send_later";
                break;
            case R.id.smart_send_remind_me:
                trackLabel = "btn_smart_send_remind_me";
                // A denied remind-me flip is turned back off, but the click log still uses the
                // requested state.
                if (!canScheduleRemindMe()) {
                    showRemindMeSalesforcePermissionsError();
                    mRemindMe.setChecked(false);
                    break;
                }
                mRemindMe.setChecked(isOn);
                if (!mRemindMeModified) {
                    mRemindMeDateTimePicker.setInitialDate(DateTimeUtil.addDays(System.currentTimeMillis(), 1));
                    mRemindMeModified = true;
                }
                if (isOn) {
                    updateRemindMeStatusAndShowView();
                } else {
                    updateStatus(POSITION_REMIND_ME, null);
                    mRemindMeDateTimePicker.hideView(true);
                }
                mSendLaterDateTimePicker.hideView(true);

                if (mListener != null) {
                    mListener.onRemindMe(isOn, mRemindMeCalendar);
                }
                break;
        }
        TrackingClient.logClick(trackLabel + (isOn ? "_enabled" : "_disabled"), "SmartTools");
    }

    /**
     * Remind me is allowed for CalvoVik organizations. Otherwise the Salesforce metadata must
     * permit creation for type 5.
     */
    private boolean canScheduleRemindMe() {
        return RIQDefaultSharedPreferences.getInstance(getContext()).isCalvoVikOrganization()
                || SalesforceMetadata.canCreate(getContext(), 5);
    }

    /**
     * The positive button has no listener of its own, so it only closes the dialog.
     */
    private void showRemindMeSalesforcePermissionsError() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.sfdc_permission_no_remind_me);
        builder.setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * A picker change always counts as turning its row on: the calendar is stored, the subtitle is
     * redrawn, which checks the row, and the listener gets true. A denied remind-me change is
     * dropped before anything is stored.
     */
    @Override
    public void onDateTimeChanged(View v, Calendar cal) {
        int id = v.getId();
        switch (id) {
            case R.id.smart_send_send_later_date_time_picker:
                mSendLaterCalendar = cal;
                updateStatus(POSITION_SEND_LATER, cal);
                mListener.onSendLater(true, cal);
                break;

            case R.id.smart_send_remind_me_date_time_picker:
                if (!canScheduleRemindMe()) {
                    showRemindMeSalesforcePermissionsError();
                    return;
                }
                mRemindMeCalendar = cal;
                updateStatus(POSITION_REMIND_ME, cal);
                mListener.onRemindMe(true, cal);
                break;
        }
    }

    /**
     * Regular typeface when on and light when off, the same scheme updateStatus uses for
     * send-later.
     */
    private void updateEmailTrackingView(boolean isOn) {
        mEmailTracking.setSubtitleText(isOn
                ? R.string.compose_email_smart_send_email_tracking_status_on
                : R.string.compose_email_smart_send_email_tracking_status_off);
        mEmailTracking.setSubtitleTypeface(isOn ? mTypefaceRegular : mTypefaceLight, Typeface.NORMAL);
        mEmailTracking.setChecked(isOn);
    }

    /**
     * With no chosen time yet, a new GregorianCalendar holds the current time in the default zone,
     * so the subtitle shows a time before the picker reports one.
     */
    private void updateSendLaterStatusAndShowView() {
        if (mSendLaterCalendar == null) {
            mSendLaterCalendar = new GregorianCalendar();
        }

        updateStatus(POSITION_SEND_LATER, mSendLaterCalendar);
        mSendLaterDateTimePicker.showView(true);
    }

    private void updateRemindMeStatusAndShowView() {
        if (mRemindMeCalendar == null) {
            mRemindMeCalendar = new GregorianCalendar();
        }

        updateStatus(POSITION_REMIND_ME, mRemindMeCalendar);
        mRemindMeDateTimePicker.showView(true);
    }

    /**
     * Date and time are formatted in the calendar's own zone, not the device zone. The short zone
     * name depends on the instant: a zone that observes daylight time shows its daylight name for
     * a summer instant and its standard name otherwise. A non-null calendar checks the row and a
     * null one unchecks it.
     */
    private void updateStatus(int position, Calendar cal) {
        if (cal != null) {
            String localizedDate = UIUtil.getTimezoneDate(
                    getContext(), cal.getTimeInMillis(), cal.getTimeZone().getID());
            String localizedTime = UIUtil.getTimezoneTime(
                    getContext(), cal.getTimeInMillis(), cal.getTimeZone().getID());
            TimeZone timeZone = cal.getTimeZone();
            String timezoneDisplayName = timeZone.getDisplayName(timeZone.inDaylightTime(cal.getTime()), TimeZone.SHORT);
            switch (position) {
                case POSITION_SEND_LATER:
                    mSendLater.setSubtitleText(getContext().getString(
                            R.string.compose_email_smart_send_send_later_status_on,
                            localizedDate,
                            localizedTime,
                            timezoneDisplayName));
                    mSendLater.setSubtitleTypeface(mTypefaceRegular, Typeface.NORMAL);
                    mSendLater.setChecked(true);
                    break;

                case POSITION_REMIND_ME:
                    // Remind-me shows a plain prefix followed by the date and time drawn in the
                    // primary color and the regular typeface; unlike send-later, it has no zone
                    // name.
                    SpannableStringBuilder ssb = new SpannableStringBuilder();
                    String prefix = getString(R.string.compose_email_smart_send_remind_me_status_on_prefix);
                    ssb.append(prefix);
                    String suffix = getString(R.string.compose_email_smart_send_remind_me_status_on_suffix, localizedDate, localizedTime);
                    SpannableString suffixSS = new SpannableString(suffix);
                    suffixSS.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.color_primary)),
                            0, suffixSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    suffixSS.setSpan(mTypefaceSpan, 0, suffixSS.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ssb.append(suffixSS);
                    mRemindMe.setSubtitleText(ssb);
                    mRemindMe.setChecked(true);
                    break;
            }
        } else {
            switch (position) {
                case POSITION_SEND_LATER:
                    mSendLater.setSubtitleText(R.string.compose_email_smart_send_send_later_status_off);
                    mSendLater.setSubtitleTypeface(mTypefaceLight, Typeface.NORMAL);
                    mSendLater.setChecked(false);
                    break;

                case POSITION_REMIND_ME:
                    // The off branch for remind-me changes no typeface, so the subtitle keeps
                    // whatever typeface the row already has.
                    mRemindMe.setSubtitleText(R.string.compose_email_smart_send_remind_me_status_off);
                    mRemindMe.setChecked(false);
                    break;
            }
        }
    }

    /**
     * Values of 0 or less are ignored. Otherwise the row is checked, the first switch flip is kept
     * from resetting the date, and the picker gets the time as if the user had picked that
     * suggestion.
     */
    void setRemindMeTime(long millis) {
        if (millis > 0) {
            mRemindMeModified = true;
            mRemindMe.setChecked(true);
            mRemindMeDateTimePicker.onSuggestedDateTimeItemSelected(millis);
        }
    }

    void setSendLaterTime(long millis) {
        if (millis > 0) {
            mSendLaterModified = true;
            mSendLater.setChecked(true);
            mSendLaterDateTimePicker.onSuggestedDateTimeItemSelected(millis);
        }
    }

    /**
     * 1 checks the row; -1 makes the row unusable and tells the listener tracking is off; any
     * other value unchecks it.
     */
    void setTrackingRequested(int status) {
        switch (status) {
            case 1:
                mEmailTracking.setChecked(true);
                break;

            case -1:
                mEmailTracking.setOnClickListener(null);
                mEmailTracking.setEnabled(false);
                mEmailTracking.setSubtitleText(R.string.compose_email_smart_send_email_tracking_status_disabled);
                mEmailTracking.setSubtitleTypeface(mTypefaceLight, Typeface.NORMAL);
                if (mListener != null) {
                    mListener.onEmailTracking(false);
                }
                break;

            default:
                mEmailTracking.setChecked(false);
                break;
        }
    }

    /**
     * Callbacks to the host activity; dateTime may be null when isOn is false.
     */
    interface Listener {
        void onRemindMe(boolean isOn, Calendar dateTime);
        void onSendLater(boolean isOn, Calendar dateTime);
        void onEmailTracking(boolean isOn);
    }
}
