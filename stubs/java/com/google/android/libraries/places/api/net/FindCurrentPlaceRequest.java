// Stand-in for the Places SDK's FindCurrentPlaceRequest
// (com.google.android.libraries.places.api.net.FindCurrentPlaceRequest), which needs Google Play
// services.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only a copy of the field list, with no cancellation token.
 */
public final class FindCurrentPlaceRequest {

    private final List<Place.Field> placeFields;

    private FindCurrentPlaceRequest(List<Place.Field> placeFields) {
        this.placeFields = placeFields;
    }

    public static FindCurrentPlaceRequest newInstance(List<Place.Field> placeFields) {
        return new FindCurrentPlaceRequest(new ArrayList<>(placeFields));
    }

    public List<Place.Field> getPlaceFields() {
        return placeFields;
    }
}
