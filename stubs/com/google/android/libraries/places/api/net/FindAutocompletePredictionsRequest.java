// Stand-in for the Places SDK autocomplete request (see stubs/.../places/api/Places.java).
package com.google.android.libraries.places.api.net;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;

public final class FindAutocompletePredictionsRequest {
    private final String mQuery;
    private final CancellationToken mCancellationToken;

    private FindAutocompletePredictionsRequest(Builder b) {
        mQuery = b.mQuery;
        mCancellationToken = b.mCancellationToken;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return mQuery;
    }

    public CancellationToken getCancellationToken() {
        return mCancellationToken;
    }

    public static final class Builder {
        private String mQuery;
        private CancellationToken mCancellationToken;

        /**
         * Ignores the bias, unlike the SDK, whose request keeps it for getLocationBias.
         */
        public Builder setLocationBias(RectangularBounds bounds) {
            return this;
        }

        /**
         * Ignores the token too; the SDK keeps it for getSessionToken.
         */
        public Builder setSessionToken(AutocompleteSessionToken token) {
            return this;
        }

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        public Builder setCancellationToken(CancellationToken token) {
            mCancellationToken = token;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
