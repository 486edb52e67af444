/*
 * Shows a line of task content beside a clue icon that can be grayed out, hidden and flipped
 * between two orientations. switchModeForVisualClue stores the new mode right after it starts a
 * rotation animation that uses this layout as its listener. onAnimationEnd then reads the stored
 * mode to set the icon's lasting rotation. It sees the new mode because the mode is stored before
 * the animation can end.
 */
package com.calvovik.android.crm.taskeditor;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvovik.android.R;
import com.calvovik.android.ui.AnimUtil;

public class TaskEditorEditableContentLayout extends FrameLayout implements Animation.AnimationListener {
    private TextView mContentView;
    private ImageView mVisualClueImageView;

    private int mNormalTextColor;
    private int mDisabledTextColor;
    /**
     * Each later call to switchModeForVisualClue uses this value; changing it does not affect an
     * animation that is already running.
     */
    private long mAnimationDuration = 200; // in milliseconds
    private int mEditableMode = 1;

    public TaskEditorEditableContentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        TaskEditorEditableContentLayout.inflate(context, R.layout.task_editor_editable_content_layout, this);

        mContentView = (TextView) findViewById(R.id.content);
        mVisualClueImageView = (ImageView) findViewById(R.id.visual_clue);

        Resources res = context.getResources();

        mNormalTextColor = res.getColor(R.color.black);
        mDisabledTextColor = res.getColor(R.color.neutral_minus1);
    }

    public void setContentText(CharSequence text) {
        mContentView.setText(text);
    }

    public void setContentText(int resId) {
        mContentView.setText(resId);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // A disabled layout grays its text and hides the clue icon, so a flip has nothing visible
        // to show until the layout is enabled again.
        mContentView.setTextColor(enabled ? mNormalTextColor : mDisabledTextColor);

        mVisualClueImageView.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void switchModeForVisualClue(int newMode) {
        // Mode 2 starts the rotation from 0 degrees; any other mode, including the starting mode
        // 1, starts it from 180.
        float rotate = (2 == newMode ? 0.0f : 180.0f);

        AnimUtil.rotate(mVisualClueImageView, rotate, 180.0f, mAnimationDuration)
            .setAnimationListener(this);

        mEditableMode = newMode;
    }

    public void setAnimationDuration(int duration) {
        mAnimationDuration = duration;
    }

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {
        // A view animation only changes how the icon is drawn, so the rotation is set here to keep
        // the end state: 180 degrees in mode 2 and 0 otherwise.
        mVisualClueImageView.setRotation((2 == mEditableMode ? 180.0f : 0.0f));
    }

    @Override
    public void onAnimationRepeat(Animation animation) {}
}
