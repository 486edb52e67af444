package com.android.mail.ui;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.FragmentManager;

import com.android.timezonepicker.TimeZoneInfo;
import com.android.timezonepicker.TimeZonePickerDialog;
import com.calvovik.android.R;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.android.ui.DatePickerDialogFragment;
import com.calvovik.android.ui.TimePickerDialogFragment;
import com.calvovik.android.ui.UIUtil;
import com.calvovik.android.utils.StringUtil;
import com.calvovik.tracking.TrackingClient;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * This view contains logic to allow users to set a date and time for an action/reminder.
 * Also allows users to easily set dates/times from custom {@link SuggestedDateTimePickerLayout} that
 * can be implemented differently for different types.
 */
public class EmailDateTimePickerLayout extends LinearLayout implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, TimeZonePickerDialog.OnTimeZoneSetListener, SuggestedDateTimePickerLayout.OnSuggestedDateTimeItemListener, View.OnTouchListener, View.OnClickListener {
	
	private String mPageName;
	
    private LinearLayout mLayoutContainer;
    private TextView mDateTimePickerLabel;
    private View mDateTimePickerSection;
    private TextView mDatePicker;
    DatePickerDialogFragment mDatePickerDialogFragment;
    private TextView mTimePicker;
    TimePickerDialogFragment mTimePickerDialogFragment;
    private View mTimeZonePickerSection;
    private TextView mTimeZonePicker;
    TimeZonePickerDialog mTimeZonePickerDialogFragment;
    private GestureDetectorCompat mGestureDetector;
    private SuggestedDateTimePickerLayout mSuggestedDateTimePicker;
    
    private Calendar mSelectedCalendar;
    private FragmentManager mFragmentManager;
    private OnDateTimeChangedListener mListener;
    private boolean mGestureDetectorEnabled;
    private boolean mSetPastTimeEnabled;
    private int mNumberOfDaysFromNowForMaxDate;
    private Runnable mExpandViewAnimationRunnable;
    private boolean mDismissOnBackgroundTouchEnabled;
    private boolean mUseSalesforceLocalizedFormats;
    
    /**
     * This is the callback that will be called when the Date/Time has been changed. It passes
     * this view and the calendar holding the new date/time.
     */
    public interface OnDateTimeChangedListener {
    	public void onDateTimeChanged(View view, Calendar calendar);
    }
    
    public EmailDateTimePickerLayout(Context context) {
        super(context);
        init(context);
    }

    public EmailDateTimePickerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
        inflate(context, R.layout.email_date_time_picker_layout, this);
        
        setOnClickListener(this);
        setOnTouchListener(this);
        mPageName = EmailDateTimePickerLayout.class.getSimpleName();
        mExpandViewAnimationRunnable = null;
        mFragmentManager = null;
        
        // get layout views
        mLayoutContainer = (LinearLayout) findViewById(R.id.email_date_time_picker_container);
        mDateTimePickerLabel = (TextView) findViewById(R.id.date_time_picker_label);
        mDateTimePickerSection = findViewById(R.id.date_time_picker_section);
        mDatePicker = (TextView) findViewById(R.id.date_picker);
        mDatePicker.setOnClickListener(this);
        mTimePicker = (TextView) findViewById(R.id.time_picker);
        mTimePicker.setOnClickListener(this);
        mTimeZonePickerSection = findViewById(R.id.time_zone_picker_section);
        mTimeZonePicker = (TextView) findViewById(R.id.time_zone_picker);
        mTimeZonePicker.setOnClickListener(this);
        
        // enable mGestureDetector to hide view when user swipes up
        mGestureDetector = new GestureDetectorCompat(context, new EmailDateTimePickerGestureListener());
        mGestureDetectorEnabled = false;
        
