/*
 * Draws a contact as a circle: the decoded photo scaled into the bounds when one is held, else a
 * tile colored from the contact's address with its first letter. bind starts each contact: it
 * drops the previous request, then takes the photo from the BitmapCache at once or asks the
 * ContactResolver, which later calls onDecodeComplete. The drawable holds one reference on its
 * current ReusableBitmap and releases it whenever the bitmap changes, on unbind and for results of
 * an old request. The cache, resolver and decode size are set before bind; without a cache or
 * resolver only the tile is drawn.
 */
package com.android.mail.bitmap;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.android.bitmap.BitmapCache;
import com.android.bitmap.RequestKey;
import com.android.bitmap.ReusableBitmap;

/**
 * A contact's round photo, asked of the contact resolver; until it comes (or when there is
 * none) a colored circle with the contact's initial.
 */
public class ContactDrawable extends Drawable implements ContactDrawableInterface {
    /**
     * The tile color is picked by index from the hash of the contact's address, so reordering or
     * resizing this array changes every contact's color.
     */
    private static final int[] TILE_COLORS = {0xFFDB4437, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7,
            0xFF3F51B5, 0xFF4285F4, 0xFF039BE5, 0xFF0097A7, 0xFF009688, 0xFF0F9D58, 0xFF689F38,
            0xFFEF6C00, 0xFFFF5722, 0xFF757575};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private BitmapCache mCache;
    private ContactResolver mResolver;
    private ContactRequest mRequest;
    private ReusableBitmap mBitmap;
    private int mDecodeWidth;
    private int mDecodeHeight;

    public ContactDrawable(Resources res) {
        mTextPaint.setColor(0xFFFFFFFF);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setBitmapCache(BitmapCache cache) {
        mCache = cache;
    }

    public void setContactResolver(ContactResolver resolver) {
        mResolver = resolver;
    }

    public void setDecodeDimensions(int width, int height) {
        mDecodeWidth = width;
        mDecodeHeight = height;
    }

    @Override
    public int getDecodeWidth() {
        return mDecodeWidth;
    }

    @Override
    public int getDecodeHeight() {
        return mDecodeHeight;
    }

    /** Shows the contact: the cached photo at once, else the initial while the photo is looked up. */
    public void bind(String email, String name) {
        ContactRequest request = new ContactRequest(name, email);
        // ContactRequest equality compares only the e-mail, so the name is checked too; the same
        // address with a new name still rebinds so the letter is redrawn.
        if (request.equals(mRequest) && TextUtils.equals(name, mRequest.getName())) {
            return;
        }
        // Runs before mRequest is replaced, so the resolver is told to drop the old request and
        // the old photo's reference is released.
        unbind();
        mRequest = request;
        if (mCache != null && mCache.containsKey(request)) {
            // A cached photo is shown without asking the resolver.
            setBitmap(mCache.get(request, true));
        } else if (mResolver != null && !TextUtils.isEmpty(email)) {
            // Without an address nothing is looked up and the tile stays.
            mResolver.add(request, this);
        }
        invalidateSelf();
    }

    private void unbind() {
        if (mRequest != null && mResolver != null) {
            mResolver.remove(mRequest, this);
        }
        setBitmap(null);
        mRequest = null;
    }

    private void setBitmap(ReusableBitmap bitmap) {
        // The old bitmap is released only when a different one comes in, so setting the same
        // bitmap twice does not release a reference this drawable still uses.
        if (mBitmap != null && mBitmap != bitmap) {
            mBitmap.releaseReference();
        }
        mBitmap = bitmap;
    }

    @Override
    public void onDecodeComplete(RequestKey key, ReusableBitmap result) {
        // Requests compare by e-mail, so a result for an earlier contact is ignored; its reference
        // is released so the bitmap is not held by no one.
        if (key.equals(mRequest)) {
            setBitmap(result);
            invalidateSelf();
        } else if (result != null) {
            result.releaseReference();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect b = getBounds();
        if (b.isEmpty()) {
            return;
        }
        // The radius is half the shorter side, e.g. bounds of 100 by 60 give 30.
        final float r = Math.min(b.width(), b.height()) / 2f;
        if (mBitmap != null && mBitmap.bmp != null) {
            Bitmap bmp = mBitmap.bmp;
            BitmapShader shader = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            // CENTER keeps the photo's aspect and fits it inside the bounds, e.g. a 200 by 100
            // photo in 80 by 80 bounds is scaled by 0.4 to 80 by 40 and centered; CLAMP fills the
            // rest of the circle with the edge pixels.
            mMatrix.setRectToRect(new android.graphics.RectF(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new android.graphics.RectF(b), Matrix.ScaleToFit.CENTER);
            shader.setLocalMatrix(mMatrix);
            mPaint.setShader(shader);
            canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, mPaint);
            // Removing the shader keeps the tile branch from painting with the photo.
            mPaint.setShader(null);
            return;
        }
        // The color follows the e-mail when there is one, so a contact keeps its color whatever
        // name it shows.
        String key = mRequest == null ? null : (mRequest.getEmail() != null ? mRequest.getEmail() : mRequest.getName());
        // hashCode may be negative, so the remainder can be too; abs brings it into 0..13, e.g. a
        // remainder of -5 picks index 5.
        mPaint.setColor(TILE_COLORS[key == null ? 0 : Math.abs(key.hashCode() % TILE_COLORS.length)]);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), r, mPaint);
        // The letter prefers the name and falls back to the e-mail; no letter is drawn when the
        // first character is not a letter or digit.
        String name = mRequest == null ? null : (TextUtils.isEmpty(mRequest.getName()) ? mRequest.getEmail() : mRequest.getName());
        if (!TextUtils.isEmpty(name) && Character.isLetterOrDigit(name.charAt(0))) {
            mTextPaint.setTextSize(r);
            String letter = name.substring(0, 1).toUpperCase();
            // ascent is negative, so subtracting half of descent plus ascent moves the baseline
            // down and centers the letter's height on the circle's center.
            canvas.drawText(letter, b.exactCenterX(), b.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2, mTextPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha fades the letter with the circle; the color filter only reaches the circle paint.
        mPaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
