/*
 * Produces a tinted, blurred snapshot of a view away from the main thread. execute() hands this
 * instance to a cached thread pool. run() then refreshes the view's drawing cache and draws it
 * scaled down by the sampling factor with the color applied as SRC_ATOP. It blurs the result with
 * RenderScript's intrinsic blur, scales it back to the view's measured size, and posts the bitmap
 * to the listener on the main looper. The RenderScript context is a static shared by all
 * instances; it is created lazily under the class lock and destroyed by clean().
 */
package com.calvovik.android.contactiq;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class RIQBlur implements Runnable {
    private View mView;
    /**
     * Passed straight to ScriptIntrinsicBlur.setRadius, which accepts radii greater than 0 and up
     * to 25.
     */
    private int mRadius;
    /**
     * Integer divisor for width and height and must be positive; for example, 4 turns a 1080x600
     * view into a 270x150 working bitmap.
     */
    private int mSampling;
    private int mColor;
    private ExecutorService mThreadPool;
    private static RenderScript sRenderScript;
    /**
     * Used only to create the shared RenderScript context.
     */
    private WeakReference<Context> mBlurReference;
    private Listener mListener;

    interface Listener {
        void onBlurFinished (Bitmap bitmap);
    }

    RIQBlur (Listener listener, int rad, int samp, int color, View v) {
        // Each instance gets its own pool; a cached pool reuses idle threads for later execute()
        // calls on the same instance.
        mThreadPool = Executors.newCachedThreadPool();
        mRadius = rad;
        mSampling = samp;
        mColor = color;
        mView = v;
        mBlurReference = new WeakReference<>(mView.getContext());
        mListener = listener;
    }

    public void execute() {
        mThreadPool.execute(this);
    }

    @Override
    public void run() {
        prepareDrawingCache();
        // The cache was just destroyed, so getDrawingCache rebuilds it from the view's current
        // content.
        final Bitmap output = scaleAndBlurBitmap(mView.getDrawingCache());
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The output is null when the measured size divided by the sampling factor is 0 in
                // either dimension; in that case the listener is not called at all.
                if (output != null) {
                    mListener.onBlurFinished(output);
                }
            }
        });
    }

    /**
     * Destroying the existing cache after enabling it keeps the next getDrawingCache call from
     * returning a stale bitmap; low quality keeps the capture cheap.
     */
    private void prepareDrawingCache() {
        mView.setDrawingCacheEnabled(true);
        mView.destroyDrawingCache();
        mView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    }

    private Bitmap scaleAndBlurBitmap(Bitmap b) {
        int newWidth = mView.getMeasuredWidth() / mSampling;
        int newHeight = mView.getMeasuredHeight() / mSampling;

        if (newWidth > 0 && newHeight > 0) {
            Bitmap overlay = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(overlay);
            // Scaling the canvas by 1/sampling lets the full-size bitmap be drawn at 0,0 and fill
            // the smaller overlay exactly.
            canvas.scale(1F / mSampling, 1F / mSampling);
            Paint paint = new Paint();
            paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // SRC_ATOP tints each drawn pixel with mColor while keeping that pixel's own alpha.
            paint.setColorFilter(new PorterDuffColorFilter(mColor, PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(b, 0, 0, paint);
            Bitmap blurred = renderscriptBlur(overlay);
            // The blurred small bitmap is scaled back up with filtering to the view's measured
            // size; the intermediate is recycled and the listener receives the new bitmap.
            Bitmap result = Bitmap.createScaledBitmap(blurred, mView.getMeasuredWidth(), mView.getMeasuredHeight(), true);
            blurred.recycle();

            return result;
        }
        return null;
    }

    private Bitmap renderscriptBlur(Bitmap b) {
        // Blur it using Renderscript
        synchronized (RIQBlur.class) {
            if (sRenderScript == null) {
                sRenderScript = RenderScript.create(mBlurReference.get());
            }
        }
        Allocation input = Allocation.createFromBitmap(
                sRenderScript,
                b, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT);

        Allocation output = Allocation.createTyped(sRenderScript, input.getType());
        // U8_4 matches the ARGB_8888 overlay created in scaleAndBlurBitmap.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(sRenderScript, Element.U8_4(sRenderScript));
        blur.setRadius(mRadius);
        blur.setInput(input);
        blur.forEach(output);
        // The blur result is copied back into the input bitmap, so the method returns the same
        // bitmap it was given.
        output.copyTo(b);
        input.destroy();
        output.destroy();
        blur.destroy();
        return b;
    }

    /**
     * Destroys the shared RenderScript context; the next blur creates a new one.
     */
    public void clean() {
        // Takes the same class lock as renderscriptBlur, so a context is never destroyed while
        // another thread is creating it.
        synchronized (RIQBlur.class) {
            if (sRenderScript != null) {
                sRenderScript.destroy();
                sRenderScript = null;
            }
        }
    }
}
