/*
 * Draws an event's title and subtitle on a CalendarEventDrawable background, showing only whole
 * lines that fit the height, with an optional lock icon in the bottom corner. The setters record
 * changes, set mLayoutInvalid and invalidate. onDraw rebuilds both StaticLayouts only when that
 * flag is set or the usable width changed. While attached, the view is registered with the shared
 * CalendarProperties, whose setHourHeightInPx callback picks text sizes from the hour height.
 */
package com.android.calendar.day.event;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.android.calendar.day.CalendarProperties;
import com.android.calendar.day.CalendarPropertyListener;
import com.calvovik.android.R;
import com.calvovik.android.ui.TypefaceUtil;

/**
 * View for drawing an event in the day view schedule.
 */
public class DayEventView extends View implements CalendarPropertyListener {

    private boolean mDrawLockIcon;
    private Drawable mLockedDrawable;

    String mTitle;
    String mSubtitle;
    /**
     * Set by any change to text, paint or lock state; cleared when onDraw rebuilds the layouts.
     */
    boolean mLayoutInvalid;

    StaticLayout mTitleLayout;
    StaticLayout mSubtitleLayout;

    private int mExtraSmallTextSize;
    private int mSmallTextSize;
    private int mMediumTextSize;
    private int mMaxHourHeightInPx;

    /** Paints for the big text ("title"). */
    private TextPaint mTitlePaint;

    /** Paints for the small text ("subtitle"). */
    private TextPaint mSubtitlePaint;

    int mTitleTextSize;
    int mSubtitleTextSize;
    /**
     * Text width used for the cached layouts; a different width forces a rebuild.
     */
    int mLastWidth = 0;

    CalendarProperties mCalendarProperties;
    private boolean mStrikeThroughEnabled;
    /**
     * Starts at 0, so a first call with color 0 and no strike-through changes nothing.
     */
    int mTextColor = 0;

    public DayEventView(Context context) {
        super(context);
        init(context, null);
    }

    @Override
    protected void onAttachedToWindow() {
        // mCalendarProperties is set in init during construction, so it exists before attach.
        mCalendarProperties.addListener(this);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach keeps the shared properties from calling back into detached
        // views.
        mCalendarProperties.removeListener(this);
        super.onDetachedFromWindow();
    }

    private void init(Context context, AttributeSet attrs) {
        setBackground(new CalendarEventDrawable(context));

        Resources r = context.getResources();

        // Padding is applied on all four sides and is subtracted from the canvas size in onDraw.
        int p = context.getResources().getDimensionPixelSize(R.dimen.padding_small);
        setPadding(p, p, p, p);

        TypefaceUtil typefaceUtil = TypefaceUtil.getInstance(context);

        mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTitlePaint.setTypeface(typefaceUtil.getTypeface(context.getString(R.string
                .font_primary_bold)));

        mSubtitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mSubtitlePaint.setTypeface(typefaceUtil.getTypeface(context.getString(R.string
                .font_primary_regular)));

        mMaxHourHeightInPx = r.getDimensionPixelSize(R.dimen.day_view_max_dp_per_hour);
        mExtraSmallTextSize = r.getDimensionPixelSize(R.dimen.day_view_event_text_size_extra_small);
        mSmallTextSize = r.getDimensionPixelSize(R.dimen.day_view_event_text_size_small);
        mMediumTextSize = r.getDimensionPixelSize(R.dimen.day_view_event_text_size_medium);

        mLockedDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ift_locked_marker_owner);
        mLockedDrawable.setBounds(0, 0, mLockedDrawable.getIntrinsicWidth(), mLockedDrawable
                .getIntrinsicHeight());

