/*
 * Loads an attachment's image preview off the UI thread and hands it to a bitmap holder.
 * setupThumbnailPreview is the entry point: it reuses a cached bitmap unless the downloaded size
 * has changed since the previous attachment, shows the default image for non-images or a
 * zero-sized slot, and otherwise starts a task for the holder. The holder's task-started flag is
 * set in onPreExecute and cleared in onPostExecute, so a second task is not started while one is
 * running. In the background the thumbnail URI is tried first and the content URI second, each
 * decoded with subsampling and EXIF rotation.
 */
package com.android.mail.ui;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;

import com.android.ex.photo.util.Exif;
import com.android.ex.photo.util.ImageUtils;
import com.android.mail.providers.Attachment;
import com.android.mail.utils.LogTag;
import com.android.mail.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;

public class RIQThumbnailLoadTask extends AsyncTask<Uri, Void, Bitmap> {
    private static final String LOG_TAG = LogTag.getLogTag();

    private final RIQAttachmentBitmapHolder mHolder;
    private final int mWidth;
    private final int mHeight;

    public static void setupThumbnailPreview(final RIQAttachmentTile.AttachmentPreviewCache cache,
                                             final RIQAttachmentBitmapHolder holder, final Attachment attachment,
                                             final Attachment prevAttachment) {
        // A changed download size means the cached bitmap may come from a partial file, so the
        // cache is bypassed.
        final boolean changed = prevAttachment != null && attachment.downloadedSize != prevAttachment.downloadedSize;
        if(cache != null && !changed) {
            final Bitmap prevCacheBitmap = cache.get(attachment);
            if(prevCacheBitmap != null) {
                holder.setThumbnail(prevCacheBitmap);
                return;
            }
        }

        final int thumbnailWidth = holder.getThumbnailWidth();
        final int thumbnailHeight = holder.getThumbnailHeight();

        // The sample-size computation in loadBitmap divides by these sizes, so a zero width or
        // height gets the default image instead.
        if(attachment == null || thumbnailWidth == 0 || thumbnailHeight == 0 ||
                !ImageUtils.isImageMimeType(attachment.getContentType())) {
            holder.setThumbnailToDefault();
            return;
        }

        final Uri thumbnailUri = attachment.thumbnailUri;
        final Uri contentUri = attachment.contentUri;

        attachment.getIdentifierUri();
        if(prevAttachment != null) {
            prevAttachment.getIdentifierUri();
        }
        if((thumbnailUri != null || contentUri != null) && !holder.isBitmapLoadTaskStarted()) {
            // Argument order matters: doInBackground reads the thumbnail URI at index 0 and the
            // content URI at index 1, and either may be null.
            new RIQThumbnailLoadTask(holder, thumbnailWidth, thumbnailHeight)
                    .execute(thumbnailUri, contentUri);
        }

        // With neither URI there is nothing to load, so the default image is set, skipping the
        // call when it is already showing.
        if(thumbnailUri == null && contentUri == null && !holder.bitmapSetToDefault()) {
            holder.setThumbnailToDefault();
        }
    }

    private RIQThumbnailLoadTask(final RIQAttachmentBitmapHolder holder, final int width, final int height) {
        this.mHolder = holder;
        this.mWidth = width;
        this.mHeight = height;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // AsyncTask runs this on the UI thread inside execute(), so the flag is already set before
        // setupThumbnailPreview can be called again for the same holder.
        this.mHolder.setBitmapLoadTaskStarted(true);
    }

    @Override
    protected Bitmap doInBackground(final Uri... uris) {
        final Uri thumbnailUri = uris[0];
        final Uri contentUri = uris[1];

        // A null thumbnail URI or a failed decode returns null here, and the full content is then
        // decoded as the fallback.
        final Bitmap thumbBitmap = loadBitmap(thumbnailUri);
        if(thumbBitmap != null) {
            return thumbBitmap;
        }

        return loadBitmap(contentUri);
    }

