/*
 * Shows the platform TimePickerDialog inside a DialogFragment and relays the chosen time to one
 * listener. The starting time comes from the "hour" and "minute" arguments, set by newInstance or
 * setArguments, or from the current clock when there are none. onCreate fixes the listener once:
 * the target fragment if it implements OnTimeSetListener, otherwise whatever fallback was set
 * earlier. setOnTimeSetListener therefore has to be called before onCreate runs.
 */
package com.calvovik.android.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

/**
 * A {@link DialogFragment} with user-selectable time select.
 * This shows {@link TimePickerDialog} in a DialogFragment.
 */
public class TimePickerDialogFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Read only in onCreate, so setting it after the fragment is created does not change
     * mListener.
     */
    private TimePickerDialog.OnTimeSetListener mFallbackListener = null;
    private TimePickerDialog.OnTimeSetListener mListener;

    public static TimePickerDialogFragment newInstance(int hour, int minutes) {
        TimePickerDialogFragment timePickerDialogFragment = new TimePickerDialogFragment();
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minutes);

        timePickerDialogFragment.setArguments(args);
        return timePickerDialogFragment;
    }

    public void setArguments(int hour, int minutes) {
        Bundle args = new Bundle();
        args.putInt("hour", hour);
        args.putInt("minute", minutes);
        setArguments(args);
    }

    /**
     * Set a {@link TimePickerDialog.OnTimeSetListener} used if the target fragment is not a listener.
     */
    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener l) {
        mFallbackListener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A target fragment that implements the listener takes priority; otherwise the fallback is
        // used, which may be null.
        if (getTargetFragment() == null || !(getTargetFragment() instanceof TimePickerDialog.OnTimeSetListener)) {
            mListener = mFallbackListener;
        } else {
            mListener = (TimePickerDialog.OnTimeSetListener) getTargetFragment();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        final int hour;
        final int minutes;
        Bundle args = getArguments();
        // A missing or empty bundle falls back to the current time. A bundle holding only "hour"
        // gets minute 0, so newInstance(9, 30) opens at 9:30, while hour 9 alone opens at 9:00.
        if (args != null && !args.isEmpty()) {
            hour = args.getInt("hour", 0);
            minutes = args.getInt("minute", 0);
        } else {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minutes = calendar.get(Calendar.MINUTE);
        }

        // Create a new instance of TimePickerDialog and return it
        return new TimePickerDialog(getActivity(), this, hour, minutes,
                DateFormat.is24HourFormat(getActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // With no listener, the picked time is silently dropped.
        if (mListener != null) {
            mListener.onTimeSet(view, hourOfDay, minute);
        }
    }
}
