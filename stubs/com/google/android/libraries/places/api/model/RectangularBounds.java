// Stand-in for the Places SDK location bias (see stubs/.../places/api/Places.java).
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLngBounds;

public final class RectangularBounds {
    /**
     * Kept but never readable, unlike the SDK's bounds with getSouthwest and getNortheast.
     */
    private final LatLngBounds mBounds;

    private RectangularBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    public static RectangularBounds newInstance(LatLngBounds bounds) {
        return new RectangularBounds(bounds);
    }
}
