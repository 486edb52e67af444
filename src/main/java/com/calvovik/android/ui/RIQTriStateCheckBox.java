/*
 * Checkbox holding its own state, -1 unselected, 0 indeterminate, 1 selected, and showing a
 * matching button drawable. It registers itself as the base class's change listener and keeps any
 * external listener separately, forwarding events after updating the state.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * Simple tri-state checkbox implementation.
 */
public class RIQTriStateCheckBox extends AppCompatCheckBox
        implements CompoundButton.OnCheckedChangeListener {
    private CompoundButton.OnCheckedChangeListener mOnCheckedChangeListener;
    private int mCurrentState = -1;

    public RIQTriStateCheckBox(Context context,
                               AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        updateButtonDrawable();
        // Registering through super is needed because the override below only stores the external
        // listener.
        super.setOnCheckedChangeListener(this);
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    /**
     * For tri state cycling on click
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A base-class change moves -1 to 1 and both 0 and 1 to -1; any other value stays as it
        // is.
        switch (mCurrentState) {
            case -1:
                mCurrentState = 1;
                break;
            case 0:
                mCurrentState = -1;
                break;
            case 1:
                mCurrentState = -1;
                break;
        }

        updateButtonDrawable();

        if (mOnCheckedChangeListener != null) {
            mOnCheckedChangeListener.onCheckedChanged(buttonView, isChecked);
        }
    }

    private void updateButtonDrawable() {
        int resId = R.drawable.ic_checkbox_unselected;
        // An unknown state, such as 5, keeps the unselected drawable.
        switch (mCurrentState) {
            case -1:
                resId = R.drawable.ic_checkbox_unselected;
                break;
            case 0:
                resId = R.drawable.ic_checkbox_indeterminate;
                break;
            case 1:
                resId = R.drawable.ic_checkbox_selected;
                break;
        }

        setButtonDrawable(resId);
    }

    public int getState() {
        return mCurrentState;
    }

    public void setState(int state) {
        mCurrentState = state;
        updateButtonDrawable();
    }

    @Override
    public void toggle() {
        // Both -1 and 0 go to 1; only 1 goes to -1.
        setState(mCurrentState == 1 ? -1 : 1);
    }

    @Override
    public boolean isChecked() {
        return mCurrentState == 1;
    }

    @Override
    public void setChecked(boolean checked) {
        // Only setState can produce the indeterminate 0, and it calls no listener.
        setState(checked ? 1 : -1);
    }

}
