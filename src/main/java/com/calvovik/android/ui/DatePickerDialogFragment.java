/*
 * Wraps a DatePickerDialog in a DialogFragment whose settings travel in the argument bundle, so
 * they survive recreation. newInstance stores the start date in milliseconds, the past flag and
 * the max-days count. onCreateDialog reads them back, builds the dialog and applies the min and
 * max bounds. The dialog reports to the fragment, which forwards the chosen date to mListener when
 * one is set.
 */
package com.calvovik.android.ui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A {@link DialogFragment} showing a {@link DatePickerDialog} on the given date. Past days can be
 * blocked, and the last selectable day can be set a number of days from now.
 */
public class DatePickerDialogFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_TIME = "time";
    private static final String ARG_PAST_ENABLED = "past_enabled";
    private static final String ARG_MAX_DAYS = "max_days";

    /**
     * Held only in a field, like TimePickerDialogFragment's, so it must be set again after the
     * fragment is recreated.
     */
    private DatePickerDialog.OnDateSetListener mListener;

    /**
     * @param numberOfDaysFromNowForMaxDate 0 or less leaves the last day open
     */
    public static DatePickerDialogFragment newInstance(Calendar selected, boolean pastEnabled,
                                                       int numberOfDaysFromNowForMaxDate) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();
        Bundle args = new Bundle();
        // A null date opens the picker on the current moment.
        args.putLong(ARG_TIME, (selected != null ? selected : Calendar.getInstance()).getTimeInMillis());
        args.putBoolean(ARG_PAST_ENABLED, pastEnabled);
        args.putInt(ARG_MAX_DAYS, numberOfDaysFromNowForMaxDate);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments every read below falls back to its default: today, past days allowed
        // and no last day.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Calendar selected = Calendar.getInstance();
        selected.setTimeInMillis(args.getLong(ARG_TIME, selected.getTimeInMillis()));
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so the value passes straight
        // through.
        DatePickerDialog dialog = new DatePickerDialog(requireActivity(), this,
                selected.get(Calendar.YEAR), selected.get(Calendar.MONTH),
                selected.get(Calendar.DAY_OF_MONTH));

        long now = System.currentTimeMillis();
        if (!args.getBoolean(ARG_PAST_ENABLED, true)) {
            // The minimum is the present moment, so today stays selectable and earlier days are
            // blocked.
            dialog.getDatePicker().setMinDate(now);
        }
        int maxDays = args.getInt(ARG_MAX_DAYS, 0);
        if (maxDays > 0) {
            Calendar max = Calendar.getInstance();
            // Counting from now, 30 makes the day thirty days after today the last one selectable,
            // at the current time of day.
            max.add(Calendar.DAY_OF_YEAR, maxDays);
            dialog.getDatePicker().setMaxDate(max.getTimeInMillis());
        }
        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        // The chosen date is dropped when no listener is set.
        if (mListener != null) {
            mListener.onDateSet(view, year, month, dayOfMonth);
        }
    }
}
