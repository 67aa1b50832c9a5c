// Stand-in for the Places SDK's LocationBias
// (com.google.android.libraries.places.api.model.LocationBias), which needs Google Play services.
package com.google.android.libraries.places.api.model;

public interface LocationBias {
}
