/*
 * Shows a dialog that summarises a calendar invite carried in a message and lets a viewer who is
 * not the organizer answer it with three buttons. The invite arrives as a packed-string argument.
 * onCreateDialog parses it into title, description and time text, decides whether the viewer is
 * the organizer and whether the event has ended, and then asks a CalendarInviteViewModel for the
 * server event and for schedule conflicts. Two LiveData observers apply those results: the event
 * observer may mark the invite cancelled, missing, outdated or ended and disable responding, and
 * the conflicts observer fills in conflict text unless one of those flags is set. Shared boolean
 * fields carry these states between the observers, so the order in which results arrive decides
 * which text stays. Button clicks and taps on the title are passed to the host through the
 * listener interface.
 */
package com.android.mail.browse;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.calendar.EventRecurrenceFormatter;
import com.android.calendarcommon2.EventRecurrence;
import com.android.emailcommon.dto.EventConflictDTO;
import com.android.emailcommon.mail.PackedString;
import com.android.emailcommon.provider.Account;
import com.android.mail.ui.CalendarEvent;
import com.android.mail.ui.CalendarInviteUtil;
import com.android.mail.ui.CalendarInviteViewModel;
import com.calvovik.android.R;
import com.calvovik.android.data.LiveDataUtils;
import com.calvovik.android.data.model.ConsumableResource;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.RIQTextView;
import com.calvovik.android.ui.TypefaceUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;

