/*
 * Stores several key/value pairs in one string and reads them back. The string is parsed only on
 * the first get or unpack, then cached in mExploded. Builder parses an existing string into an
 * ordered map, edits it, and writes it back with escaping in toString.
 */
package com.android.emailcommon.mail;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Key/value pairs packed into one string: "key" DELIMIT_TAG "value" DELIMIT_ELEMENT …
 * (used for a message's meeting info). A delimiter inside a value is escaped by ESCAPE.
 */
public class PackedString {
    private static final char DELIMITER_ELEMENT = '\1';
    private static final char DELIMITER_TAG = '\2';
    private static final char ESCAPE = '\3';

    private final String mString;
    /**
     * Null until the first get or unpack; later reads reuse the same parsed map.
     */
    private Map<String, String> mExploded;

    public PackedString(String string) {
        mString = string;
    }

    /** The value of the key, or null. */
    public String get(String key) {
        if (mExploded == null) {
            mExploded = explode(mString);
        }
        return mExploded.get(key);
    }

    public Map<String, String> unpack() {
        if (mExploded == null) {
            mExploded = explode(mString);
        }
        // Returns a copy, so callers can change it without touching the cached map.
        return new LinkedHashMap<>(mExploded);
    }

    private static Map<String, String> explode(String packed) {
        Map<String, String> map = new LinkedHashMap<>();
        if (packed == null || packed.isEmpty()) {
            return map;
        }
        StringBuilder sb = new StringBuilder();
        String key = null;
        int length = packed.length();
        // Worked example, writing T for the tag delimiter and E for the element one: "aTbEcTd"
        // gives {a=b, c=d}. ESCAPE makes the next char literal, and an ESCAPE at the very end is
        // kept as a plain char. A second tag delimiter in one element stays inside the value, and
        // an element with no key is dropped.
        for (int i = 0; i < length; i++) {
            char c = packed.charAt(i);
            if (c == ESCAPE && i + 1 < length) {
                sb.append(packed.charAt(++i));
            } else if (c == DELIMITER_TAG && key == null) {
                key = sb.toString();
                sb.setLength(0);
            } else if (c == DELIMITER_ELEMENT) {
                if (key != null) {
                    map.put(key, sb.toString());
                }
                key = null;
                sb.setLength(0);
            } else {
                sb.append(c);
            }
        }
        // The last pair has no trailing element delimiter, so it is stored here.
        if (key != null) {
            map.put(key, sb.toString());
        }
        return map;
    }

    /**
     * Puts ESCAPE before each of the three special chars. This is the exact reverse of the ESCAPE
     * branch in explode, so any key or value survives a round trip.
     */
    private static void escape(StringBuilder sb, String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == DELIMITER_ELEMENT || c == DELIMITER_TAG || c == ESCAPE) {
                sb.append(ESCAPE);
            }
            sb.append(c);
        }
    }

    @Override
    public String toString() {
        return mString;
    }

    /** Builds a packed string; a null value removes the key. */
    public static class Builder {
        private final Map<String, String> mMap;

        public Builder() {
            mMap = new LinkedHashMap<>();
        }

        public Builder(String packed) {
            mMap = explode(packed);
        }

        public void put(String key, String value) {
            if (value == null) {
                mMap.remove(key);
            } else {
                mMap.put(key, value);
            }
        }

        public String get(String key) {
            return mMap.get(key);
        }

        @Override
        public String toString() {
            // Pairs are written in insertion order, joined by the element delimiter. An empty map
            // gives an empty string, which explode reads back as an empty map.
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : mMap.entrySet()) {
                if (sb.length() > 0) {
                    sb.append(DELIMITER_ELEMENT);
                }
                escape(sb, e.getKey());
                sb.append(DELIMITER_TAG);
                escape(sb, e.getValue());
            }
            return sb.toString();
        }
    }
}
