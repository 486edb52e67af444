/*
 * A dropdown popup that lists strings in a ListView and starts at full width. Callers load strings
 * with reloadData, attach a click listener and then show it under an anchor view, which also
 * resizes it to fit.
 */
package com.calvovik.android.crm.taskeditor;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.calvovik.android.R;

import java.util.ArrayList;
import java.util.List;

public class TaskEditorPopupWindow extends PopupWindow {
    private final ListView mListView;
    private final ArrayAdapter<String> mArrayAdapter;
    private int mPadding;

    public TaskEditorPopupWindow(Context context) {
        super(context);

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        mPadding = (int) context.getResources().getDimension(R.dimen.padding_medium);

        mListView = new ListView(context);
        mListView.setBackgroundResource(R.color.neutral_4);
        mListView.setDivider(new ColorDrawable(context.getResources().getColor(R.color.neutral_minus2)));
        mListView.setDividerHeight(1);
        mArrayAdapter = new ArrayAdapter<String>(context, R.layout.task_editor_dropdown_list_item, new ArrayList<String>());
        mListView.setAdapter(mArrayAdapter);

        setContentView(mListView);
        // Focusable so the list can take key input while it is shown.
        setFocusable(true);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }

    public void clearData() {
        mArrayAdapter.clear();
    }

    public void reloadData(List<String> data) {
        // Replaces rather than appends: the old strings are removed before the new list is added.
        clearData();
        mArrayAdapter.addAll(data);
        mArrayAdapter.notifyDataSetChanged();
    }

    public void showUnderAnchor(View anchor) {
        // The width is the anchor width minus the padding on both sides, and the x offset equals
        // that padding, so the popup sits centered under the anchor: a 400 pixel anchor with 16
        // pixel padding gives a 368 pixel popup at x 16.
        setWidth(anchor.getWidth() - mPadding - mPadding);
        // Scrolls back to the first item each time the popup is shown.
        mListView.setSelection(0);
        showAsDropDown(anchor, mPadding, 1);
    }
}
