/*
 * Outcome of a directions lookup: the route's decoded map points, or a network error.
 */
package com.cylenex.moveit.interfaces;

import com.androidnetworking.error.ANError;
import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public interface DirectionsDelegate {

    void onSuccess(List<LatLng> points);

    void onConnectionError(ANError error);
}
