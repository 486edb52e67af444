/*
 * Shows an attachment's name and size on a tile and hands its thumbnail to a cache shared with the
 * caller. render records the attachment and the cache, then calls RIQThumbnailLoadTask. Each
 * non-null thumbnail later given to setThumbnail is stored in that cache under the current
 * attachment. render must run before setThumbnail can store anything, because both fields start as
 * null.
 */
package com.android.mail.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.Formatter;
import android.util.AttributeSet;

import androidx.core.text.BidiFormatter;

import com.android.mail.providers.Attachment;

/**
 * An attachment tile whose thumbnail is kept in a cache, so a tile made again for the same
 * attachment shows it at once.
 */
public abstract class RIQAttachmentTile extends AttachmentTile {

    /** A thumbnail made for an attachment. */
    public static class AttachmentPreview {
        /**
         * The attachment's identifier uri as a string, so a preview can be matched to an
         * attachment by value.
         */
        public final String attachmentIdentifier;
        public final Bitmap preview;

        public AttachmentPreview(Attachment attachment, Bitmap preview) {
            this.attachmentIdentifier = attachment.getIdentifierUri().toString();
            this.preview = preview;
        }
    }

    /** Keeps the thumbnails of attachments. */
    public interface AttachmentPreviewCache {
        void set(Attachment attachment, Bitmap preview);

        Bitmap get(Attachment attachment);
    }

    private AttachmentPreviewCache mAttachmentPreviewCache;

    public RIQAttachmentTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the attachment, loading its thumbnail unless the cache has it. */
    public void render(Attachment attachment, AttachmentPreviewCache cache,
            BidiFormatter bidiFormatter) {
        // Kept before mAttachment is replaced, so the thumbnail setup gets both the new attachment
        // and the one the tile showed before.
        final Attachment previous = mAttachment;
        mAttachment = attachment;
        mAttachmentPreviewCache = cache;
        updateInfoText(bidiFormatter.unicodeWrap(attachment.getName()),
                Formatter.formatShortFileSize(getContext(), attachment.size));
        RIQThumbnailLoadTask.setupThumbnailPreview(cache, this, attachment, previous);
    }

    @Override
    public void setThumbnail(Bitmap bitmap) {
        super.setThumbnail(bitmap);
        // Stores only real bitmaps, and only once render has set both the cache and the
        // attachment; a call made before render caches nothing.
        if (bitmap != null && mAttachmentPreviewCache != null && mAttachment != null) {
            mAttachmentPreviewCache.set(mAttachment, bitmap);
        }
    }

    public Attachment getAttachment() {
        return mAttachment;
    }
}
