/*
 * Holds constant property-key lists: allowed source types for phone and email, a default key
 * order, and searchable keys in primary and secondary groups. The lists come from Arrays.asList,
 * so they are fixed-size: add or remove throws, but set still works. The map is a plain mutable
 * HashMap.
 */
package com.calvovik.constants.client;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class PropertyType {
    public static final List<String> DEFAULT_PHONE_SOURCE_TYPES = Arrays.asList("mobile", "work", "home", "other");
    public static final List<String> DEFAULT_EMAIL_SOURCE_TYPES = Arrays.asList("work", "personal", "other");
    // includes source types
    public static final Map<String, List<String>> DO_NOT_MODIFY_ME_HAS_SOURCE_TYPE;
    
    static {
        // Only "phone" and "email" get entries, so lookups for any other key return null. The map
        // values are the same list instances as the two constants above.
        DO_NOT_MODIFY_ME_HAS_SOURCE_TYPE = new HashMap<String, List<String>>();
        DO_NOT_MODIFY_ME_HAS_SOURCE_TYPE.put("phone", DEFAULT_PHONE_SOURCE_TYPES);
        DO_NOT_MODIFY_ME_HAS_SOURCE_TYPE.put("email", DEFAULT_EMAIL_SOURCE_TYPES);
        // property sets that are built but never kept
        new HashSet<String>(Arrays.asList("liurl", "name"));
        new HashSet<String>(Arrays.asList("fburl", "name"));
        new HashSet<String>(Arrays.asList("gcid", "isgc", "fburl", "cid", "liurl"));
        new HashSet<String>(Arrays.asList("email", "phone", "liid", "liurl", "fbid", "twhan"));
    }

    public static final List<String> DEFAULT_KEY_ORDER = Arrays.asList("name", "company", "title", "email", "phone", "address");
    public static final List<String> SEARCHABLE_KEYS_PRIMARY = Arrays.asList("email", "name");
    public static final List<String> SEARCHABLE_KEYS_SECONDARY = Arrays.asList("phone", "company", "address", "title", "notes");
    /**
     * Equals SEARCHABLE_KEYS_PRIMARY followed by SEARCHABLE_KEYS_SECONDARY, but it is written out
     * separately, so a change to either group must be repeated here.
     */
    public static final List<String> SEARCHABLE_KEYS = Arrays.asList("email", "name", "phone", "company", "address", "title", "notes");
    public static final List<String> AUTO_PRIMARY_TYPES = Arrays.asList("email", "phone");

}
