/*
 * Tests addresses against an optional regular expression. The pattern is compiled once in
 * setPattern, and a null or empty pattern leaves the matcher off.
 */
package com.android.mail.utils;

import android.text.TextUtils;

import com.calvovik.android.R;

import java.util.regex.Pattern;

/**
 * Recognizes veiled addresses (addresses that stand for a hidden person, matched by a regular
 * expression an account supplies). No pattern matches nothing.
 */
public class VeiledAddressMatcher {
    public static final int VEILED_ALTERNATE_TEXT = R.string.veiled_alternate_text;
    public static final int VEILED_ALTERNATE_TEXT_UNKNOWN_PERSON = R.string.veiled_alternate_text_unknown_person;
    public static final int VEILED_SUMMARY_UNKNOWN = R.string.veiled_summary_unknown_person;

    private Pattern mPattern;

    private VeiledAddressMatcher() {
    }

    public static VeiledAddressMatcher newInstance(String pattern) {
        VeiledAddressMatcher matcher = new VeiledAddressMatcher();
        matcher.setPattern(pattern);
        return matcher;
    }

    public void setPattern(String pattern) {
        // An invalid expression throws PatternSyntaxException from here and from newInstance.
        mPattern = TextUtils.isEmpty(pattern) ? null : Pattern.compile(pattern);
    }

    public boolean isVeiledAddress(String address) {
        // matches() requires the whole address to fit the pattern, not just a part of it. A null
        // address is never veiled.
        return mPattern != null && address != null && mPattern.matcher(address).matches();
    }
}
