/*
 * Shows a conference call's dial-in numbers as a simple list and dials the one tapped. start packs
 * the numbers and access codes into the intent as parcelable lists. onCreate reads them back,
 * picks a single PIN with getAccessCode and formats each number with describe. It then builds a
 * ListView in code, with no layout file. A tap dials the matching number with that PIN through
 * PhoneUtil, and the toolbar's up arrow just finishes the activity.
 */
package com.android.calendar.event;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.calendar.event.model.AccessCodeItem;
import com.android.calendar.event.model.ConferenceCallItem;
import com.calvovik.android.utils.PhoneUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the dial-in numbers of an event's conference call; tapping one dials it followed by the
 * call's access code.
 */
public class ConferenceCallListActivity extends AppCompatActivity {
    private static final String EXTRA_DIAL_IN_NUMBERS = "dial_in_numbers";
    private static final String EXTRA_ACCESS_CODES = "access_codes";

    public static void start(Activity activity, ArrayList<ConferenceCallItem> conferenceCallItems,
            ArrayList<AccessCodeItem> accessCodeItems) {
        Intent intent = new Intent(activity, ConferenceCallListActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_DIAL_IN_NUMBERS, conferenceCallItems);
        intent.putParcelableArrayListExtra(EXTRA_ACCESS_CODES, accessCodeItems);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final List<ConferenceCallItem> numbers = getIntent().getParcelableArrayListExtra(EXTRA_DIAL_IN_NUMBERS);
        final List<AccessCodeItem> codes = getIntent().getParcelableArrayListExtra(EXTRA_ACCESS_CODES);
        // One PIN serves every number; it is null when there are no codes or every code is empty.
        final String pin = getAccessCode(codes);

        List<String> rows = new ArrayList<>();
        // A missing numbers extra gives an empty list instead of a crash.
        if (numbers != null) {
            for (ConferenceCallItem item : numbers) {
                rows.add(describe(item));
            }
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        // The row position indexes numbers directly because rows was built from numbers in the
        // same order; with numbers null the list is empty, so this never runs.
        list.setOnItemClickListener((parent, view, position, id) ->
                PhoneUtil.attemptToDialPhoneNumber(this, numbers.get(position).getPhoneNumber(), pin));
        setContentView(list);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    /** "United States: +1 555 0100 (Toll free)". */
    static String describe(ConferenceCallItem item) {
        StringBuilder sb = new StringBuilder();
        // Country and toll label are each left out when null or empty; a number with neither shows
        // on its own, for example "+1 555 0100".
        if (!TextUtils.isEmpty(item.getCountry())) {
            sb.append(item.getCountry()).append(": ");
        }
        sb.append(item.getPhoneNumber());
        if (!TextUtils.isEmpty(item.getTollLabel())) {
            sb.append(" (").append(item.getTollLabel()).append(')');
        }
        return sb.toString();
    }

    /** The first non-empty access code, or null. */
    static String getAccessCode(List<AccessCodeItem> codes) {
        if (codes != null) {
            for (AccessCodeItem code : codes) {
                // Blank codes are skipped, so a later non-empty code wins over an earlier empty
                // one.
                if (!TextUtils.isEmpty(code.getAccessCode())) {
                    return code.getAccessCode();
                }
            }
        }
        return null;
    }
}