public class RSVPDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    /**
     * Built in onCreateDialog and kept so the observers and helpers can reach its three buttons
     * after creation.
     */
    private AlertDialog mDialog;

    /**
     * Shows the status or conflict text, and is replaced by whichever observer or helper writes
     * last.
     */
    private RIQTextView mInviteConflictInfo;
    private RIQTextView mInviteDate;
    private ProgressBar mProgressBar;
    private ImageView mInviteConflictErrorIcon;


    private Typeface mFontPrimaryBold;
    private listener mListener;
    private Uri mMsgUri;
    private long mFolderId;
    private long mMessageId;
    private String mMeetingInfo;
    private Context mContext;
    private boolean mIsRecurringInvite = false;
    private boolean mIsAllDayInvite = false;
    /**
     * Starts true so the show listener hides the buttons while loading. The conflicts observer
     * sets it from the result status.
     */
    private boolean mHasInternetConnection = true;
    /**
     * True when either email address is empty or both match; then no response buttons are added to
     * the dialog.
     */
    private boolean mOrganizer = false;
    private boolean mEventNotFound = false;
    private boolean mEventCancelled = false;
    private boolean mEventOutdated = false;
    private boolean mEventPassed = false;
    /**
     * Once true, updateConflictsInfoViewModel no longer re-enables the buttons, so a later
     * conflicts result cannot undo a disable.
     */
    private boolean mActionDisabled = false;

    /**
     * This is the start date of the invite that needs to be checked against the serverDTO dates for change
     */
    private Date mStartDate = null;
    /**
     * Parsed from DTEND. It stays null when DTEND is absent or DTSTART is empty, and then neither
     * the outdated check nor the ended check runs.
     */
    private Date mEndDate = null;
    private PackedString mInviteInfo;

    /**
     * Built once in init and appended into several texts. The view-calendar label carries a
     * clickable span that opens the calendar.
     */
    private SpannableString sViewCalendarString;
    private SpannableString sNoConflictString;
    private SpannableString sNoInternetErrorString;
    /**
     * mHasInternetConnection is set for any unconsumed resource, before the status check. Other
     * statuses leave the resource unconsumed, so only a status of 1 or 2 updates the text and
     * buttons.
     */
    private Observer<ConsumableResource<LongSparseArray<List<EventConflictDTO>>>> mConflictsObserver = resource -> {
        if (resource != null && !resource.isConsumed()) {
            // status 2 means the connection failed, status 1 means success
            mHasInternetConnection = resource.mStatus != 2;

            final int status = resource.mStatus;
            if (status == 1 || status == 2) {
                updateConflictsInfoViewModel(resource.getValueAndConsume());
            }
        }
    };

    /**
     * Only for a non-recurring invite with both dates parsed. Date.equals compares to the
     * millisecond, so a server start or end that differs by any amount marks the invite outdated.
     * The flag later keeps the conflicts text from overwriting the updated-invite message.
     */
    private void outdatedEventCheck(CalendarEvent eventDTO) {
        if (!mIsRecurringInvite && mStartDate != null && mEndDate != null) {
            if (!mStartDate.equals(eventDTO.mStartDate) || !mEndDate.equals(eventDTO.mEndDate)) {
                mEventOutdated = true;
                disableDialogResponseActions();
                mInviteConflictInfo.setText(getString(R.string.updated_event_invite));
            }
        }
    }

    /**
     * Any status other than 1 disables responding. Either way, the loading indicator is replaced
     * by the info text and, unless the viewer is the organizer, the buttons are revealed, which
     * undoes the hiding done in the show listener.
     */
    private Observer<ConsumableResource<CalendarEvent>> mEventInfoObserver = resource -> {
        if (resource != null && !resource.isConsumed()) {

            if (resource.mStatus == 1) {
                CalendarEvent eventDTO = resource.getValueAndConsume();
                if (eventDTO != null) {
                    updateDialogEventInfo(eventDTO);
                }
            } else {
                disableDialogResponseActions();
            }
            mProgressBar.setVisibility(View.GONE);
            mInviteConflictInfo.setVisibility(View.VISIBLE);
            if (!mOrganizer) {
                mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
                mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Sets the info text to the message with optional bold and colour spans over its whole length.
     * color is a resource id, and null skips colouring. When addCalendarString is true, " - " and
     * the clickable view-calendar label are appended.
     */
    private void updateConflictString(String message, Integer color, boolean addCalendarString, boolean bold) {
        SpannableStringBuilder eventDescrBuilder = new SpannableStringBuilder();
        SpannableString ss = new SpannableString(message);

        if (bold) {
            ss.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if (color != null) {
            ss.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, color)), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        eventDescrBuilder.append(ss);

        if (addCalendarString) {
            eventDescrBuilder.append(" - ");
            eventDescrBuilder.append(sViewCalendarString);
        }

        mInviteConflictInfo.setText(eventDescrBuilder);
    }

    /**
     * A null status changes nothing. The cancelled and not-found checks come before the organizer
     * check, so organizers see them too. For other statuses, only non-organizers get the response
     * highlight and the outdated and ended checks.
     */
    private void updateDialogEventInfo(CalendarEvent eventDTO) {
        if (eventDTO.mStatus != null) {
            if (TextUtils.equals(eventDTO.mStatus, "canceled")) {
                mEventCancelled = true;
                disableDialogResponseActions();
                mInviteConflictInfo.setText(getString(R.string.canceled_event_invite));
            } else if (TextUtils.equals(eventDTO.mStatus, "not found")) {
                mEventNotFound = true;
                disableDialogResponseActions();
                updateConflictString(getString(R.string.server_event_unavailable), R.color.red, false, true);
            } else if (!mOrganizer) {
                final int resp = eventDTO.mResponse;
                // -1 means no stored response, so no button is highlighted.
                if (resp != -1) {
                    updateResponseStatus(resp);
                }

                if (eventDTO.mTimeBound) {
                    outdatedEventCheck(eventDTO);
                }

                // Runs after the outdated check so the updated-invite text wins over the ended
                // text. A recurring invite is never treated as ended here.
                if (!mEventOutdated && mEventPassed && !mIsRecurringInvite) {
                    updateConflictString(getString(R.string.ended_event_invite), null, true, false);
                    disableDialogResponseActions();
                }
            }
        }
    }

    /**
     * Highlights the button whose click would send this response, using the same mapping as
     * onClick: 0 negative, 1 neutral, 2 positive. Any other value highlights nothing.
     */
    private void updateResponseStatus(int resp) {
        Button button = null;
        switch (resp) {
            case 0:
                button = mDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                break;
            case 1:
                button = mDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                break;
            case 2:
                button = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                break;
        }
        if (button != null) {
            button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.color_primary));
            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        }
    }

    /**
     * Sets mActionDisabled before greying the buttons, so a conflicts result that arrives later
     * leaves them disabled.
     */
    private void disableDialogResponseActions() {
        mActionDisabled = true;
        mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));
        mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));
    }

    /**
     * Called only for conflicts status 1 or 2, after mHasInternetConnection is updated. Buttons
     * are enabled to match connectivity unless the viewer is the organizer or responding was
     * already disabled.
     */
    private void updateConflictsInfoViewModel(LongSparseArray<List<EventConflictDTO>> conflictsInfo) {
        if (!mOrganizer && !mActionDisabled) {
            mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(mHasInternetConnection);
            mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(mHasInternetConnection);
            mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mHasInternetConnection);
        }

        // With no connection, the error text replaces whatever the event observer wrote, including
        // cancelled or outdated messages.
        if (!mHasInternetConnection) {
            if (!mOrganizer) {
                mDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));
                mDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));
                mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mContext, R.color.grey_0));
            }
            mInviteConflictErrorIcon.setVisibility(View.VISIBLE);
            mInviteConflictInfo.setText(sNoInternetErrorString);
        } else {
            mInviteConflictErrorIcon.setVisibility(View.GONE);
            // When the event is missing, cancelled or outdated, the text from
            // updateDialogEventInfo is left in place.
            if (!mEventNotFound && !mEventCancelled && !mEventOutdated) {
                // Conflicts are shown only for a timed, single, not-yet-ended event.
                if (!mIsAllDayInvite && !mIsRecurringInvite && !mEventPassed) {

                    SpannableStringBuilder eventDescrBuilder = new SpannableStringBuilder();

                    // Conflicts are keyed by message id. A missing key shows only the calendar
                    // label. An empty list shows the no-conflict text, a space and the label.
                    if (conflictsInfo.containsKey(mMessageId)) {
                        List<EventConflictDTO> concList = conflictsInfo.get(mMessageId);
                        if (concList.size() == 0) {
                            eventDescrBuilder.append(sNoConflictString);
                            eventDescrBuilder.append(" ");
                            eventDescrBuilder.append(sViewCalendarString);
                        } else if (concList.size() == 1) {

                            SpannableString string = new SpannableString(mContext.getResources().getQuantityString(R.plurals.msg_invite_conflict_status, concList.size(), concList.size()));
                            string.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.marigold_1)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            eventDescrBuilder.append(string);
                            eventDescrBuilder.append(" ");

                            if (!TextUtils.isEmpty(concList.get(0).mEventTitle)) {
                                eventDescrBuilder.append(concList.get(0).mEventTitle);
                                eventDescrBuilder.append(" - ");
                            }
                            eventDescrBuilder.append(sViewCalendarString);
                        } else {

                            SpannableString string = new SpannableString(mContext.getResources().getQuantityString(R.plurals.msg_invite_conflict_status, concList.size(), concList.size()));
                            string.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            string.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.marigold_1)), 0, string.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                            eventDescrBuilder.append(string);
                            eventDescrBuilder.append(" ");
                            eventDescrBuilder.append(sViewCalendarString);
                        }
                    } else {
                        eventDescrBuilder.append(sViewCalendarString);
                    }

                    mInviteConflictInfo.setText(eventDescrBuilder);
                } else if (!mEventPassed || mIsRecurringInvite || mOrganizer) {
                    mInviteConflictInfo.setText(sViewCalendarString);
                }
            }
        }
    }

    private static final String TAG = "quickRsvpInbox";

    /**
     * Fragments are recreated through a public no-argument constructor, so arguments travel only
     * in the bundle set by newInstance.
     */
    public RSVPDialogFragment() {

    }

    /**
     * The bundle keys must match the ones read back in onCreateDialog.
     */
    public static RSVPDialogFragment newInstance(long messageId, String meetingInfo, Uri msgUri, long folderId) {
        RSVPDialogFragment fragment = new RSVPDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("messageId", messageId);
        bundle.putString("meetingInfo", meetingInfo);
        bundle.putParcelable("msgUri", msgUri);
        bundle.putLong("folderId", folderId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The host activity implements this. onRsvpResponse gets 0, 1 or 2 from onClick, along with
     * the message URI that has the folder id appended. launchEventInfoActivity gets a selection
     * and its arguments built in openEventInfoActivity.
     */
    public interface listener {
        void onRsvpResponse(int response, Uri uri, int viaApp);

        void launchEventInfoActivity(String query, String[] selectionArgs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Stays -1 only if the dialog reports a button other than the three shown.
        int response = -1;
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                response = 1;
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                response = 0;
                break;
            case DialogInterface.BUTTON_POSITIVE:
                response = 2;
                break;
        }

        // The last argument is always 1 from this dialog. The dialog is dismissed after the host
        // has been told.
        mListener.onRsvpResponse(response, mMsgUri, 1);

        dialog.dismiss();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener comes only from the host context. If the host does not implement it, only
        // an error is logged.
        if (context instanceof listener) {
            mListener = (listener) context;
        } else {
            Log.e("DIALOGFRAG", "listener not created");
        }
    }

    /**
     * Reads mContext, so it must run after onCreate assigns it. The label's ClickableSpan removes
     * the underline and calls launchCalendar. It responds to taps only because the info view gets
     * LinkMovementMethod in onCreateDialog.
     */
    private void init() {
        mFontPrimaryBold = TypefaceUtil.getInstance(getContext()).getTypeface(getContext().getString(R.string.font_primary_bold));

        sViewCalendarString = new SpannableString(mContext.getString(R.string.msg_invite_view_calendar_label));
        sViewCalendarString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.color_primary)), 0, sViewCalendarString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sViewCalendarString.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, sViewCalendarString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ClickableSpan calendarClickSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                launchCalendar();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false);
            }
        };
        sViewCalendarString.setSpan(calendarClickSpan, 0, sViewCalendarString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sNoConflictString = new SpannableString(mContext.getString(R.string.msg_invite_conflict_status_no_conflict));
        sNoConflictString.setSpan(new CustomTypefaceSpan(mFontPrimaryBold), 0, sNoConflictString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sNoConflictString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.biscay)), 0, sNoConflictString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        sNoInternetErrorString = new SpannableString(mContext.getString(R.string.msg_no_internet_connection));
        sNoInternetErrorString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.coral_minus1)), 0, sNoInternetErrorString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Assigned before init, which reads it for strings and colours.
        mContext = getContext();

        init();
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CalendarInviteViewModel viewModel = ViewModelProviders.of(this).get(CalendarInviteViewModel.class);
        // Both observers write to mDialog and to views assigned further down this method.
        LiveDataUtils.reObserve(viewModel.getConflicts(), this, mConflictsObserver);
        LiveDataUtils.reObserve(viewModel.getEvent(), this, mEventInfoObserver);

        if (getActivity() == null) {
            Log.e("DIALOGFRAG", "Null Activity");
            dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.RSVPAlertDialogTheme);

        LayoutInflater mInflater = LayoutInflater.from(getContext());
        View conflictView = mInflater.inflate(R.layout.fragment_rsvp_dialog, null);
        builder.setView(conflictView);

        RIQTextView mInviteTitle = conflictView.findViewById(R.id.quick_msg_invite_title);
        mInviteDate = conflictView.findViewById(R.id.quick_msg_invite_date);
        RIQTextView mInviteDescription = conflictView.findViewById(R.id.quick_msg_invite_description);
        mInviteConflictInfo = conflictView.findViewById(R.id.quick_msg_invite_conflict_info);
        mProgressBar = conflictView.findViewById(R.id.loading_indicator);
        mInviteConflictErrorIcon = conflictView.findViewById(R.id.quick_msg_invite_error_icon);

        // Without this, the ClickableSpan in the view-calendar label would not react to taps.
        mInviteConflictInfo.setMovementMethod(LinkMovementMethod.getInstance());

        if (getArguments() != null) {
            mMsgUri = getArguments().getParcelable("msgUri");
            mFolderId = getArguments().getLong("folderId");
            mMessageId = getArguments().getLong("messageId");
            mMeetingInfo = getArguments().getString("meetingInfo");
        } else {
            dismiss();
        }

        // Appends the folder id as one extra path segment. This URI is what onClick passes to the
        // host.
        mMsgUri = mMsgUri.buildUpon().appendPath(Long.toString(mFolderId)).build();

        // Every invite detail shown or used below is read from this packed string by key.
        mInviteInfo = new PackedString(mMeetingInfo);

        mInviteTitle.setText(mInviteInfo.get("TITLE"));

        Account account = Account.getAccountForMessageId(mContext, mMessageId);

        String emailAddress = account.mEmailAddress;
        String organizer = mInviteInfo.get("ORGMAIL");
        // The comparison ignores case. If either address is missing, the viewer is treated as the
        // organizer, so no buttons are added and the event observer never reveals any. Otherwise
        // positive sends 2, neutral 1 and negative 0 through onClick.
        if (TextUtils.isEmpty(emailAddress) || TextUtils.isEmpty(organizer)
                || TextUtils.equals(emailAddress.toUpperCase(), organizer.toUpperCase())) {
            mOrganizer = true;
        } else {
            builder.setPositiveButton(getString(R.string.event_response_not_going_button), this);
            builder.setNeutralButton(getString(R.string.event_response_maybe_button), this);
            builder.setNegativeButton(getString(R.string.event_response_going_button), this);
        }

        // The listener is attached only to the title, so the switch can only match the title id.
        mInviteTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.quick_msg_invite_title:
                        String uid = mInviteInfo.get("UID");
                        openEventInfoActivity(uid);
                        break;
                }
            }
        });

        if (mInviteInfo.get("DESCRIPTION") != null) {
            // Jsoup text() strips markup from the description, then formatString turns escaped
            // whitespace sequences into single spaces.
            mInviteDescription.setText(formatString(Jsoup.parse(mInviteInfo.get("DESCRIPTION")).text()));
        } else {
            mInviteDescription.setVisibility(View.GONE);
        }

        // Must come before the ended check because it sets mEndDate. It also sets the recurring
        // and all-day flags that both observers read.
        setInviteTimeDescription();

        Date mToday = Calendar.getInstance().getTime();
        // An invite without DTEND, or whose dates failed to parse, is never marked as ended.
        if (mEndDate != null) {
            if (mToday.after(mEndDate)) {
                mEventPassed = true;
            }
        }
        // The view model gets the message id and the invite data. Its results reach the two
        // observers registered above.
        viewModel.setMessage(mMessageId);
        // The event observer hides this again when its result arrives.
        mProgressBar.setVisibility(View.VISIBLE);
        viewModel.setEventData(mInviteInfo, account);

        Log.i("DIALOGFRAG", "Dialog has been created");
        mDialog = builder.create();
        // Hides the buttons while results load, and the event observer shows them again. If a
        // no-connection result already arrived before showing, the buttons stay visible and grey.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (mHasInternetConnection) {
                    mDialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.INVISIBLE);
                    mDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);
                    mDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(View.INVISIBLE);
                }
            }
        });
        // A transparent window background leaves only the inflated layout visible.
        if (mDialog.getWindow() != null) {
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return mDialog;
    }

    /**
     * DTSTART is parsed with the same length rules as setInviteTimeDescription. The start time is
     * sent in epoch milliseconds as a local broadcast. An empty DTSTART sends nothing, and a parse
     * failure is only logged.
     */
    private void launchCalendar() {
        String startString = mInviteInfo.get("DTSTART");
        try {
            if (!TextUtils.isEmpty(startString)) {
                SimpleDateFormat df;
                // Over 16 characters uses the long format with milliseconds, 9 to 16 the compact
                // format, both read as UTC. 8 or fewer uses the all-day format in the default
                // zone.
                if (startString.length() > 16) {
                    df = CalendarInviteUtil.getLongDateTimeFormatWithMillis();
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else if (startString.length() > 8) {
                    df = CalendarInviteUtil.getCompactDateTimeFormat();
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                } else {
                    df = CalendarInviteUtil.getAllDayDateFormat();
                }
                final long d = df.parse(startString).getTime();
                // Switch to Calendar via an InApp event
                Intent intent = new Intent("com.calvovik.android.calendar.VIEW_TIME");
                intent.putExtra("start_time", d);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
        } catch (ParseException exc) {
            Log.e(TAG, "Could not parse event time", exc);
        }
    }

    /**
     * An empty DTSTART hides the date line and leaves mStartDate null, which later skips the
     * outdated check. A parse failure also hides the line, but mStartDate may already be set.
     */
    private void setInviteTimeDescription() {
        String startString = mInviteInfo.get("DTSTART");

        if (TextUtils.isEmpty(startString)) {
            mInviteDate.setVisibility(View.GONE);
            return;
        }

        String endString = mInviteInfo.get("DTEND");
        String inviteRules = mInviteInfo.get("RRULE");
        String allDay = mInviteInfo.get("ALLDAY");
        try {
            SimpleDateFormat df;
            // The format is chosen from the length of DTSTART only, and DTEND is parsed with the
            // same format, so both must share a layout.
            if (startString.length() > 16) {
                df = CalendarInviteUtil.getLongDateTimeFormatWithMillis();
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else if (startString.length() > 8) {
                df = CalendarInviteUtil.getCompactDateTimeFormat();
                df.setTimeZone(TimeZone.getTimeZone("UTC"));
            } else {
                df = CalendarInviteUtil.getAllDayDateFormat();
            }
            // 12-hour times are lowercased, so a 9:05 PM start shows as "09:05 pm".
            SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE MMMM d, yyyy", Locale.getDefault());

            String eventDescription;
            String eventTime;
            String displayType = null;
            String recurrencePattern = null;
            String recurrenceEndDate = null;
            mStartDate = df.parse(startString);
            String startTime = timeFormat.format(mStartDate).toLowerCase();
            String endTime = null;
            if (endString != null) {
                mEndDate = df.parse(endString);
                endTime = timeFormat.format(mEndDate).toLowerCase();
            }

            // The repeat text is computed from the RRULE with the start in the device's current
            // timezone. The recurring flag comes from that text being non-empty, not just from the
            // RRULE being present.
            if (inviteRules != null) {
                EventRecurrence rrule = new EventRecurrence();
                rrule.parse(inviteRules);
                Time time = new Time();
                time.set(mStartDate.getTime());
                time.timezone = Time.getCurrentTimezone();
                rrule.setStartDate(time);
                recurrencePattern = EventRecurrenceFormatter.getRepeatString(mContext, getResources(), rrule, false);
                recurrenceEndDate = CalendarInviteUtil.getRecurrenceEndString(mContext, rrule);
            }

            mIsRecurringInvite = !TextUtils.isEmpty(recurrencePattern);
            // Any non-empty ALLDAY value counts as all-day.
            mIsAllDayInvite = !TextUtils.isEmpty(allDay);

            if (mIsRecurringInvite && mIsAllDayInvite) {
                displayType = mContext.getString(R.string.msg_invite_all_day_recurring_meeting);
                eventTime = mContext.getString(R.string.all_day_recurrence_pattern_string,
                        recurrencePattern, dateFormat.format(mStartDate));
            } else if (mIsAllDayInvite) {
                displayType = mContext.getString(R.string.msg_invite_all_day_meeting);
                eventTime = dateFormat.format(mStartDate);
            } else if (mIsRecurringInvite) {
                displayType = mContext.getString(R.string.msg_invite_recurring_meeting);
                if (endTime == null) {
                    eventTime = mContext.getString(R.string.recurrence_pattern_string_no_end_time,
                            recurrencePattern, startTime, dateFormat.format(mStartDate));
                } else {
                    eventTime = mContext.getString(R.string.recurrence_pattern_string,
                            recurrencePattern, startTime, endTime, dateFormat.format(mStartDate));
                }
            } else {
                // A single timed event shows start and end times followed by the end date. For
                // 09:00 to 10:00 that is "09:00 am - 10:00 am, " and the end's full date. Without
                // an end, the start date comes first, then the start time.
                if (endTime == null) {
                    eventTime = dateFormat.format(mStartDate) + " " + startTime;
                } else {
                    eventTime = startTime + " - " + endTime + ", " + dateFormat.format(mEndDate);
                }
            }

            SpannableStringBuilder eventDescrBuilder = new SpannableStringBuilder();
            // Only all-day or recurring invites get the coloured type prefix before " - ".
            if (displayType != null) {
                SpannableString createdString = new SpannableString(displayType);
                createdString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.marigold_1)), 0, createdString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                eventDescrBuilder.append(createdString);
                eventDescrBuilder.append(" - ");
            }
            eventDescription = eventTime;
            eventDescrBuilder.append(eventDescription);
            // For a recurring invite, the end-of-recurrence text follows after a space.
            if (recurrenceEndDate != null) {
                eventDescrBuilder.append(" ").append(recurrenceEndDate);
            }
            mInviteDate.setText(eventDescrBuilder);
            mInviteDate.setVisibility(View.VISIBLE);
        } catch (ParseException e) {
            mInviteDate.setVisibility(View.GONE);
            Log.d(TAG, "Error getting date string", e);
        }
    }

    /**
     * whitespaceAdded collapses a run of escaped whitespace into one space. Any other appended
     * character resets it, so `a\n\r\tb` becomes "a b". Real newline characters are copied as they
     * are.
     */
    private String formatString(String text) {

        final StringBuilder out = new StringBuilder();
        boolean whitespaceAdded = false;
        final char substituteChar = ' ';
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);

            if (c == '\\' && i + 1 < text.length()) {
                // A backslash is read as an escape together with the next character, so "\n", "\r"
                // and "\t" become one space and any other escaped character is kept without its
                // backslash. A lone backslash at the very end is kept as a literal character.
                char c2 = text.charAt(++i);
                switch (c2) {
                    case 'n':
                    case 'r':
                    case 't':
                        if (!whitespaceAdded) {
                            out.append(substituteChar);
                            whitespaceAdded = true;
                        }
                        break;
                    default:
                        out.append(c2);
                        whitespaceAdded = false;
                }
            } else {
                out.append(c);
                whitespaceAdded = false;
            }
        }
        return out.toString();
    }

    /**
     * Builds a calendar-provider selection that finds the invite's event and passes it to the
     * host. When the UID, parsed as a URI, has an eid query parameter, that value is
     * Base64-decoded with the default charset and split on spaces. The first piece then becomes a
     * prefix match on _SYNC_ID, which excludes rows whose DTEND equals "0".
     */
    private void openEventInfoActivity(String uid) {
        String query;
        String eid;
        String[] selectionArgs;

        Uri uri = Uri.parse(uid);

        eid = uri.getQueryParameter("eid");
        if (eid != null) {
            byte[] decKey = Base64.decode(eid, Base64.DEFAULT);
            String decodedId = new String(decKey);
            String[] decodedIds = decodedId.split(" ");

            query = CalendarContract.Events._SYNC_ID + " LIKE ?" + " AND " + CalendarContract.Events.DTEND + " != ? ";
            selectionArgs = new String[]{decodedIds[0] + "%", "0"};
        } else {
            // Without eid, the raw UID is matched exactly against either sync-data column or the
            // sync id, so the same value fills all three arguments.
            query = CalendarContract.Events.SYNC_DATA2 + " = ?" + " OR " + CalendarContract.Events.SYNC_DATA1 + " = ? OR "
                    + CalendarContract.Events._SYNC_ID + "= ?";
            String value = uid;
            selectionArgs = new String[]{value, value, value};
        }

        mListener.launchEventInfoActivity(query, selectionArgs);
    }
}
