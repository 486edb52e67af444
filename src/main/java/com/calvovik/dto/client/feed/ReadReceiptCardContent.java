/*
 * Content for a read-receipt card: where the message was read, the contacts involved, the view
 * count, the first and last view times, and the thread, message and pixel send-time values.
 * Equality and hashing use only the location. ReadLocation in turn compares only street address,
 * latitude and longitude, ignoring imgUrl, displayString and userType. So two receipts with
 * different view counts or threads are equal when they were read at the same place.
 */
package com.calvovik.dto.client.feed;

import java.util.Collections;
import java.util.List;

public class ReadReceiptCardContent extends CardContent {
    public static class ReadLocation {
        private String streetAdress;
        private double latitude;
        private double longitude;
        private String imgUrl;
        private String displayString;
        private String userType;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReadLocation that = (ReadLocation) o;

            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which
            // matches the doubleToLongBits values used in hashCode.
            if (Double.compare(that.latitude, latitude) != 0) return false;
            if (Double.compare(that.longitude, longitude) != 0) return false;
            if (streetAdress != null ? !streetAdress.equals(that.streetAdress) : that.streetAdress != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            long temp;
            result = streetAdress != null ? streetAdress.hashCode() : 0;
            temp = Double.doubleToLongBits(latitude);
            // Folds the 64-bit pattern into 32 bits; for example, bits 0x0000000100000002 xor 1
            // give 0x0000000100000003, which casts to 3.
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(longitude);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        @Override
        public String toString() {
            return "ReadLocation{" +
                    "streetAdress='" + streetAdress + '\'' +
                    ", latitude=" + latitude +
                    ", longitude=" + longitude +
                    '}';
        }
    }

    private ReadLocation location;
    /**
     * Defaults to an immutable empty list, so it is not null unless null is assigned.
     */
    private List<String> involvedContactURNs = Collections.emptyList();
    private int numViews;
    private long firstViewTime;
    private long lastViewTime;
    private String threadId;
    private String messageId;
    private long messagePixelTimeSent;
    private String singleRecipientName;

    public ReadReceiptCardContent() {
        super();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReadReceiptCardContent that = (ReadReceiptCardContent) o;

        if (location != null ? !location.equals(that.location) : that.location != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null location hashes to 0.
        return location != null ? location.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "ReadReceiptCardContent{" +
                ", location=" + location +
                '}';
    }
}
