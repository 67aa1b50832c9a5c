// Stand-in for the Places SDK's PlacesClient
// (com.google.android.libraries.places.api.net.PlacesClient), which needs Google Play services and
// the Places backend. With no backend, the current place is the device's last known location
// (system LocationManager), named by android.location.Geocoder when it finds an address, else by
// its coordinates.
package com.google.android.libraries.places.api.net;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This is a class with a public constructor; in the SDK, PlacesClient is an interface that is
 * obtained from Places.createClient.
 */
public class PlacesClient {

    private static final String[] PROVIDERS = {
            LocationManager.PASSIVE_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.GPS_PROVIDER
    };

    private final Context context;

    public PlacesClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Completes with one PlaceLikelihood for the newest last known location, or with an
     * ApiException when no location is known or the location permission is missing.
     */
    public Task<FindCurrentPlaceResponse> findCurrentPlace(FindCurrentPlaceRequest request) {
        // The request is ignored. Whatever fields it names, the Place gets a name, an address and
        // a position but never an id. Only one likelihood is returned, fixed at 1.0, while the SDK
        // asks its backend for a ranked list of nearby places.
        TaskCompletionSource<FindCurrentPlaceResponse> source = new TaskCompletionSource<>();
        Location location = lastKnownLocation();
        if (location == null) {
            source.setException(new ApiException(
                    new Status(CommonStatusCodes.ERROR, "The device location is not known.")));
        } else {
            reverseGeocode(location, source);
        }
        return source.getTask();
    }

    private Location lastKnownLocation() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location;
            try {
                location = manager.getLastKnownLocation(provider);
            } catch (SecurityException | IllegalArgumentException e) {
                continue;
            }
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /**
     * Names the location through Geocoder; the callback form is used where it exists (API 33+),
     * the blocking form before that.
     */
    @SuppressWarnings("deprecation")
    private void reverseGeocode(Location location, TaskCompletionSource<FindCurrentPlaceResponse> source) {
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (!Geocoder.isPresent()) {
            complete(source, latLng, null);
            return;
        }
        Geocoder geocoder = new Geocoder(context, Locale.getDefault());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        complete(source, latLng, addresses);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        complete(source, latLng, null);
                    }
                });
            } else {
                complete(source, latLng, geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1));
            }
        } catch (IOException | IllegalArgumentException e) {
            complete(source, latLng, null);
        }
    }

    private static void complete(TaskCompletionSource<FindCurrentPlaceResponse> source, LatLng latLng,
                                 List<Address> addresses) {
        Place.Builder builder = Place.builder().setLatLng(latLng);
        if (addresses != null && !addresses.isEmpty()) {
            Address address = addresses.get(0);
            String text = addressText(address);
            builder.setAddress(text.isEmpty() ? address.getFeatureName() : text)
                    .setName(nameOf(address, text));
        } else {
            // With no address, the name and the address are both the coordinates to five decimals,
            // for example "48.85837, 2.29448" for a location at those values.
            String text = String.format(Locale.US, "%.5f, %.5f", latLng.latitude, latLng.longitude);
            builder.setAddress(text).setName(text);
        }
        PlaceLikelihood likelihood = new PlaceLikelihood(builder.build(), 1.0);
        source.trySetResult(FindCurrentPlaceResponse.newInstance(Collections.singletonList(likelihood)));
    }

    /** The address lines joined by ", ". */
    private static String addressText(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        return text.toString();
    }

    /** The first part of the address text, else the feature name. */
    private static String nameOf(Address address, String text) {
        if (!text.isEmpty()) {
            return text.split(",")[0].trim();
        }
        return address.getFeatureName();
    }
}
