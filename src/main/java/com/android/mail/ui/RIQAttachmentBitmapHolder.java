/*
 * Describes an object that holds an attachment thumbnail: it supplies a content resolver and a
 * target size, takes a loaded or default bitmap, and tracks whether loading started.
 */
package com.android.mail.ui;

import android.content.ContentResolver;
import android.graphics.Bitmap;

public interface RIQAttachmentBitmapHolder {
    boolean bitmapSetToDefault();
    ContentResolver getResolver();
    boolean isBitmapLoadTaskStarted();
    void setThumbnail(Bitmap bmp);
    void setThumbnailToDefault();
    void setBitmapLoadTaskStarted(boolean started);
    int getThumbnailWidth();
    int getThumbnailHeight();
    void thumbnailLoadFailed();
}