    private Bitmap loadBitmap(final Uri uri) {
        if(uri == null) {
            LogUtils.e(LOG_TAG, "Attempting to load bitmap for null uri");
            return null;
        }

        // Orientation is read through a separate stream before the descriptor is opened; 0 means
        // no rotation.
        final int orientation = getOrientation(uri);

        AssetFileDescriptor fd = null;
        try {
            fd = this.mHolder.getResolver().openAssetFileDescriptor(uri, "r");
            // Cancellation is checked between each costly step, so a cancelled task stops early
            // and returns null.
            if(isCancelled() || fd == null) {
                return null;
            }

            // First pass reads only the image bounds to pick a sample size.
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inDensity = DisplayMetrics.DENSITY_LOW;
            BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null,
                    options);
            if(isCancelled()) {
                return null;
            }

            // The bounds pass leaves outWidth and outHeight at -1 when the data cannot be decoded,
            // and null is then returned.
            if(options.outWidth != -1 && options.outHeight != -1) {
                options.inJustDecodeBounds = false;
                // Takes the smaller of the two ratios, each at least 1, so neither side shrinks
                // below the slot; for example, a 4000x3000 source for a 200x100 slot gives min(20,
                // 30) = 20.
                options.inSampleSize = Math.min(
                        Math.max(options.outWidth / this.mWidth, 1), Math.max(
                                options.outHeight / this.mHeight, 1));
                LogUtils.d(LOG_TAG, "in background, src w/h=%d/%d dst w/h=%d/%d, divider=%d",
                        options.outWidth, options.outHeight, this.mWidth, this.mHeight,
                        options.inSampleSize);
                final Bitmap result = BitmapFactory.decodeFileDescriptor(
                        fd.getFileDescriptor(), null, options);
                if(result != null && orientation != 0) {
                    final Matrix m = new Matrix();
                    m.postRotate(orientation);
                    // Rotates by the EXIF angle with filtering and returns the new bitmap built
                    // from the decoded result.
                    return Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), m, true);
                }
                return result;
            }

        } catch(final Throwable t) {
            LogUtils.i(LOG_TAG, "Unable to decode thumbnail %s: %s %s", uri, t.getClass(), t.getMessage());
        } finally {
            // The descriptor is closed on every path, including the early returns for
            // cancellation.
            if(fd != null) {
                try {
                    fd.close();
                } catch(final IOException e) {
                    LogUtils.e(LOG_TAG, e, "");
                }
            }
        }

        return null;
    }

    private int getOrientation(final Uri uri) {
        if(uri == null) {
            return 0;
        }

        InputStream is = null;
        try {
            is = this.mHolder.getResolver().openInputStream(uri);
            return Exif.getOrientation(is, -1);
        } catch(final Throwable t) {
            LogUtils.i(LOG_TAG, "Unable to get orientation of thumbnail %s: %s %s", uri, t.getClass(),
                    t.getMessage());
        } finally {
            if(is != null) {
                try {
                    is.close();
                } catch(final IOException e) {
                    LogUtils.e(LOG_TAG, e, "error attemtping to close input stream");
                }
            }
        }

        // Any failure to open or parse the stream counts as no rotation.
        return 0;
    }

    @Override
    protected void onPostExecute(final Bitmap bitmap) {
        // Cleared first, so a later setupThumbnailPreview call for this holder can start a new
        // task.
        this.mHolder.setBitmapLoadTaskStarted(false);

        if(bitmap == null) {
            LogUtils.d(LOG_TAG, "back in UI thread, decode failed or file does not exist");
            // A null result covers both missing URIs and decode failures.
            this.mHolder.thumbnailLoadFailed();
        } else {
            LogUtils.d(LOG_TAG, "back in UI thread, decode success, w/h=%d/%d",
                    bitmap.getWidth(), bitmap.getHeight());
            this.mHolder.setThumbnail(bitmap);
        }
    }



}
