// Stand-in for the Places SDK client (see stubs/.../places/api/Places.java). No place service can
// be reached: a query is answered with one prediction, the typed text itself, and a fetched place
// is rebuilt from the id such a prediction carries (the text the user typed), so recent places
// survive a restart.
package com.google.android.libraries.places.api.net;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

/**
 * A class here, where the SDK's PlacesClient is an interface.
 */
public class PlacesClient {
    private static final String ID_PREFIX = "typed:";

    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        CancellationToken token = request.getCancellationToken();
        if (token != null && token.isCancellationRequested()) {
            return Tasks.forException(new CancellationException());
        }
        List<AutocompletePrediction> predictions = new ArrayList<>();
        String query = request.getQuery() == null ? "" : request.getQuery().trim();
        if (!query.isEmpty()) {
            predictions.add(new AutocompletePrediction(ID_PREFIX + Uri.encode(query), query, query));
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        String id = request.getPlaceId();
        // Ids not made by this stub fail with IllegalArgumentException, where the SDK fails such a
        // task with an ApiException.
        if (id == null || !id.startsWith(ID_PREFIX)) {
            return Tasks.forException(new IllegalArgumentException("Unknown place id: " + id));
        }
        String text = Uri.decode(id.substring(ID_PREFIX.length()));
        List<Place.Field> fields = request.getPlaceFields();
        Place.Builder builder = Place.builder();
        if (fields == null || fields.contains(Place.Field.ID)) {
            builder.setId(id);
        }
        if (fields == null || fields.contains(Place.Field.NAME)) {
            builder.setName(text);
        }
        if (fields == null || fields.contains(Place.Field.ADDRESS)) {
            builder.setAddress(TextUtils.isEmpty(text) ? null : text);
        }
        return Tasks.forResult(new FetchPlaceResponse(builder.build()));
    }
}
