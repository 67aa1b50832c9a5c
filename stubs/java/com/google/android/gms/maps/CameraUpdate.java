// Stand-in for the Maps SDK's CameraUpdate (com.google.android.gms.maps.CameraUpdate), which needs
// Google Play services: a camera move that GoogleMap.animateCamera applies.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {

    final CameraPosition cameraPosition;

    CameraUpdate(CameraPosition cameraPosition) {
        this.cameraPosition = cameraPosition;
    }
}