        // set default values
        updateCalendar(Calendar.getInstance(), true, false);
        mSetPastTimeEnabled = false;
        mNumberOfDaysFromNowForMaxDate = Integer.MAX_VALUE;
    }
    
    @Override
	public void setPadding(int left, int top, int right, int bottom) {
		if (mLayoutContainer != null) {
			mLayoutContainer.setPadding(left, top, right, bottom);
		}
	}
    
    public void setSuggestedDateLayout(SuggestedDateTimePickerLayout view) {
    	if (view == null) {
    		return;
    	}
    	LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
    			ViewGroup.LayoutParams.WRAP_CONTENT,
    			ViewGroup.LayoutParams.WRAP_CONTENT);
    	layoutParams.gravity = Gravity.CENTER;
    	mLayoutContainer.addView(view, 0, layoutParams);
    	view.setPageName(mPageName);
    	view.setListener(this);
    	mSuggestedDateTimePicker = view;
    }
    
    /**
     * This should be called initialize the EmailDateTimePickerLayout.
     * Sets the pageName, fragment manager, and whether to use salesforce localized date/time formats
     * @param pageName
     * @param fragmentManager
     * @param useSalesforceLocalizedFormats
     */
    public void initialize(String pageName, FragmentManager fragmentManager, boolean useSalesforceLocalizedFormats) {
    	setPageName(pageName);
    	mFragmentManager = fragmentManager;
    	mUseSalesforceLocalizedFormats = useSalesforceLocalizedFormats;
    }
    
    public void setPageName(String pageName) {
    	if (!TextUtils.isEmpty(pageName)) {
    		mPageName = pageName;
    	}
    }
    
    public void setSetPastTimeEnabled(boolean isEnabled) {
    	mSetPastTimeEnabled = isEnabled;
    }
    
    public void setNumberOfDaysFromNowForMaxDate(int numberOfDaysFromNowForMaxDate) {
    	mNumberOfDaysFromNowForMaxDate = numberOfDaysFromNowForMaxDate;
    }
    
    /**
     * Updates listener for when the Date/Time is changed
     * @param listener
     */
    public void setListener(OnDateTimeChangedListener listener) {
    	mListener = listener;
    }
    
    /**
     * Sets whether or not the EmailDateTimePickerLayout can handle a swipe gesture to make it
     * disappear.
     */
    public void setGestureDetectorEnabled(boolean enabled) {
    	mGestureDetectorEnabled = enabled;
    }
    
    /**
     * Sets whether or not EmailDateTimePickerLayout can be dismissed by tapping around
     * areas of the view that are not clickable.
     */
    public void setDismissOnBackgroundTouchEnabled(boolean isEnabled) {
    	mDismissOnBackgroundTouchEnabled = isEnabled;
    }
    
    /**
     * Adds a line at the bottom of the linear layout
     * @param color
     */
    public void addBottomDivider(int color) {
        View view = new View(getContext());
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(getResources().getDimension(R.dimen.divider_height))));
        view.setBackgroundColor(color);
        mLayoutContainer.addView(view);
    }
    
    /**
     * Updates the calendar with the new date and time values and updates the views
     * @param calendar
     * @param isPastEnabled
     * @param mustBeFuture
     */
    private void updateCalendar(Calendar calendar, boolean isPastEnabled, boolean mustBeFuture) {
    	Date calendarDate = calendar.getTime();
    	if (mustBeFuture) {
    		// A one-second grace is allowed, so a calendar set to "now" a moment ago still counts
    		// as present rather than past.
    		if (calendarDate.getTime() < System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS) {
    			// Time zone changes with past times not allowed take this path, which clamps a
    			// past instant to the current time instead of rejecting it with a toast.
    			calendar.setTimeInMillis(System.currentTimeMillis());
    			calendarDate = calendar.getTime();
    		}
    	} else {
    		// When past times are not allowed, the selection is rejected: a toast is shown,
    		// nothing is stored and the listener is not told.
    		if (!isPastEnabled && (calendarDate.getTime() < System.currentTimeMillis() - DateUtils.SECOND_IN_MILLIS)) {
    			Toast alert =  Toast.makeText(getContext(), R.string.email_date_time_picker_error_cannot_set_to_past_time, Toast.LENGTH_SHORT);
    			alert.show();
    			return;
    		}
    	}
    	
	    // The caller's Calendar object is kept as is, so later changes to it by a listener or by
	    // getSelectedCalendar callers show up here.
	    mSelectedCalendar = calendar;
	    
	    TimeZone defaultTimeZone = mSelectedCalendar.getTimeZone();
	    String dateStr;
	    String timeStr;
	    if (mUseSalesforceLocalizedFormats) {
		    // set Date/Time views
		    DateFormat dateFormat = StringUtil.getDateFormat(getContext());
		    // The shared formatter's time zone is saved and put back afterwards, so the selected
		    // zone only affects this one format call.
		    TimeZone originalSimpleDateFormatTimeZone = dateFormat.getTimeZone(); 
		    dateFormat.setTimeZone(mSelectedCalendar.getTimeZone());
		    dateStr = dateFormat.format(calendarDate);
		    dateFormat.setTimeZone(originalSimpleDateFormatTimeZone);
		    
		    DateFormat timeFormat = StringUtil.getTimeFormat(getContext());
		    TimeZone originalTimeFormatTimeZone = timeFormat.getTimeZone();
		    timeFormat.setTimeZone(mSelectedCalendar.getTimeZone());
		    timeStr = timeFormat.format(calendarDate);
		    timeFormat.setTimeZone(originalTimeFormatTimeZone);
	    } else {
	    	dateStr = UIUtil.getTimezoneDate(getContext(), calendarDate.getTime(), defaultTimeZone.getID());
	    	timeStr = UIUtil.getTimezoneTime(getContext(), calendarDate.getTime(), defaultTimeZone.getID());
	    }
	    mDatePicker.setText(dateStr);
	    mTimePicker.setText(timeStr);
	    // Daylight time is judged at the selected instant, so the short name matches the date
	    // shown rather than today.
	    mTimeZonePicker.setText(defaultTimeZone.getDisplayName(defaultTimeZone.inDaylightTime(calendarDate), TimeZone.SHORT));
	    
    	// notify listener when date and time have been changed
	    if (mListener != null) {
	    	// The listener gets the same Calendar instance that is stored here, not a copy.
	    	mListener.onDateTimeChanged(this, calendar);
	    }
    }
    
    private FragmentManager getFragmentManager() {
    	// Opening any picker dialog before initialize() has supplied a FragmentManager fails here.
    	if (mFragmentManager == null) throw new RuntimeException("FragmentManager cannot be null, please call initialize method.");
    	return mFragmentManager;
    }
    
    @Override
	public boolean onTouch(View v, MotionEvent event) {
    	if (mGestureDetectorEnabled) {
    		return mGestureDetector.onTouchEvent(event);
    	} else {
    		return false;
    	}
	}
    
    @Override
	public void onClick(View v) {
    	String logClickButtonName = null;
    	int id = v.getId();
    	// If date pick is clicked, open the android date picker
    	if (id == R.id.date_picker) {
	    		// A dialog that still exists under this tag, for example after a configuration
	    		// change, is reused instead of creating a second one.
	    		mDatePickerDialogFragment = (DatePickerDialogFragment) getFragmentManager().findFragmentByTag("email_date_time_picker_layout.date_picker_dialog_fragment");
	    		if (mDatePickerDialogFragment == null) {
	    			mDatePickerDialogFragment = DatePickerDialogFragment.newInstance(
	    					mSelectedCalendar,
	    					mSetPastTimeEnabled,
	    					mNumberOfDaysFromNowForMaxDate);
	    			mDatePickerDialogFragment.setOnDateSetListener(this);
	    		}
	    		// isAdded() stops a double tap from showing the same fragment twice, which would
	    		// throw.
	    		if (!mDatePickerDialogFragment.isAdded()) {
		    		mDatePickerDialogFragment.show(getFragmentManager(), "email_date_time_picker_layout.date_picker_dialog_fragment");
		    	}
	    		if (mSuggestedDateTimePicker != null) {
	    			mSuggestedDateTimePicker.deselectDateTime();
	    		}
	    		logClickButtonName = "btn_email_date_time_picker_date_picker";
    	// If time pick is clicked, open the android time picker
    	} else if (id == R.id.time_picker) {
	    		mTimePickerDialogFragment = (TimePickerDialogFragment) getFragmentManager().findFragmentByTag("email_date_time_picker_layout.time_picker_dialog_fragment");
	    		int hourOfDay = mSelectedCalendar.get(Calendar.HOUR_OF_DAY);
				int minute = mSelectedCalendar.get(Calendar.MINUTE);
	    		if (mTimePickerDialogFragment == null) {
	    			mTimePickerDialogFragment = TimePickerDialogFragment.newInstance(hourOfDay, minute);
	    			mTimePickerDialogFragment.setOnTimeSetListener(this);
	    		}
	    		// The arguments are refreshed every time, because a reused fragment would
	    		// otherwise still open at the hour and minute it was first created with.
	    		mTimePickerDialogFragment.setArguments(hourOfDay, minute);
	    		if (!mTimePickerDialogFragment.isAdded()) {
	    			mTimePickerDialogFragment.show(getFragmentManager(), "email_date_time_picker_layout.time_picker_dialog_fragment");
	    		}
	    		if (mSuggestedDateTimePicker != null) {
	    			mSuggestedDateTimePicker.deselectDateTime();
	    		}
	    		logClickButtonName = "btn_email_date_time_picker_time_picker";
	    // if timezone picker is clicked, open the android time zone picker
    	} else if (id == R.id.time_zone_picker) {
	    		mTimeZonePickerDialogFragment = (TimeZonePickerDialog) getFragmentManager().findFragmentByTag("email_date_time_picker_layout.time_zone_picker_dialog_fragment");
	    		if (mTimeZonePickerDialogFragment == null) {
	    			mTimeZonePickerDialogFragment = TimeZonePickerDialog.newInstance(
	    					mSelectedCalendar.getTimeInMillis(),
	    					mSelectedCalendar.getTimeZone().getID());
	    			mTimeZonePickerDialogFragment.setOnTimeZoneSetListener(this);
	    		}
	    		if (!mTimeZonePickerDialogFragment.isAdded()) {
	    			mTimeZonePickerDialogFragment.show(getFragmentManager(), "email_date_time_picker_layout.time_zone_picker_dialog_fragment");
	    		}
	    		logClickButtonName = "btn_email_date_time_picker_time_zone_picker";
    	} else {
	    		// Any other click, such as the background of this layout, can dismiss the picker
	    		// when that option is on.
	    		if (mDismissOnBackgroundTouchEnabled) {
	    			hideView(true);
	    		}
    	}
    	
    	// log for tracking if a button was clicked
    	if (logClickButtonName != null) {
    		TrackingClient.logClick(logClickButtonName, mPageName);
    	}
	}
    
	/**
	 * Called when suggested date time selected
	 */
	@Override
	public void onSuggestedDateTimeItemSelected(long timeInMillis) {
		// Suggestions at or before now are raised to the current time unless past times are
		// allowed.
		if (!mSetPastTimeEnabled && (timeInMillis <= System.currentTimeMillis())) {
			timeInMillis = System.currentTimeMillis();
		}
    	mSelectedCalendar.setTime(new Date(timeInMillis));
    	updateCalendar(mSelectedCalendar, mSetPastTimeEnabled, false);
	}
    
	/**
	 * Called when onDateSet is called from DatePickerDialog with date that user selected.
	 * This will then use the previously selected hour and minute and create a calendar
	 * with the selected year, month, day, and that hour and minute.
	 * Then call updateCalendar with that new calendar
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month,
			int day) {
		
		// get hour and minute that was previously set
    	int hourOfDay = mSelectedCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = mSelectedCalendar.get(Calendar.MINUTE);
		
		Calendar selectedCalendar = Calendar.getInstance();
		selectedCalendar.set(year, month, day, hourOfDay, minute);
		// The zone is set after the fields, so the wall-clock fields are read in the device zone
		// and the instant is kept while the zone changes.
		selectedCalendar.setTimeZone(mSelectedCalendar.getTimeZone());
		
		Calendar currentCalendar = Calendar.getInstance();
		// if the selected calendar date time is not after now and falls on the current day, then set
		// the date/time to end of current day (at 11:59:59)
		if ((selectedCalendar.getTimeInMillis() <= currentCalendar.getTimeInMillis()) &&
				(selectedCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) &&
				(selectedCalendar.get(Calendar.MONTH) == currentCalendar.get(Calendar.MONTH)) &&
				(selectedCalendar.get(Calendar.DAY_OF_MONTH) == currentCalendar.get(Calendar.DAY_OF_MONTH))) {
			
			// update the selected calendar to end of selected day
			selectedCalendar = Calendar.getInstance();
			hourOfDay = 23;
			minute = 59;
			int second = 59;
			selectedCalendar.set(year, month, day, hourOfDay, minute, second);
			selectedCalendar.setTimeZone(mSelectedCalendar.getTimeZone());
		}
		updateCalendar(selectedCalendar, mSetPastTimeEnabled, false);
	}

	/**
	 * This is called when the user selects a new time
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		
		// Get the already selected date
		int year = mSelectedCalendar.get(Calendar.YEAR);
		int month = mSelectedCalendar.get(Calendar.MONTH);
		int day = mSelectedCalendar.get(Calendar.DAY_OF_MONTH);
		
		Calendar selectedCalendar = Calendar.getInstance();
		selectedCalendar.set(year, month, day, hourOfDay, minute);
		selectedCalendar.setTimeZone(mSelectedCalendar.getTimeZone());
		
		// get current time
		Calendar currentCalendar = Calendar.getInstance();
		int currentYear = currentCalendar.get(Calendar.YEAR);
		int currentMonth = currentCalendar.get(Calendar.MONTH);
		int currentDay = currentCalendar.get(Calendar.DAY_OF_MONTH);
		int currentHour = currentCalendar.get(Calendar.HOUR_OF_DAY);
		int currentMinute = currentCalendar.get(Calendar.MINUTE);
		
		// if already selected calendar is the current day and time selected is before the current time,
		// then set the time to tomorrow at the same time
		if (!mSetPastTimeEnabled && (year <= currentYear) && (month <= currentMonth) && (day <= currentDay) && ((hourOfDay < currentHour) || ((hourOfDay == currentHour) && (minute <= currentMinute)))) {
			
			// move the selected calendar to the same time tomorrow
			selectedCalendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		updateCalendar(selectedCalendar, mSetPastTimeEnabled, false);
	}
	
	@Override
	public void onTimeZoneSet(TimeZoneInfo tziSelected) {
		mSelectedCalendar.setTimeZone(tziSelected.getTimeZone());
		// Unless past times are allowed, mustBeFuture is true here, so changing the zone never
		// shows the past-time toast and a past instant is set to now.
		updateCalendar(mSelectedCalendar, mSetPastTimeEnabled, !mSetPastTimeEnabled);
	}
	
	/**
	 * Sets visibility of both date and time picker views
	 * @param datePickerVisibility (e.g. View.VISIBLE or View.INVISIBLE)
	 * @param timePickerVisibility (e.g. View.VISIBLE or View.INVISIBLE)
	 */
	public void setDateAndTimePickerVisibility(int datePickerVisibility, int timePickerVisibility) {
		setDatePickerVisibility(datePickerVisibility);
		setTimePickerVisibility(timePickerVisibility);
		setTimeZonePickerVisibility(timePickerVisibility);
		// The time zone row always follows the time picker's visibility.
		if ((datePickerVisibility == View.VISIBLE) && (timePickerVisibility == View.VISIBLE)) {
			mDateTimePickerLabel.setText(getContext().getResources().getString(R.string.email_date_time_picker_date_time_label));
		} else if (timePickerVisibility == View.VISIBLE) {
			mDateTimePickerLabel.setText(getContext().getResources().getString(R.string.email_date_time_picker_time_only_label));
		} else if (datePickerVisibility == View.VISIBLE) {
			mDateTimePickerLabel.setText(getContext().getResources().getString(R.string.email_date_time_picker_date_only_label));
		} else {
			// When both pickers are hidden, the whole section is removed and the label is left
			// unchanged.
			mDateTimePickerSection.setVisibility(View.GONE);
		}
	}
	
	
	private void setDatePickerVisibility(int visibility) {
		mDatePicker.setVisibility(visibility);
	}
	
	/**
	 * Sets visibility of time picker view
	 * @param visibility (e.g. View.VISIBLE or View.INVISIBLE)
	 */
	private void setTimePickerVisibility(int visibility) {
		mTimePicker.setVisibility(visibility);
	}
	
	// Sets visibility of timezone picker view
	public void setTimeZonePickerVisibility(int visibility) {
		mTimeZonePickerSection.setVisibility(visibility);
	}
	
	// Gets calendar that holds the selected date and time
	public Calendar getSelectedCalendar() {
		return mSelectedCalendar;
	}
	
	// Returns true if the EmailDateTimePickerView is visible
	public boolean isVisible() {
    	return (getVisibility() == View.VISIBLE);
    }
	
	// Makes the EmailDateTimePickerView visible
	public void showView(boolean animate) {
		if (!isVisible()) {
			if (animate) {
    			// The expand runnable, if one is set, runs when the animation ends. Collapsing
    			// passes no callback.
    			AnimUtil.verticalExpand(this, 200L, mExpandViewAnimationRunnable);
    		} else {
    			setVisibility(View.VISIBLE);
    		}
		}
	}
	
	// Hides the EmailDateTimePickerView
	public void hideView(boolean animate) {
		if (isVisible()) {
			if (animate) {
    			AnimUtil.verticalCollapse(this, 200L, null);
    		} else {
    			setVisibility(View.GONE);
    		}
		}
	}
	
	/**
	 * toggleView hides the view here, because it has just been checked as visible.
	 */
	public void hideViewIfShown(boolean useAnimation) {
		if (isVisible()) {
			toggleView(useAnimation);
		}
	}
	
	public void toggleView(boolean useAnimation) {
		if (isVisible()) {
			hideView(useAnimation);
		} else {
			showView(useAnimation);
		}
	}
	
	public void setInitialDate(long timeMillis) {
		Calendar selectedCalendar = Calendar.getInstance();
		Date selectedDate = new Date(timeMillis);
		selectedCalendar.setTime(selectedDate);
		// Past dates are allowed, so an old initial value is shown as it is and not rejected.
		updateCalendar(selectedCalendar, true, false);
	}
	
	private class EmailDateTimePickerGestureListener extends GestureDetector.SimpleOnGestureListener {
	    private static final int SWIPE_MIN_DISTANCE = 120;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 150;

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
	        float velocityY) {

	    	// Only fast vertical flings count. The finger must move up more than 120 px (e1.y −
	    	// e2.y > 120) at a speed above 150.
	    	if (Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
		        if(e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE){
		        	hideView(true);
		        	return true;
		        }
	        }
	        return false;
	    }
	    
	}

	/**
	 * @param runnable - performs on end animation of view expand
	 */
	public void setExpandViewAnimationRunnable(Runnable runnable) {
		mExpandViewAnimationRunnable = runnable;
	}

}
