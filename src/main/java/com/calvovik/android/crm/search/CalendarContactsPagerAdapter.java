/*
 * Backs a three-page pager showing the day before, the day of and the day after the date given to
 * setCurrentDate, each page a CalendarContactsFragment for that date. Item ids and getItemPosition
 * both come from the page date, so when the current date shifts, a fragment whose date is still
 * shown moves to its new position and the rest are dropped.
 */
package com.calvovik.android.crm.search;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarContactsPagerAdapter extends FragmentPagerAdapter {

    private Calendar mCurrentDate;

    private ArrayList<String> mAccountEmails;

    public CalendarContactsPagerAdapter(FragmentManager fm, ArrayList<String> accountEmails) {
        super(fm);
        mAccountEmails = accountEmails;
    }

    public void setCurrentDate(Calendar date) {
        // Cloning keeps later changes to the caller's Calendar from moving the pages; it must be
        // called before any page is requested, since the page dates derive from it.
        mCurrentDate = (Calendar) date.clone();
        notifyDataSetChanged();
    }

    private long getPageDateInMillis(int position) {
        Calendar pageDate = (Calendar) mCurrentDate.clone();

        // With current day D, page 0 is D minus one day and page 2 is D plus one day, same time of
        // day; page 1 is D.
        if (position == 0) {
            pageDate.add(Calendar.DAY_OF_MONTH, -1);
        } else if (position == 2) {
            pageDate.add(Calendar.DAY_OF_MONTH, 1);
        }

        return pageDate.getTimeInMillis();
    }

    @Override
    public int getItemPosition(Object object) {

        CalendarContactsFragment fragment = (CalendarContactsFragment) object;

        // Match the pager position with the fragment date
        if (fragment.getDateMillis() == getPageDateInMillis(0)) {
            return 0;
        } else if (fragment.getDateMillis() == getPageDateInMillis(1)) {
            return 1;
        } else if (fragment.getDateMillis() == getPageDateInMillis(2)) {
            return 2;
        } else {
            return POSITION_NONE;
        }
    }

    /**
     * Using the page date as the id makes a fragment for that date reusable at any position.
     */
    @Override
    public long getItemId(int position) {
        return getPageDateInMillis(position);
    }

    @Override
    public Fragment getItem(int position) {
        return CalendarContactsFragment.newInstance(getPageDateInMillis(position), mAccountEmails);
    }

    @Override
    public int getCount() {
        return 3;
    }
}
