// Stand-in for AOSP timezonepicker (TimeZonePickerDialog): a plain list of the JVM's zones, sorted
// by their offset at the given time; picking one reports it to the listener.
package com.android.timezonepicker;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZonePickerDialog extends DialogFragment {

    public interface OnTimeZoneSetListener {
        void onTimeZoneSet(TimeZoneInfo tzi);
    }

    private static final String KEY_TIME_MILLIS = "bundle_event_start_time";
    private static final String KEY_TIME_ZONE = "bundle_event_time_zone";

    private OnTimeZoneSetListener mListener;

    public static TimeZonePickerDialog newInstance(long timeMillis, String timeZone) {
        TimeZonePickerDialog dialog = new TimeZonePickerDialog();
        Bundle args = new Bundle();
        args.putLong(KEY_TIME_MILLIS, timeMillis);
        args.putString(KEY_TIME_ZONE, timeZone);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnTimeZoneSetListener(OnTimeZoneSetListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final long time = requireArguments().getLong(KEY_TIME_MILLIS);
        String current = requireArguments().getString(KEY_TIME_ZONE);
        final List<TimeZone> zones = new ArrayList<>();
        // Offers every JVM zone id that has a slash, except the Etc/ and SystemV/ ones, as one
        // flat list sorted by offset. The AOSP picker instead offers a search field and filters
        // zones by country or GMT offset.
        for (String id : TimeZone.getAvailableIDs()) {
            if (id.contains("/") && !id.startsWith("Etc/") && !id.startsWith("SystemV/")) {
                zones.add(TimeZone.getTimeZone(id));
            }
        }
        Collections.sort(zones, (a, b) -> Integer.compare(a.getOffset(time), b.getOffset(time)));
        String[] labels = new String[zones.size()];
        int checked = -1;
        for (int i = 0; i < labels.length; i++) {
            TimeZone tz = zones.get(i);
            int minutes = tz.getOffset(time) / 60000;
            labels[i] = String.format(Locale.US, "GMT%s%02d:%02d %s", minutes < 0 ? "-" : "+",
                    Math.abs(minutes) / 60, Math.abs(minutes) % 60, tz.getID().replace('_', ' '));
            if (tz.getID().equals(current)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext())
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    if (mListener != null) {
                        mListener.onTimeZoneSet(new TimeZoneInfo(zones.get(which)));
                    }
                    dismiss();
                })
                .create();
    }
}
