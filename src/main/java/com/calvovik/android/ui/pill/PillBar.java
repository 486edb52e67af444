/*
 * Shows a short text as a pill-shaped TextView added to a parent layout, with a main-looper
 * Handler removing it after a delay. show attaches the view once and restarts the dismiss timer,
 * so calling it again extends the time shown. dismiss cancels the timer and detaches the view. A
 * tap dismisses first and then calls the caller's listener.
 */
package com.calvovik.android.ui.pill;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.calvovik.android.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;

/**
 * A rounded notice laid over the top of a layout, like a Snackbar but at the top. A tap on it goes
 * to the click listener with the view id R.id.pill_content_text. It goes away by itself after
 * the duration (BaseTransientBottomBar.LENGTH_SHORT / LENGTH_LONG, or milliseconds);
 * LENGTH_INDEFINITE keeps it until tapped.
 */
public class PillBar {
    private static final long SHORT_MILLIS = 1500L;
    private static final long LONG_MILLIS = 2750L;

    private final ViewGroup mParent;
    private final TextView mView;
    private final int mDuration;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mDismiss = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    private PillBar(ViewGroup parent, CharSequence text, int duration, final View.OnClickListener listener) {
        mParent = parent;
        mDuration = duration;
        mView = new TextView(parent.getContext());
        mView.setId(R.id.pill_content_text);
        mView.setText(text);
        mView.setTextColor(Color.WHITE);
        float density = parent.getResources().getDisplayMetrics().density;
        // Padding is given in dp and converted to pixels: at density 2 it is 32 px across and 12
        // px down.
        int padH = (int) (16 * density);
        int padV = (int) (6 * density);
        mView.setPadding(padH, padV, padH, padV);
        GradientDrawable background = new GradientDrawable();
        // The large radius gives the pill fully rounded ends.
        background.setCornerRadius(100 * density);
        background.setColor(0xCC000000);
        mView.setBackground(background);
        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before calling the listener means the listener runs with the view
                // already removed.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public static PillBar make(ViewGroup parent, CharSequence text, int duration, View.OnClickListener listener) {
        return new PillBar(parent, text, duration, listener);
    }

    public void show() {
        // The view is added only while it is unattached, so show can be called again without
        // adding it twice.
        if (mView.getParent() == null) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            // Gravity and this 56 dp top margin are FrameLayout settings, so the top-centre
            // placement holds in a FrameLayout parent.
            params.topMargin = (int) (56 * mParent.getResources().getDisplayMetrics().density);
            mParent.addView(mView, params);
        }
        // Any pending dismiss is cancelled first, so each show restarts the countdown.
        mHandler.removeCallbacks(mDismiss);
        if (mDuration != BaseTransientBottomBar.LENGTH_INDEFINITE) {
            // The two constants map to fixed times, and any other value counts as milliseconds, so
            // 4000 shows the pill for four seconds.
            long millis = mDuration == BaseTransientBottomBar.LENGTH_SHORT ? SHORT_MILLIS
                    : mDuration == BaseTransientBottomBar.LENGTH_LONG ? LONG_MILLIS : mDuration;
            mHandler.postDelayed(mDismiss, millis);
        }
    }


    public void dismiss() {
        // A second call does nothing more: the timer is already gone and the view is removed only
        // while attached.
        mHandler.removeCallbacks(mDismiss);
        if (mView.getParent() != null) {
            mParent.removeView(mView);
        }
    }
}
