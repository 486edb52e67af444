// Stand-in for the Places SDK place fetch request (see stubs/.../places/api/Places.java).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public final class FetchPlaceRequest {
    private final String mPlaceId;
    private final List<Place.Field> mFields;

    private FetchPlaceRequest(Builder b) {
        mPlaceId = b.mPlaceId;
        mFields = b.mFields;
    }

    public static Builder builder(String placeId, List<Place.Field> fields) {
        return new Builder(placeId, fields);
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public List<Place.Field> getPlaceFields() {
        return mFields;
    }

    public static final class Builder {
        private final String mPlaceId;
        private final List<Place.Field> mFields;

        Builder(String placeId, List<Place.Field> fields) {
            mPlaceId = placeId;
            mFields = fields;
        }

        /**
         * Ignores the token, where the SDK's request keeps it for getSessionToken.
         */
        public Builder setSessionToken(AutocompleteSessionToken token) {
            return this;
        }

        public FetchPlaceRequest build() {
            return new FetchPlaceRequest(this);
        }
    }
}
