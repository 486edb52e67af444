// Stand-in for the Google Places SDK entry point (com.google.android.libraries.places.api.Places):
// the served releases (6.x) lack initialize(Context, String) and the Places service can't be had.
// It keeps the key it was given and hands out a PlacesClient that answers from what the user typed.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static String sApiKey;

    private Places() {}

    /**
     * The context is ignored and the key is only kept; nothing here checks it.
     */
    public static void initialize(Context context, String apiKey) {
        sApiKey = apiKey;
    }

    public static PlacesClient createClient(Context context) {
        if (sApiKey == null) {
            throw new IllegalStateException("Places must be initialized first");
        }
        return new PlacesClient();
    }
}