        mCalendarProperties = CalendarProperties.getInstance(context);
    }

    public void setText(String title, String subtitle) {
        if (!TextUtils.equals(mTitle, title) || !TextUtils.equals(mSubtitle, subtitle)) {
            mTitle = title;
            mSubtitle = subtitle;
            mLayoutInvalid = true;
            invalidate();
        }
    }

    public void setTextSettings(int color, boolean strikeThrough) {
        if (color != mTextColor || strikeThrough != mStrikeThroughEnabled) {
            mTextColor = color;
            mStrikeThroughEnabled = strikeThrough;
            mTitlePaint.setColor(mTextColor);
            mSubtitlePaint.setColor(mTextColor);
            if (strikeThrough) {
                // Strike-through is applied to the title only; the subtitle gets the color alone.
                mTitlePaint.setFlags(mTitlePaint.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                mTitlePaint.setFlags(mTitlePaint.getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            }

            mLayoutInvalid = true;
            invalidate();
        }
    }

    public void setTextSize(int textSize, int subtextSize) {
        if (textSize != mTitleTextSize || subtextSize != mSubtitleTextSize) {
            mTitleTextSize = textSize;
            mSubtitleTextSize = subtextSize;
            mTitlePaint.setTextSize(textSize);
            mSubtitlePaint.setTextSize(subtextSize);
            mLayoutInvalid = true;
            invalidate();
        }
    }

    public void setLocked(boolean lock){
        if (mDrawLockIcon != lock) {
            mDrawLockIcon = lock;
            // Locking changes the text width, because the icon width is taken from it in onDraw.
            mLayoutInvalid = true;
        }
        invalidate();
    }

    /**
     * Draws the title and subtitle lines that fit in the available height, and the lock icon if set.
     * **/
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int availableWidth = canvas.getWidth() - getPaddingStart() - getPaddingEnd();
        int availableHeight = canvas.getHeight() - getPaddingTop() - getPaddingBottom();
        // Text is narrowed by the icon width so the icon, drawn at that width, does not overlap
        // it.
        if (mDrawLockIcon)
            availableWidth -= mLockedDrawable.getIntrinsicWidth();

        if (mLayoutInvalid || mLastWidth != availableWidth) {
            mLayoutInvalid = false;
            mLastWidth = availableWidth;

            // A layout is built only for non-null text and positive width; otherwise it is null
            // and skipped when drawing. The layouts use a spacing multiplier of 1, one extra pixel
            // per line and included font padding.
            if (mTitle != null && availableWidth > 0)
                mTitleLayout = new StaticLayout(mTitle, mTitlePaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
            else
                mTitleLayout = null;

            if (mSubtitle != null && availableWidth > 0)
                mSubtitleLayout = new StaticLayout(mSubtitle, mSubtitlePaint, availableWidth, Layout.Alignment.ALIGN_NORMAL, 1, 1, true);
            else
                mSubtitleLayout = null;
        }

        // y ends as the bottom of the last title line that fits fully; e.g. with height 40 and
        // line bottoms 18, 36, 54, y becomes 36.
        int y = 0;
        boolean preventSubtitleDraw = false;
        if (mTitleLayout != null) {
            for (int i = 0; i < mTitleLayout.getLineCount(); i++) {
                int newY = mTitleLayout.getLineBottom(i);
                if (newY > availableHeight) {
                    // If any title line is cut off, the subtitle is not drawn at all.
                    preventSubtitleDraw = true;
                    break;
                }
                y = newY;
            }
            canvas.save();
            canvas.translate(getPaddingStart(), getPaddingTop());
            // Clipping to y hides the partly fitting line, which the layout would otherwise draw.
            canvas.clipRect(0, 0, availableWidth, y);
            mTitleLayout.draw(canvas);
            canvas.restore();
        }

        if (!preventSubtitleDraw && mSubtitleLayout != null) {
            // The subtitle starts below the last whole title line, or at the top when there is no
            // title; e.g. start 18, height 40 and subtitle bottoms 14, 28 keep one line, since
            // 18+14 fits but 18+28=46 does not.
            int subTitleStartY = y;
            int subtitleY = 0;
            for (int i = 0; i < mSubtitleLayout.getLineCount(); i++) {
                int newY = mSubtitleLayout.getLineBottom(i);
                if (subTitleStartY + newY > availableHeight)
                    break;
                subtitleY = newY;
            }
            canvas.save();
            canvas.translate(getPaddingStart(), getPaddingTop() + subTitleStartY);
            canvas.clipRect(0, 0, availableWidth, subtitleY);
            mSubtitleLayout.draw(canvas);
            canvas.restore();
        }

        if (mDrawLockIcon) {
            canvas.save();
            // The icon's left edge sits at the reduced text width and its bottom at
            // availableHeight, in canvas coordinates.
            canvas.translate(availableWidth, availableHeight - mLockedDrawable.getIntrinsicHeight());
            canvas.clipRect(0, 0, mLockedDrawable.getIntrinsicWidth(), mLockedDrawable.getIntrinsicHeight());
            mLockedDrawable.draw(canvas);
            canvas.restore();
        }
    }

    @Override
    public void setHourHeightInPx(int hourHeight) {
        // Sizes switch only above half the maximum; e.g. with a maximum of 120px, 60px gives small
        // sizes and 61px gives medium.
        float percentage = (float)hourHeight / mMaxHourHeightInPx;
        int textSize;
        int subtextSize;
        if (percentage > .5) {
            textSize = mMediumTextSize;
            subtextSize = mSmallTextSize;
        } else {
            textSize = mSmallTextSize;
            subtextSize = mExtraSmallTextSize;
        }
        // setTextSize returns early when the sizes are unchanged, so repeated callbacks cost
        // nothing.
        setTextSize(textSize, subtextSize);
    }
}
