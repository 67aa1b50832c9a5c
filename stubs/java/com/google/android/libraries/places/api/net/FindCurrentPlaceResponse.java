// Stand-in for the Places SDK's FindCurrentPlaceResponse
// (com.google.android.libraries.places.api.net.FindCurrentPlaceResponse), which needs Google Play
// services.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a copy of the likelihood list given to newInstance.
 */
public final class FindCurrentPlaceResponse {

    private final List<PlaceLikelihood> placeLikelihoods;

    private FindCurrentPlaceResponse(List<PlaceLikelihood> placeLikelihoods) {
        this.placeLikelihoods = placeLikelihoods;
    }

    public static FindCurrentPlaceResponse newInstance(List<PlaceLikelihood> placeLikelihoods) {
        return new FindCurrentPlaceResponse(new ArrayList<>(placeLikelihoods));
    }

    public List<PlaceLikelihood> getPlaceLikelihoods() {
        return placeLikelihoods;
    }
}
