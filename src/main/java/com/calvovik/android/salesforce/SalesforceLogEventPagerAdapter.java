/*
 * Supplies the two pages of the log-event picker. Page 0 picks among Contacts and Leads, with
 * multi-select set by the manyWho flag. Page 1 picks a single record among the relatable types.
 * Both pages get the same email list and no enabled-type list.
 */
package com.calvovik.android.salesforce;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class SalesforceLogEventPagerAdapter extends FragmentPagerAdapter {

    private ArrayList<String> mEmails, mRelatableTypes;
    private boolean mManyWhoEnabled;

    public SalesforceLogEventPagerAdapter(FragmentManager fragmentManager, ArrayList<String> emails, boolean manyWhoEnabled,
                                          ArrayList<String> relatableTypes) {
        super(fragmentManager);
        mEmails = emails;
        mManyWhoEnabled = manyWhoEnabled;
        mRelatableTypes = relatableTypes;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0: {
                ArrayList<String> entityTypes = new ArrayList<>();
                entityTypes.add("Contact");
                entityTypes.add("Lead");
                return SalesforceLogEventObjectPickerFragment.newInstance(0, entityTypes, null, mEmails, mManyWhoEnabled);
            }

            case 1: {
                return SalesforceLogEventObjectPickerFragment.newInstance(1, mRelatableTypes, null, mEmails, false);
            }

            default:
                return new Fragment();
        }
    }

    @Override
    public int getCount() {
        // The count is fixed at two, so the pager never asks for the default empty Fragment.
        return 2;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE tells the pager, on notifyDataSetChanged, that every page's
        // position is invalid, so pages are rebuilt.
        return POSITION_NONE;
    }
}
