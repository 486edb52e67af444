/*
 * Static helpers that load a URL into an ImageView with Picasso. They apply either the shared
 * rounded-corner transformation or a ring transformation the caller supplies. Each method uses the
 * same drawable for placeholder and error and turns off the fade-in.
 */
package com.calvovik.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

public class PicassoHelper {
    /**
     * Shared by every rounded-corner load; it is public and not final, so reassigning it changes
     * all later loads.
     */
    public static Transformation roundedCornerTransformation = new RoundedTransform();

    static {
        new CircleWithRingsTransform();
    }

    @Deprecated
    public static void loadRoundedCorner(final Context context, final String url,
                                         final int placeholder, final ImageView iv) {
        final RequestCreator builder = Picasso.with(context).load(url);
        // fit() waits until the ImageView has its size and scales to its bounds; centerInside
        // keeps the whole image visible.
        builder.fit().centerInside()
            .transform(roundedCornerTransformation)
            .placeholder(placeholder);
        // A failed load shows the same drawable as a pending one.
        builder.error(placeholder);
        builder.noFade().into(iv);
    }

    public static void loadRoundedCorner(final Context context, final String url,
                                         final int placeholder, final ImageView iv, final int width, final int height) {
        final RequestCreator builder = Picasso.with(context).load(url);
        // Picasso's centerInside needs either resize with positive sizes or fit; here the explicit
        // pixel size means the load does not wait for layout.
        builder.resize(width, height).centerInside()
            .transform(roundedCornerTransformation)
            .placeholder(placeholder);
        builder.error(placeholder);
        builder.noFade().into(iv);
    }

    /**
     * Same pattern, with the transformation and a Drawable placeholder supplied by the caller.
     */
    public static void loadCircleWithRings(final Context context, final String url,
                                           final Drawable placeholder, final ImageView iv, final int width, final int height, final CircleWithRingsTransform transform) {
        final RequestCreator builder = Picasso.with(context).load(url);
        builder.resize(width, height).centerInside()
            .transform(transform)
            .placeholder(placeholder);
        builder.error(placeholder);
        builder.noFade().into(iv);
    }
}
