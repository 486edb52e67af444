/*
 * Edits three Salesforce record query filters held in shared preferences: hiding internal records,
 * and how many months back and forward the date range reaches. Each change is written at once and
 * sets mNeedsReload. In embedded mode, a back row tells the parent fragment whether anything
 * changed. Both spinners list the same month values from an integer array resource, but the past
 * spinner lists them in reverse, so positions map to values differently in each. The static
 * helpers turn a month count into a label, using the today string for zero.
 */
package com.calvovik.android.salesforce;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.calvovik.android.R;
import com.calvovik.android.crm.prefs.RIQDefaultSharedPreferences;
import com.calvovik.android.ui.RIQCheckedTextView;
import com.calvovik.tracking.TrackingClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user set query filters for Salesforce record queries
 */
public class SalesforceRecordQueryFilterFragment extends Fragment
        implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    /**
     * Set in onCreateView before any listener is attached.
     */
    private RIQDefaultSharedPreferences mSharedPreferences;
    /**
     * Month counts in resource order; both spinner listeners index into this array.
     */
    private int[] mMonthValues;
    /**
     * Set by any filter change and never cleared, it selects RESULT_OK over RESULT_CANCELED when
     * going back.
     */
    private boolean mNeedsReload;
    private RIQCheckedTextView mHideInternalRecords;

    /**
     * Zero months gives the today label; any other count uses the plural resource with the count
     * as both quantity and format argument. Example: 3 picks the plural form for 3 and fills in 3.
     */
    public static String getPastFilterString(Context context, int numMonths) {
        String ret;
        if (numMonths == 0) {
            ret = context.getString(R.string.today);
        } else {
            ret = context.getResources().getQuantityString(
                    R.plurals.salesforce_lower_bound_string, numMonths, numMonths);
        }
        return ret;
    }

    /**
     * Same rule as getPastFilterString, but with the upper-bound plural.
     */
    public static String getFutureFilterString(Context context, int numMonths) {
        String ret;
        if (numMonths == 0) {
            ret = context.getString(R.string.today);
        } else {
            ret = context.getResources().getQuantityString(
                    R.plurals.salesforce_upper_bound_string, numMonths, numMonths);
        }
        return ret;
    }

    /**
     * The embedded flag decides whether the back row is shown.
     */
    public static SalesforceRecordQueryFilterFragment newInstance(boolean isEmbedded) {
        Bundle args = new Bundle(1);
        args.putBoolean("embedded", isEmbedded);

        SalesforceRecordQueryFilterFragment fragment = new SalesforceRecordQueryFilterFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TrackingClient.logPageView("SalesforceRecordQueryFilterFragment");
        View view = inflater.inflate(R.layout.fragment_salesforce_record_query_filter, container, false);
        mSharedPreferences = RIQDefaultSharedPreferences.getInstance(getContext());


        mHideInternalRecords = (RIQCheckedTextView)view.findViewById(R.id.salesforce_record_query_filter_hide_internal_switch);
        mHideInternalRecords.setChecked(mSharedPreferences.isSFDCRecordQueryFilterHideInternal());
        mHideInternalRecords.setOnClickListener(this);

        Bundle args = getArguments();
        boolean isEmbedded = false;
        if (args != null) {
            isEmbedded = args.getBoolean("embedded", false);
        }
        // The back row is wired only in embedded mode and is hidden otherwise.
        View backToRecords = view.findViewById(R.id.embedded_back_to_records);
        if (isEmbedded) {
            backToRecords.setOnClickListener(this);
        } else {
            backToRecords.setVisibility(View.GONE);
        }

        mMonthValues = getResources().getIntArray(R.array.salesforce_record_query_filter_months);

        List<String> monthStrings = new ArrayList<>(mMonthValues.length);
        int lowerBoundSelection = -1;
        int pastMonths = mSharedPreferences.getSFDCRecordQueryFilterPastMonths();
        // Built in reverse so the past spinner lists the array last to first. Example: with values
        // 0, 1, 3 the entries read 3, 1, 0, and a stored 1 gives position 3 - 1 - 1 = 1.
        for (int i = mMonthValues.length - 1; i >= 0; i--) {
            monthStrings.add(getPastFilterString(getContext(), mMonthValues[i]));

            if (pastMonths == mMonthValues[i]) {
                lowerBoundSelection = mMonthValues.length - i - 1;
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, monthStrings);
        Spinner spinner = (Spinner) view.findViewById(R.id.salesforce_record_query_filter_lower_bound_spinner);
        spinner.setAdapter(adapter);
        // The position stays -1 when the stored value is not among the array values.
        spinner.setSelection(lowerBoundSelection, false);
        spinner.setOnItemSelectedListener(this);

        int upperBoundSelection = -1;
        monthStrings = new ArrayList<>(mMonthValues.length);
        int futureMonths = mSharedPreferences.getSFDCRecordQueryFilterFutureMonths();
        // The future list keeps array order, so its position equals the array index.
        for (int i = 0; i < mMonthValues.length; i++) {
            monthStrings.add(getFutureFilterString(getContext(), mMonthValues[i]));
            if (futureMonths == mMonthValues[i]) {
                upperBoundSelection = i;
            }
        }
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, monthStrings);
        spinner = (Spinner) view.findViewById(R.id.salesforce_record_query_filter_upper_bound_spinner);
        spinner.setAdapter(adapter);
        spinner.setSelection(upperBoundSelection, false);
        spinner.setOnItemSelectedListener(this);

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.embedded_back_to_records:
                // Uses request code 0 and no data, so the parent learns only whether to reload.
                // This requires the fragment to be a child of another fragment.
                getParentFragment().onActivityResult(0, mNeedsReload ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
                break;

            case R.id.salesforce_record_query_filter_hide_internal_switch:
                TrackingClient.logClick("toggle_query_filter_hide_internal_records", "SalesforceRecordQueryFilterFragment");
                // Stores the view's checked state as it reads at click time.
                mSharedPreferences.setSFDCRecordQueryFilterHideInternal(mHideInternalRecords.isChecked());
                mNeedsReload = true;
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.salesforce_record_query_filter_lower_bound_spinner:
                TrackingClient.logClick("change_query_filter_date_lower_bound", "SalesforceRecordQueryFilterFragment");
                mSharedPreferences.setSFDCRecordQueryFilterPastMonths(
                        mMonthValues[mMonthValues.length - position - 1]);
                break;

            case R.id.salesforce_record_query_filter_upper_bound_spinner:
                TrackingClient.logClick("change_query_filter_date_upper_bound", "SalesforceRecordQueryFilterFragment");
                mSharedPreferences.setSFDCRecordQueryFilterFutureMonths(mMonthValues[position]);
                break;
        }

        // Set on every selection event, even when the chosen value equals the stored one.
        mNeedsReload = true;
    }

    /**
     * With nothing selected, the stored values stay as they are.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
