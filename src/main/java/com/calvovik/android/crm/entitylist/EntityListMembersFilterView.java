/*
 * A collapsible filter panel with three radio groups: status (all or active), owner (all or me),
 * and saved views built at runtime from names. Choosing a saved view clears status and owner;
 * choosing status or owner clears the saved view and puts the other group on its "all" button, so
 * the result is either one saved view or a status and owner pair. A changed flag is reset on
 * expand and set by check changes, including the ones the setters make when they change the
 * selection. The flag goes to the listener when the panel closes, and callers read the choice
 * through the getters.
 */
package com.calvovik.android.crm.entitylist;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.calvovik.android.R;
import com.calvovik.android.ui.CollapsibleScrollView;

public class EntityListMembersFilterView extends CollapsibleScrollView implements RadioGroup.OnCheckedChangeListener {

    public interface EntityListMembersFilterViewListener {
        void onClosed(boolean changed);
    }

    /**
     * True once any selection has changed since the last expand(); onClosed reports it.
     */
    private boolean mChanged;
    private EntityListMembersFilterViewListener mListener;

    private RadioGroup mRadioGroupOwner;
    private RadioGroup mRadioGroupStatus;
    private RadioGroup mRadioGroupSavedViews;
    private TextView mSavedviewsTitle;
    private View mSavedViewsLine;

    /**
     * clearCheck and check inside onCheckedChanged fire the listener again; this flag makes those
     * nested calls return at once.
     */
    private boolean mDisableOnCheckedListeners = false;

    public EntityListMembersFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The ids must exist in the inflated layout, since all three groups get this view as
        // listener.
        mRadioGroupStatus = (RadioGroup) findViewById(R.id.radio_group_status);
        mRadioGroupOwner = (RadioGroup) findViewById(R.id.radio_group_owner);
        mRadioGroupSavedViews = (RadioGroup) findViewById(R.id.radio_group_saved_views);

        mSavedviewsTitle = (TextView) findViewById(R.id.saved_views_title);
        mSavedViewsLine = findViewById(R.id.saved_views_line);

        mRadioGroupStatus.setOnCheckedChangeListener(this);
        mRadioGroupOwner.setOnCheckedChangeListener(this);
        mRadioGroupSavedViews.setOnCheckedChangeListener(this);
    }

    @Override
    public void expand() {
        super.expand();
        mChanged = false;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if(mDisableOnCheckedListeners) {
            return;
        }
        mChanged = true;
        mDisableOnCheckedListeners = true;
        // Example: checking status_active clears the saved view and, if no owner is checked,
        // checks owner_all. Checking a saved view clears status and owner.
        if(group == mRadioGroupSavedViews) {
            mRadioGroupStatus.clearCheck();
            mRadioGroupOwner.clearCheck();
        }else {
            mRadioGroupSavedViews.clearCheck();
            // -1 is RadioGroup's value for no checked button.
            if(mRadioGroupStatus.getCheckedRadioButtonId() == -1) {
                mRadioGroupStatus.check(R.id.status_all);
            }
            if(mRadioGroupOwner.getCheckedRadioButtonId() == -1) {
                mRadioGroupOwner.check(R.id.owner_all);
            }
        }
        mDisableOnCheckedListeners = false;
    }

    @Override
    protected void onClosed() {
        // Called by CollapsibleScrollView on close; reports whether the user changed anything
        // while the panel was open.
        if(mListener != null) {
            mListener.onClosed(mChanged);
        }
    }

    public void setShowOnlyActive(boolean showOnlyActive) {
        if(showOnlyActive) {
            mRadioGroupStatus.check(R.id.status_active);
        }else {
            mRadioGroupStatus.check(R.id.status_all);
        }
    }

    public void setShowOnlyMine(boolean showOnlyMine) {
        if(showOnlyMine) {
            mRadioGroupOwner.check(R.id.owner_me);
        }else {
            mRadioGroupOwner.check(R.id.owner_all);
        }
    }

    public boolean getShowOnlyActive() {
        return mRadioGroupStatus.getCheckedRadioButtonId() == R.id.status_active;
    }

    public boolean getShowOnlyMine() {
        return mRadioGroupOwner.getCheckedRadioButtonId() == R.id.owner_me;
    }

    public void setListener(EntityListMembersFilterViewListener listener) {
        mListener = listener;
    }

    public String getSavedView() {
        int checkedId = mRadioGroupSavedViews.getCheckedRadioButtonId();
        if(checkedId == -1) {
            return null;
        }
        // Returns the checked button's label, so the saved view is identified by its display text.
        RadioButton button = (RadioButton) mRadioGroupSavedViews.findViewById(checkedId);
        if(button == null) {
            return null;
        }
        return button.getText().toString();
    }

    /**
     * Looks up buttons by label and ignores empty names. Checking one goes through
     * onCheckedChanged, which clears status and owner.
     */
    public void setSavedView(String name) {
        if(TextUtils.isEmpty(name)) {
            return;
        }
        for(int i = 0; i < mRadioGroupSavedViews.getChildCount(); i++) {
            RadioButton child = (RadioButton) mRadioGroupSavedViews.getChildAt(i);
            if(child.getText().equals(name)) {
                child.setChecked(true);
            }
        }
    }

    /**
     * Rebuilds the group from scratch. Empty names are skipped, and each button gets a generated
     * id so the group can track it. The title and divider are shown or hidden together with the
     * group.
     */
    public void setSavedViews(String[] savedViews) {
        mRadioGroupSavedViews.removeAllViews();
        if(savedViews.length > 0) {
            mRadioGroupSavedViews.setVisibility(View.VISIBLE);
            mSavedviewsTitle.setVisibility(View.VISIBLE);
            mSavedViewsLine.setVisibility(View.VISIBLE);

            for(String savedView : savedViews) {
                if(TextUtils.isEmpty(savedView)) {
                    continue;
                }
                RadioButton button = new AppCompatRadioButton(getContext());
                button.setId(View.generateViewId());
                button.setText(savedView);
                mRadioGroupSavedViews.addView(button);
            }
        }else {
            mRadioGroupSavedViews.setVisibility(View.GONE);
            mSavedviewsTitle.setVisibility(View.GONE);
            mSavedViewsLine.setVisibility(View.GONE);
        }
    }

    /**
     * Clears saved views first. The owner check then fires the handler, which also fills status
     * with status_all when it is empty, and mChanged ends up true if anything changed.
     */
    public void resetFilters() {
        mRadioGroupSavedViews.clearCheck();
        mRadioGroupOwner.check(R.id.owner_all);
        mRadioGroupStatus.check(R.id.status_all);
    }

    /**
     * Counts only the buttons setSavedViews added.
     */
    public boolean hasSavedViews() {
        return mRadioGroupSavedViews.getChildCount() > 0;
    }
}
