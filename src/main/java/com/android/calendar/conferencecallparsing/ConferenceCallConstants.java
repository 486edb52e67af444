package com.android.calendar.conferencecallparsing;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Class for maintaining the currently supported vendors that this implementation uses for its scanning
 */
public class ConferenceCallConstants {

    /**
     * North American toll free area codes
     */
    public static final Set<String> NORTH_AMERICA_TOLL_FREE = new HashSet<>(
            Arrays.asList("800", "844", "855", "866", "877", "888")
    );
    /**
     * The set is filled lazily on first use. LinkedHashSet keeps insertion order, which fixes the
     * order in which vendors are checked.
     */
    private static final Set<String> sVendorValues = new LinkedHashSet<>(5);

    /**
     * @return The list of vendors we support
     */
    public static Set<String> getSupportedVendors() {
        // The set is not synchronized, so two threads calling this the first time could both fill
        // it at once.
        if (sVendorValues.isEmpty()) {
            sVendorValues.add("gotomeeting");
            sVendorValues.add("meet.google.com");
            sVendorValues.add("att.com");
            sVendorValues.add("webex.com");
            sVendorValues.add("bluejeans.com");
        }

        return sVendorValues;
    }
}
