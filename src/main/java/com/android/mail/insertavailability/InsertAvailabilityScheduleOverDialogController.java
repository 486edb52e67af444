/*
 * Shows a confirmation dialog listing calendar events that a chosen time overlaps, and if the user
 * accepts, reports their external ids and the start time to a Listener. The constructor resolves
 * the colours and the bold typeface once, so each showDialog call only builds the text. The class
 * registers itself as the show listener so that it can recolour the dialog's buttons once they
 * exist. Both buttons log a click under the given page name.
 */
package com.android.mail.insertavailability;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.calendar.RIQEvent;
import com.calvovik.android.R;
import com.calvovik.android.ui.CustomTypefaceSpan;
import com.calvovik.android.ui.TypefaceUtil;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the schedule over dialog of the availability flow.
 */
public class InsertAvailabilityScheduleOverDialogController implements DialogInterface
        .OnShowListener {

    /**
     * Called only from the positive button, after the dialog has been dismissed.
     */
    public interface Listener {
        void onMarkAsFree(ArrayList<String> eventIds, long eventStartTime);
    }

    private final Context mContext;
    private final Resources mResources;
    private final String mPageName;
    private final int mDialogButtonTextColorNeutral;
    private final int mDialogButtonTextColorPositive;
    /**
     * Used for a span that bolds the listed event titles in the message.
     */
    private Typeface mBoldTypeface;


    public InsertAvailabilityScheduleOverDialogController(Context context, String pageName) {
        mContext = context;
        mResources = context.getApplicationContext().getResources();
        mPageName = pageName;
        mDialogButtonTextColorNeutral = ContextCompat.getColor(context, R.color.neutral_minus3);
        mDialogButtonTextColorPositive = ContextCompat.getColor(context, R.color.inbox_blue);
        mBoldTypeface = TypefaceUtil.getInstance(context).getTypeface(
                context.getString(R.string.font_primary_bold));
    }

    public void showDialog(@NonNull List<RIQEvent> existingEvents,
        final long eventStartTime, final Listener listener) {
        // The count picks the plural form of both the title and the message, so one event and
        // three events get different wording.
        int numEvents = existingEvents.size();
        final ArrayList<String> eventIds = new ArrayList<>();
        String title = mResources.getQuantityString(
                R.plurals.insert_availability_calendar_mark_events_as_free_dialog_title,
                numEvents);

        SpannableStringBuilder message = new SpannableStringBuilder();
        message.append(mResources.getQuantityString(
            R.plurals.insert_availability_calendar_mark_events_as_free_dialog_message, numEvents));
        SpannableStringBuilder eventList = new SpannableStringBuilder();
        // Ids and titles are gathered in list order; titles "A", "B" become "A\nB\n", with a
        // newline after each, including the last.
        for (RIQEvent event : existingEvents) {
            eventIds.add(event.mExternalId);
            eventList.append(event.title).append("\n");
        }

        // The span covers the whole event list before it is appended, so only the titles are bold
        // and the lead-in message is not.
        eventList.setSpan(new CustomTypefaceSpan(mBoldTypeface), 0, eventList.length(), Spannable
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        message.append(eventList);

        AlertDialog dialog = new AlertDialog.Builder(mContext, R.style
                .RIQInsertAvailabilityDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.insert_availability_calendar_mark_events_as_free_dialog_button, new DialogInterface
                    .OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TrackingClient.logClick("btn_schedule_over_meeting_success", mPageName);
                        dialog.dismiss();
                        // The id list was filled when the dialog was built, so it reflects the
                        // events passed to that showDialog call.
                        listener.onMarkAsFree(eventIds, eventStartTime);
                    }
                })
                .setNegativeButton(R.string.discard_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                TrackingClient.logClick("btn_schedule_over_meeting_cancel",
                                        mPageName);
                                dialog.dismiss();
                            }
                        }).create();

        // Button colours are set in onShow, once the shown dialog has its buttons.
        dialog.setOnShowListener(this);
        dialog.show();
    }

    @Override
    public void onShow(DialogInterface dialog) {
        if (dialog == null) {
            return;
        }

        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            // The negative button is given the neutral colour, and the positive button the blue.
            Button neutralButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            neutralButton.setTextColor(mDialogButtonTextColorNeutral);
            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setTextColor(mDialogButtonTextColorPositive);
        }
    }
}
