package com.calvovik.android.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * This class holds the custom typeface util methods
 */
public class TypefaceUtil {

    /**
     * The singleton holds only the application context's AssetManager, so an Activity context
     * passed here is not retained.
     */
    private static TypefaceUtil sTypefaceUtil;
    /**
     * The cache is static and never evicted. It is an unsynchronized HashMap, so it must be
     * accessed from one thread.
     */
    private static final Map<String, Typeface> TYPEFACE_MAP = new HashMap<>();
    private AssetManager mAssetManager;

    /**
     * Get singleton instance of TypefaceUtil
     *
     * @param context Application or Activity context instance
     * @return TypefaceUtil singleton instance
     */
    public static TypefaceUtil getInstance(Context context) {
        if (sTypefaceUtil == null) {
            sTypefaceUtil = new TypefaceUtil(context);
        }
        return sTypefaceUtil;
    }

    /**
     * Private TypefaceUtil instance
     *
     * @param context Application or Activity context
     */
    private TypefaceUtil(Context context) {
        mAssetManager = context.getApplicationContext().getAssets();
    }

    /**
     * Get the custom typeface via AssetManager
     * Prevent creating duplicate Typeface instances to reduce memory allocation
     *
     * @param typefacePath Path to the custom typeface ("fonts/typeface.ttf")
     * @return Typeface instance
     */
    public Typeface getTypeface(String typefacePath) {
        if (TextUtils.isEmpty(typefacePath)) return null;

        // Both "fonts/a.ttf" and "a.ttf" map to the same key "a.ttf", so a font is loaded once
        // whichever form is passed. replace drops every occurrence of "fonts/", not only the
        // prefix.
        String realTypefacePath = typefacePath.startsWith("fonts/") ? typefacePath.replace("fonts/", "") : typefacePath;
        if (!TYPEFACE_MAP.containsKey(realTypefacePath)) {
            try {
                Typeface typeface = Typeface.createFromAsset(mAssetManager, "fonts/" + realTypefacePath);
                TYPEFACE_MAP.put(realTypefacePath, typeface);
                return typeface;
            } catch (Exception e) {
                Log.e("TypefaceUtil", "Failed to get typeface for \"" + typefacePath + "\": " + e.getLocalizedMessage());
                // A failed load stores null, so the next call finds the key and returns null
                // without retrying.
                TYPEFACE_MAP.put(realTypefacePath, null);
            }
        }
        return TYPEFACE_MAP.get(realTypefacePath);
    }

}
