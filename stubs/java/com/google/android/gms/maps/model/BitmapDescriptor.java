// Stand-in for the Maps SDK's BitmapDescriptor (com.google.android.gms.maps.model.BitmapDescriptor),
// which needs Google Play services: the image a marker is drawn with.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
