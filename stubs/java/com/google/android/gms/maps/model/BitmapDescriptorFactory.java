// Stand-in for the Maps SDK's BitmapDescriptorFactory
// (com.google.android.gms.maps.model.BitmapDescriptorFactory), which needs Google Play services.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
