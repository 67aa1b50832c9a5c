/*
 * Runs the location lookup on the main thread: getLocation checks permission and tries each
 * provider's last known fix in order, and only when none has one hands the list to requestUpdate.
 * That method listens to one enabled provider at a time and moves on to the next after a timeout
 * or a refused request. The Listener is told through onLocationFound or onLocationNotFound, and a
 * found fix is kept in lastLocation, which getCountryName reads later; before any fix,
 * getCountryName skips the geocoder.
 */
package com.cylenex.moveit.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds the device location through the system LocationManager: a last known fix when there is
 * one, otherwise a fresh fix from each enabled provider in turn, each given TIMEOUT_MILLIS.
 */
public class Locator {

    private static final long TIMEOUT_MILLIS = 10000;

    public interface Listener {
        void onLocationFound(Location location);

        void onLocationNotFound();
    }

    public enum Method {
        NETWORK_THEN_GPS
    }

    private final Context context;
    private final LocationManager locationManager;
    /**
     * Timeouts are posted to the main looper, the same one the location updates are delivered on,
     * so a timeout never runs at the same time as a listener callback.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Location lastLocation;

    public Locator(Context context) {
        // Keeps the application context, not the caller's, for the system services and the
        // geocoder.
        this.context = context.getApplicationContext();
        this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocation(Method method, Listener listener) {
        // Without a LocationManager or any location permission, the listener is told at once,
        // before this method returns.
        if (locationManager == null || !PermissionsUtils.checkLocationPermissions(context)) {
            listener.onLocationNotFound();
            return;
        }
        List<String> providers = new ArrayList<>();
        // A null method leaves the list empty, which reaches onLocationNotFound through
        // requestUpdate.
        if (method == Method.NETWORK_THEN_GPS) {
            providers.add(LocationManager.NETWORK_PROVIDER);
            providers.add(LocationManager.GPS_PROVIDER);
        }
        try {
            for (String provider : providers) {
                // The network fix is preferred: GPS is asked only when the network provider has no
                // cached fix. A cached fix is used whatever its age.
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    found(location, listener);
                    return;
                }
            }
        } catch (SecurityException | IllegalArgumentException e) {
            listener.onLocationNotFound();
            return;
        }
        requestUpdate(providers, 0, listener);
    }

    private void requestUpdate(final List<String> providers, final int position, final Listener listener) {
        int index = position;
        // Disabled providers, and names the manager does not know, are skipped without waiting.
        while (index < providers.size() && !isEnabled(providers.get(index))) {
            index++;
        }
        if (index >= providers.size()) {
            listener.onLocationNotFound();
            return;
        }
        final int next = index + 1;
        // A one-slot array lets the listener cancel a Runnable that is created after it, since
        // each anonymous class needs a final reference to the other.
        final Runnable[] timeout = new Runnable[1];
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // The first fix cancels the timeout and stops updates before reporting, so the
                // next provider is not tried.
                handler.removeCallbacks(timeout[0]);
                locationManager.removeUpdates(this);
                found(location, listener);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        timeout[0] = new Runnable() {
            @Override
            public void run() {
                locationManager.removeUpdates(locationListener);
                // Worst case with both providers enabled: 10000 ms on network, then 10000 ms on
                // GPS, then onLocationNotFound, about 20 seconds in all.
                requestUpdate(providers, next, listener);
            }
        };
        try {
            // A minimum time and distance of 0 ask for fixes as often as the provider gives them;
            // callbacks arrive on the main looper.
            locationManager.requestLocationUpdates(providers.get(index), 0, 0, locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // A provider that refuses the request is passed over at once, with no timeout posted
            // for it.
            requestUpdate(providers, next, listener);
            return;
        }
        handler.postDelayed(timeout[0], TIMEOUT_MILLIS);
    }

    private boolean isEnabled(String provider) {
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private void found(Location location, Listener listener) {
        lastLocation = location;
        listener.onLocationFound(location);
    }

    /**
     * The ISO 3166 alpha-2 code of the country of the last found location; without one (or
     * without a geocoder answer) the network country, else the default locale's country.
     */
    public String getCountryName() {
        if (lastLocation != null && Geocoder.isPresent()) {
            try {
                // getFromLocation is synchronous, so getCountryName blocks its calling thread
                // while the geocoder answers.
                List<Address> addresses = new Geocoder(context, Locale.getDefault())
                        .getFromLocation(lastLocation.getLatitude(), lastLocation.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    String code = addresses.get(0).getCountryCode();
                    if (code != null && !code.isEmpty()) {
                        return code.toUpperCase(Locale.ROOT);
                    }
                }
            } catch (IOException | IllegalArgumentException e) {
                // falls back below
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String code = telephonyManager.getNetworkCountryIso();
            if (code != null && !code.isEmpty()) {
                return code.toUpperCase(Locale.ROOT);
            }
        }
        // When the default is the language-only locale set by LocaleManager, its country is empty,
        // and so is this result.
        return Locale.getDefault().getCountry();
    }
}
