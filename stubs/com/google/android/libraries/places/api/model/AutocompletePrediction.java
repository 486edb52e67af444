// Stand-in for the Places SDK prediction (see stubs/.../places/api/Places.java).
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

public final class AutocompletePrediction {
    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mFullText;

    public AutocompletePrediction(String placeId, String primaryText, String fullText) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mFullText = fullText;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(mPrimaryText, matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(mFullText, matchStyle);
    }

    /**
     * Spans the whole text with the style, unlike the SDK, which styles only the parts that match
     * the query.
     */
    private static SpannableString styled(String text, CharacterStyle style) {
        SpannableString s = new SpannableString(text);
        if (style != null) {
            s.setSpan(style, 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return s;
    }
}
