/*
 * Draws one attachment as a tile whose image is either a loaded bitmap or a default icon, with the
 * name and size text beneath it. A bitmap loader works through the holder methods: it reads the
 * image view's size, asks whether a load has started, and then delivers a bitmap or reports a
 * failure. mDefaultThumbnailSet links the two halves, since updateInfoText and the thumbnail
 * setters both use it to decide whether the text stays visible.
 */
package com.android.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.mail.providers.Attachment;
import com.calvovik.android.R;

/**
 * A square tile of an attachment: its thumbnail or an icon, and under it the name and size.
 * Images show their name only when the tile is told to always show it.
 */
public class AttachmentTile extends RelativeLayout implements RIQAttachmentBitmapHolder {
    protected Attachment mAttachment;
    protected ImageView mIcon;
    protected TextView mTitle;
    protected TextView mSubtitle;
    private boolean mAlwaysShowInfoText;
    /**
     * Starts true so the name and size show while no bitmap has arrived.
     */
    private boolean mDefaultThumbnailSet = true;
    /**
     * Only stored here; it is set and read through the holder methods.
     */
    private boolean mBitmapLoadTaskStarted;

    public AttachmentTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The views are looked up once the layout has inflated, and the setters below assume this
        // has run.
        mIcon = (ImageView) findViewById(R.id.attachment_tile_image);
        mTitle = (TextView) findViewById(R.id.attachment_tile_title);
        mSubtitle = (TextView) findViewById(R.id.attachment_tile_subtitle);
    }

    public void setAlwaysShowInfoText(boolean alwaysShowInfoText) {
        mAlwaysShowInfoText = alwaysShowInfoText;
    }

    /** Shows the name and the size, for files, or for images when always shown. */
    protected void updateInfoText(CharSequence name, CharSequence size) {
        mTitle.setText(name);
        mSubtitle.setText(size);
        // Example: a file tile keeps the default icon, so its text shows; an image tile that
        // already has its bitmap hides the text unless always-show is set.
        final int visibility = mAlwaysShowInfoText || mDefaultThumbnailSet ? VISIBLE : GONE;
        mTitle.setVisibility(visibility);
        mSubtitle.setVisibility(visibility);
    }

    @Override
    public boolean bitmapSetToDefault() {
        return mDefaultThumbnailSet;
    }

    @Override
    public ContentResolver getResolver() {
        return getContext().getContentResolver();
    }

    @Override
    public boolean isBitmapLoadTaskStarted() {
        return mBitmapLoadTaskStarted;
    }

    @Override
    public void setBitmapLoadTaskStarted(boolean started) {
        mBitmapLoadTaskStarted = started;
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        // A null bitmap is ignored, leaving the current image and text as they were.
        if (bitmap == null) {
            return;
        }
        mIcon.setImageBitmap(bitmap);
        // Center-crop fills the square tile with the bitmap, while the default icon below is
        // centred without scaling.
        mIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mDefaultThumbnailSet = false;
        if (!mAlwaysShowInfoText) {
            mTitle.setVisibility(GONE);
            mSubtitle.setVisibility(GONE);
        }
    }

    @Override
    public void setThumbnailToDefault() {
        mIcon.setImageResource(android.R.drawable.ic_menu_agenda);
        mIcon.setScaleType(ImageView.ScaleType.CENTER);
        mDefaultThumbnailSet = true;
        mTitle.setVisibility(VISIBLE);
        mSubtitle.setVisibility(VISIBLE);
    }

    @Override
    public int getThumbnailWidth() {
        // View sizes are zero until the tile has been laid out.
        return mIcon.getWidth();
    }

    @Override
    public int getThumbnailHeight() {
        return mIcon.getHeight();
    }

    @Override
    public void thumbnailLoadFailed() {
        // A failed load falls back to the default icon, which also makes the text visible again.
        setThumbnailToDefault();
    }
}
