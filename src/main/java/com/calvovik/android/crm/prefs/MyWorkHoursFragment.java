/*
 * Lets the user pick a workday start and end time and a work week start and end day, and saves
 * each choice through RIQDefaultSharedPreferences as soon as it is made. onCreateView reads the
 * stored values and shows them. Tapping a row records which value is being edited, in
 * mSelectedTime or mSelectedDay, and opens either a time picker fragment or a single-choice day
 * dialog. The picker's onTimeSet and the dialog's OK button then read that marker to know which
 * field to update, save and redisplay.
 */
package com.calvovik.android.crm.prefs;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.ui.TimePickerDialogFragment;
import com.calvovik.android.utils.SnackbarUtil;

import java.util.Calendar;

public class MyWorkHoursFragment extends Fragment implements
        TimePickerDialog.OnTimeSetListener,
        View.OnClickListener,
        DialogInterface.OnClickListener {

    /**
     * Marks which workday time the open picker edits; with the NONE value onTimeSet ignores the
     * result.
     */
    private static final int SELECTED_WORKDAY_START = 0;
    private static final int SELECTED_WORKDAY_END = 1;
    private static final int SELECTED_WORKDAY_NONE = 2;

    /**
     * Marks which work week day the day dialog edits. The values match those of the time markers
     * but are kept in a separate field.
     */
    private static final int SELECTED_WORK_WEEK_START = 0;
    private static final int SELECTED_WORK_WEEK_END = 1;
    private static final int SELECTED_WORK_WEEK_NONE = 2;

    private static final String TIME_PICKER_TAG = "time_picker_dialog_fragment";

    private TextView mWorkdayStart;
    private TextView mWorkdayEnd;
    private TextView mWorkWeekStart;
    private TextView mWorkWeekEnd;
    private int mSelectedTime;
    private Time mStartTime;
    private Time mEndTime;
    private RIQDefaultSharedPreferences mSharedPreferences;
    /**
     * Days are passed to Calendar.DAY_OF_WEEK in setDay and are always one more than their
     * position in the dialog list.
     */
    private int mWeekStartDay;
    private int mWeekEndDay;
    private int mSelectedDay;
    private View mSnackbarContainer;

    public static MyWorkHoursFragment newInstance() {
        return new MyWorkHoursFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = RIQDefaultSharedPreferences.getInstance(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(R.string.settings);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_work_hours, container, false);
        mWorkdayStart = (TextView) view.findViewById(R.id.workday_start_time);
        mWorkdayEnd = (TextView) view.findViewById(R.id.workday_end_time);
        mWorkWeekStart = (TextView) view.findViewById(R.id.work_week_start_day);
        mWorkWeekEnd = (TextView) view.findViewById(R.id.work_week_end_day);
        mSnackbarContainer = view.findViewById(R.id.snackbar_container);
        View workdayStartContainer = view.findViewById(R.id.workday_start_container);
        View workdayEndContainer = view.findViewById(R.id.workday_end_container);
        View workWeekStartContainer = view.findViewById(R.id.work_week_start_container);
        View workWeekEndContainer = view.findViewById(R.id.work_week_end_container);
        workdayStartContainer.setOnClickListener(this);
        workdayEndContainer.setOnClickListener(this);
        workWeekStartContainer.setOnClickListener(this);
        workWeekEndContainer.setOnClickListener(this);

        mSharedPreferences = RIQDefaultSharedPreferences.getInstance(getContext());

        // Nothing is being edited until a row is tapped.
        mSelectedTime = SELECTED_WORKDAY_NONE;
        mStartTime = mSharedPreferences.getWorkdayStartTime();
        mEndTime = mSharedPreferences.getWorkdayEndTime();
        // toMillis(true) ignores the daylight-saving flag when turning the stored Time into an
        // instant for formatting.
        setTime(mWorkdayStart, mStartTime.toMillis(true));
        setTime(mWorkdayEnd, mEndTime.toMillis(true));

        mSelectedDay = SELECTED_WORK_WEEK_NONE;
        mWeekStartDay = mSharedPreferences.getWorkWeekStartDay();
        mWeekEndDay = mSharedPreferences.getWorkWeekEndDay();
        setDay(mWorkWeekStart, mWeekStartDay);
        setDay(mWorkWeekEnd, mWeekEndDay);

        return view;
    }

    /**
     * Writes the picked hour and minute into the cached Time, persists them and refreshes the
     * label. The marker stays set afterwards, so a later callback edits the same field.
     */
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        switch (mSelectedTime) {
            case SELECTED_WORKDAY_START:
                mStartTime.hour = hourOfDay;
                mStartTime.minute = minute;
                mSharedPreferences.setWorkdayStartTime(hourOfDay, minute);
                setTime(mWorkdayStart, mStartTime.toMillis(true));
                break;
            case SELECTED_WORKDAY_END:
                mEndTime.hour = hourOfDay;
                mEndTime.minute = minute;
                mSharedPreferences.setWorkdayEndTime(hourOfDay, minute);
                setTime(mWorkdayEnd, mEndTime.toMillis(true));
                break;
        }
    }

    /**
     * The label format follows the system 12- or 24-hour setting at the time of the call.
     */
    private void setTime(TextView textView, long milliseconds) {
        // time-only format flags; the 24-hour variant adds the 24-hour bit
        int flags = DateFormat.is24HourFormat(getContext()) ? 5249 : 5121;
        String time = DateUtils.formatDateTime(getContext(),
                milliseconds, flags);
        textView.setText(time);
    }

    /**
     * Moves the current date to the given weekday within the current week and formats only the
     * weekday name, so the rest of the date does not matter. Example: day 2 gives the name for
     * Calendar.MONDAY.
     */
    private void setDay(TextView textView, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, day);
        String formattedDay = DateUtils.formatDateTime(getContext(), calendar.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_WEEKDAY);
        textView.setText(formattedDay);
    }

    @Override
    public void onClick(View v) {
        // Each row records what is being edited before opening its picker, because the result
        // callbacks do not say which field they belong to.
        switch (v.getId()) {
            case R.id.workday_start_container:
                mSelectedTime = SELECTED_WORKDAY_START;
                showTimePickerDialogFragment(mStartTime);
                break;
            case R.id.workday_end_container:
                mSelectedTime = SELECTED_WORKDAY_END;
                showTimePickerDialogFragment(mEndTime);
                break;
            case R.id.work_week_start_container:
                mSelectedDay = SELECTED_WORK_WEEK_START;
                showDayPickerDialog(R.string.my_work_week_start, mWeekStartDay);
                break;
            case R.id.work_week_end_container:
                mSelectedDay = SELECTED_WORK_WEEK_END;
                showDayPickerDialog(R.string.my_work_week_end, mWeekEndDay);
                break;
        }
    }

    private void showDayPickerDialog(int title, int currentSelection) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(title);

        // The checked row is the day minus one, so a stored day 1 checks position 0. With a null
        // item listener, a tap only moves the check, and nothing is saved until OK.
        builder.setSingleChoiceItems(R.array.work_week_day_names, currentSelection - 1, null);
        builder.setCancelable(true);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, this);

        builder.create().show();
    }

    /**
     * Maps the checked position back to a day by adding one, so position 4 gives day 5. A start
     * day equal to the end day, or the reverse, is refused with a snackbar instead of being saved;
     * only equality is checked, so a start after the end is accepted. The start branch clears the
     * marker before its check, while the end branch clears it only on success.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        AlertDialog alertDialog = (AlertDialog) dialog;
        ListView listView = alertDialog.getListView();

        if (listView != null) {
            int selection = listView.getCheckedItemPosition() + 1;
            switch (mSelectedDay) {
                case SELECTED_WORK_WEEK_START:
                    mSelectedDay = SELECTED_WORK_WEEK_NONE;
                    if (mWeekEndDay == selection) {
                        String message = getString(R.string.my_work_week_error);
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(),
                                getView(), message, R.color.coral_minus1, -1);
                    } else {
                        mWeekStartDay = selection;
                        mSharedPreferences.setWorkWeekStartDay(mWeekStartDay);
                        setDay(mWorkWeekStart, mWeekStartDay);
                    }
                    break;
                case SELECTED_WORK_WEEK_END:
                    if (mWeekStartDay == selection) {
                        String message = getString(R.string.my_work_week_error);
                        SnackbarUtil.makeAndShowSimpleSnackbar(getContext(),
                                getView(), message, R.color.coral_minus1, -1);
                    } else {
                        mSelectedDay = SELECTED_WORK_WEEK_NONE;
                        mWeekEndDay = selection;
                        mSharedPreferences.setWorkWeekEndDay(mWeekEndDay);
                        setDay(mWorkWeekEnd, mWeekEndDay);
                    }
                    break;
            }
        }
    }

    /**
     * Reuses a picker already registered under the tag in the child fragment manager; otherwise it
     * creates one that targets this fragment with request code 0. The arguments are refreshed with
     * the given time on every call, and the dialog is shown through getFragmentManager() only when
     * it is not already added.
     */
    private void showTimePickerDialogFragment(Time time) {
        TimePickerDialogFragment fragment = (TimePickerDialogFragment)
                getChildFragmentManager().findFragmentByTag(TIME_PICKER_TAG);
        if (fragment == null) {
            fragment = TimePickerDialogFragment.newInstance(time.hour, time.minute);
            fragment.setTargetFragment(this, 0);
        }
        fragment.setArguments(time.hour, time.minute);

        if (!fragment.isAdded()) {
            fragment.show(getFragmentManager(), TIME_PICKER_TAG);
        }
    }
}
