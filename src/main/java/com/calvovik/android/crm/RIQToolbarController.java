/*
 * Drives an activity's Toolbar and the optional frame, shadow and background image views around
 * it: it installs the toolbar as the support action bar, then resizes, recolors, retitles and
 * animates these views on request. Callers either call methods directly or send local broadcasts
 * that the receiver turns into expand and collapse animations; onCreate and onDestroy register and
 * unregister that receiver and must be paired. Heights and widths are given as ratios of the
 * frame's first measured size, which is cached lazily. Only the toolbar is required: each method
 * that touches the frame, shadow or image view returns or skips when that view is null.
 */
package com.calvovik.android.crm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvovik.android.R;
import com.calvovik.android.ui.AnimUtil;
import com.calvovik.android.ui.ToolbarUtil;

public class RIQToolbarController {

    // Broadcast Listeners
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ratios default to 1 when absent; expand animates from the first to the second,
            // while collapse uses only the target ratio with the 500 ms default.
            float animateFrom = intent.getFloatExtra("toolbar_animate_from_height_ratio", 1f);
            float animateTo = intent.getFloatExtra("toolbar_animate_to_height_ratio", 1f);
            switch (intent.getAction()) {
                case "com.calvovik.android.toolbar/animate_toolbar_vertical_expand":
                    expandToolbarView(animateFrom, animateTo);
                    break;
                case "com.calvovik.android.toolbar/animate_toolbar_vertical_collapse":
                    collapseToolbarView(animateTo);
                    break;
            }
        }
    };
    /**
     * Double-brace initialization adds the two actions the receiver handles, so other local
     * broadcasts never reach it.
     */
    private final IntentFilter mIntentFilter = new IntentFilter() {{
        addAction("com.calvovik.android.toolbar/animate_toolbar_vertical_expand");
        addAction("com.calvovik.android.toolbar/animate_toolbar_vertical_collapse");
    }};
    private Toolbar mToolbar;
    private FrameLayout mToolbarFrameLayout;
    private View mToolbarChildView;
    private AppCompatActivity mActivity;
    private int mDefaultBackgroundColor;
    private LocalBroadcastManager mLocalBroadcastManager;
    private int mDefaultFrameLayoutHeight;
    private int mDefaultFrameLayoutWidth;
    private FrameLayout mToolbarShadow;
    private ImageView mToolbarBackgroundImage;

    public RIQToolbarController(AppCompatActivity activity) {
        mActivity = activity;
        mToolbarFrameLayout = mActivity.findViewById(R.id.toolbar_frame_layout);
        mToolbarBackgroundImage = mActivity.findViewById(R.id.toolbar_background_image);
        mToolbarShadow = mActivity.findViewById(R.id.toolbar_shadow_container);
        mToolbar = mActivity.findViewById(R.id.toolbar);

        // The toolbar is the one view this controller cannot work without, so a layout lacking it
        // fails here rather than on the first method call.
        if (mToolbar == null) {
            throw new IllegalStateException("RIQToolbarController attached to Activity without Toolbar");
        }
        mActivity.setSupportActionBar(mToolbar);
        ToolbarUtil.applyTypeface(mActivity, mToolbar, R.string.font_primary_regular);

        // Resolves the theme's colorPrimary to a color int; it is the fallback whenever a
        // customization bundle or a zero drawable id gives no color.
        TypedValue typedValue = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        mDefaultBackgroundColor = typedValue.data;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
    }

    public void onCreate() {
        mLocalBroadcastManager.registerReceiver(mBroadcastReceiver, mIntentFilter);
    }

    public void onDestroy() {
        mLocalBroadcastManager.unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Caches the frame's height the first time it reads nonzero; before layout getHeight returns
     * 0, so the lookup repeats until the frame has been measured. Once cached, later resizes do
     * not change it, so every ratio stays relative to that first size.
     */
    private int getDefaultFrameLayoutHeight() {
        if (mDefaultFrameLayoutHeight == 0 && mToolbarFrameLayout != null) {
            mDefaultFrameLayoutHeight = mToolbarFrameLayout.getHeight();
        }
        return mDefaultFrameLayoutHeight;
    }

    private int getDefaultFrameLayoutWidth() {
        if (mDefaultFrameLayoutWidth == 0 && mToolbarFrameLayout != null) {
            mDefaultFrameLayoutWidth = mToolbarFrameLayout.getWidth();
        }
        return mDefaultFrameLayoutWidth;
    }

    /**
     * Example: a cached height of 200 px and a ratio of 0.5 gives 100 px, and a ratio of 1
     * restores the original. The new RelativeLayout params carry only width and height, replacing
     * whatever params the frame had.
     */
    private void setToolbarFrameLayoutParams(float widthRatio, float heightRatio) {
        if (mToolbarFrameLayout == null) return;
        int height = (int) (heightRatio * getDefaultFrameLayoutHeight());
        int width = (int) (widthRatio * getDefaultFrameLayoutWidth());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        mToolbarFrameLayout.setLayoutParams(layoutParams);
    }

    /**
     * If non-zero, sets the background drawable for the
     * toolbar, otherwise sets the background color to
     * the default toolbar color
     */
    public void setToolbarBackgroundDrawable(@DrawableRes int drawableResId) {
        if (drawableResId != 0) {
            mToolbar.setBackgroundResource(drawableResId);
        } else {
            setToolbarBackgroundColor(mDefaultBackgroundColor);
        }
    }

    /**
     * Sets the status bar to the same color as the toolbar after adding the translucent-status
     * flag to the window.
     */
    public void setToolbarBackgroundColor(@ColorInt int color) {
        mToolbar.setBackgroundColor(color);
        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mActivity.getWindow().setStatusBarColor(color);
    }

    private void setToolbarBackgroundFrameImage(@DrawableRes int imageResId) {
        if (mToolbarBackgroundImage == null) return;
        if (imageResId != 0) {
            mToolbarBackgroundImage.setImageResource(imageResId);
        } else {
            mToolbarBackgroundImage.setImageDrawable(null);
        }
    }

    /**
     * If non-zero, sets the title for the toolbar,
     * otherwise sets the title to null
     */
    private void setToolbarTitle(@StringRes int titleResId) {
        if (titleResId != 0) {
            mToolbar.setTitle(titleResId);
        } else {
            mToolbar.setTitle(null);
        }
    }

    public void setHomeButtonEnabled(boolean enabled) {
        ActionBar actionBar = mActivity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(enabled);
            actionBar.setHomeButtonEnabled(enabled);
        }
    }

    public void setTitle(@StringRes int titleResId) {
        mToolbar.setTitle(titleResId);
    }

    public void setTitle(CharSequence title) {
        mToolbar.setTitle(title);
    }

    /**
     * Customizes the toolbar based on the contents of a bundle. A null or empty bundle leaves
     * the toolbar settings unchanged.
     *
     * @param args The contents of the bundle to use
     * @param child The view to host in the toolbar, null to remove the current one
     */
    public void customizeToolbarView(Bundle args, View child) {
        // Ratios missing from the bundle default to 1 and the background color to the theme color.
        // The title, drawable and frame image ids default to 0, which clears the title and the
        // image.
        if (args != null && !args.isEmpty()) {
            float heightRatio = args.getFloat("toolbar_height_ratio", 1f);
            float widthRatio = args.getFloat("toolbar_width_ratio", 1f);
            setToolbarFrameLayoutParams(widthRatio, heightRatio);
            // The color is set before the drawable, so a nonzero drawable overrides it, while a
            // zero drawable keeps the color.
            setToolbarBackgroundColor(args.getInt("toolbar_background_color", mDefaultBackgroundColor));
            int drawableResId = args.getInt("toolbar_background_drawable_res_id", 0);
            if (drawableResId != 0) {
                setToolbarBackgroundDrawable(drawableResId);
            }
            setToolbarTitle(args.getInt("toolbar_title_res_id", 0));
            setToolbarBackgroundFrameImage(args.getInt("toolbar_background_frame_image_res_id", 0));
        }

        if (child != null) {
            // Only the first child is hosted; passing a different view while one is attached
            // leaves the attached one in place. It is added at full width and its own height.
            if (mToolbarChildView == null) {
                mToolbarChildView = child;
                mToolbar.addView(mToolbarChildView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        } else {
            mToolbar.removeView(mToolbarChildView);
            mToolbarChildView = null;
        }
    }

    private void collapseToolbarView(float heightRatio) {
        collapseToolbarView(heightRatio, 500);
    }

    public void hideToolbarView() {
        if (mToolbarFrameLayout == null) return;
        mToolbarFrameLayout.setVisibility(View.GONE);
    }

    public void showToolbarView() {
        if (mToolbarFrameLayout == null) return;
        mToolbarFrameLayout.setVisibility(View.VISIBLE);
    }

    public void collapseToolbarView(float heightRatio, long millis) {
        if (mToolbarFrameLayout == null) return;
        // The target height is a ratio of the cached default height; for example, 0.25 of 200 px
        // collapses to 50 px.
        int minValue = (int) (heightRatio * getDefaultFrameLayoutHeight());
        AnimUtil.verticalCollapse(mToolbarFrameLayout, millis, null, minValue, null);
    }

    private void expandToolbarView(float minHeightRatio, float maxHeightRatio) {
        expandToolbarView(minHeightRatio, maxHeightRatio, 500);
    }

    public void expandToolbarView(float minHeightRatio, float maxHeightRatio, long millis) {
        if (mToolbarFrameLayout == null) return;
        int minValue = (int) (minHeightRatio * getDefaultFrameLayoutHeight());
        int maxValue = (int) (maxHeightRatio * getDefaultFrameLayoutHeight());
        // Both bounds come from the same cached height, so 0.5 to 1 of 200 px animates from 100 px
        // to 200 px.
        AnimUtil.verticalExpand(mToolbarFrameLayout, millis, minValue, maxValue, null);
    }

    /**
     * Applies an empty Bundle to the {@link RIQToolbarController}, which removes the
     * toolbar child view, and re-enables the toolbar shadow.
     */
    public void resetToolbarView() {
        // Bundle.EMPTY is empty, so customizeToolbarView skips every size, color and title change
        // and only detaches the child; those settings keep their last values.
        customizeToolbarView(Bundle.EMPTY, null);
        setShadowEnabled(true);
    }

    /**
     * Enables or disables the toolbar shadow and elevation based on the parameter
     *
     * @param visible A boolean indicating the visibility of the toolbar shadow
     */
    public void setShadowEnabled(boolean visible) {
        // Shadow and elevation change together: the shadow container's foreground draws the
        // visible shadow and the frame's elevation uses the toolbar_elevation dimension, while
        // false clears both.
        if (visible) {
            if (mToolbarShadow != null) {
                mToolbarShadow.setForeground(ContextCompat.getDrawable(mActivity, R.drawable.bottom_shadow));
            }
            if (mToolbarFrameLayout != null) {
                mToolbarFrameLayout.setElevation(mActivity.getResources()
                        .getDimensionPixelSize(R.dimen.toolbar_elevation));
            }
        } else {
            if (mToolbarShadow != null) {
                mToolbarShadow.setForeground(null);
            }
            if (mToolbarFrameLayout != null) {
                mToolbarFrameLayout.setElevation(0f);
            }
        }
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public ActionBar getActionBar() {
        return mActivity.getSupportActionBar();
    }

    /**
     * Returns the View to be hosted in the Toolbar frame
     *
     * @param toolbarResId The resource ID of the toolbar child view's layout
     * @return The View to be hosted in the Toolbar frame
     */
    public static View inflateToolbarView(Context context, @LayoutRes int toolbarResId) {
        // Inflates with a clone of the system inflater themed with ToolbarTheme, so the view takes
        // that theme's attributes. With no parent, the root's layout attributes from the layout
        // file are not applied; customizeToolbarView supplies size params when it adds the view.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(context, R.style.ToolbarTheme);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater = inflater.cloneInContext(contextThemeWrapper);
        return inflater.inflate(toolbarResId, null);
    }
}
