// Stand-in for the Places SDK's AutocompleteActivity
// (com.google.android.libraries.places.widget.AutocompleteActivity), which needs Google Play
// services and the Places backend. A plain screen: an address field (android.R.id.edit) and a
// search button (android.R.id.button1). The text is looked up with android.location.Geocoder;
// a hit finishes RESULT_OK with the Place, anything else finishes RESULT_ERROR with a Status.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * The screen has one text field and a search button, with no suggestions while typing. The first
 * geocoder hit with a position is returned at once, and its Place never has an id, whatever fields
 * were asked for.
 */
public class AutocompleteActivity extends Activity {

    public static final int RESULT_ERROR = 2;

    private static final int MAX_RESULTS = 5;

    private EditText etAddress;

    /** The result Intent this screen finishes with on a hit; getPlaceFromIntent reads it. */
    public static Intent newResultIntent(Place place) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_PLACE, place);
        return data;
    }

    /** The result Intent this screen finishes with on RESULT_ERROR; getStatusFromIntent reads it. */
    public static Intent newErrorIntent(Status status) {
        Intent data = new Intent();
        data.putExtra(Autocomplete.EXTRA_STATUS, status);
        return data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);

        etAddress = new EditText(this);
        etAddress.setId(android.R.id.edit);
        etAddress.setHint("Address");
        etAddress.setSingleLine(true);
        etAddress.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

        Button btnSearch = new Button(this);
        btnSearch.setId(android.R.id.button1);
        btnSearch.setText("Search");
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                search(etAddress.getText().toString().trim());
            }
        });

        layout.addView(etAddress, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.addView(btnSearch, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }

    /**
     * Looks the text up through Geocoder; the callback form is used where it exists (API 33+),
     * the blocking form before that.
     */
    @SuppressWarnings("deprecation")
    private void search(String text) {
        // An empty field ends the screen with RESULT_ERROR instead of waiting for more input.
        if (text.isEmpty()) {
            finishWithError(new Status(CommonStatusCodes.ERROR, "No address was entered."));
            return;
        }
        if (!Geocoder.isPresent()) {
            finishWithError(new Status(CommonStatusCodes.ERROR, "No geocoder is available."));
            return;
        }
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocationName(text, MAX_RESULTS, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(final List<Address> addresses) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishWithAddresses(text, addresses);
                            }
                        });
                    }

                    @Override
                    public void onError(final String errorMessage) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finishWithError(new Status(CommonStatusCodes.NETWORK_ERROR,
                                        "Address lookup failed: " + errorMessage));
                            }
                        });
                    }
                });
            } else {
                // Below API 33, this lookup runs on the main thread and blocks the screen until
                // the geocoder answers, which the SDK screen does not do.
                finishWithAddresses(text, geocoder.getFromLocationName(text, MAX_RESULTS));
            }
        } catch (IOException | IllegalArgumentException e) {
            finishWithError(new Status(CommonStatusCodes.NETWORK_ERROR, "Address lookup failed: " + e.getMessage()));
        }
    }

    /** Finishes with the first address that has a position and lies in the country extra, if any. */
    private void finishWithAddresses(String text, List<Address> addresses) {
        if (isFinishing()) {
            return;
        }
        String country = getIntent().getStringExtra(Autocomplete.EXTRA_COUNTRY);
        if (addresses != null) {
            for (Address address : addresses) {
                if (address.hasLatitude() && address.hasLongitude() && inCountry(address, country)) {
                    setResult(RESULT_OK, newResultIntent(toPlace(address)));
                    finish();
                    return;
                }
            }
        }
        finishWithError(new Status(CommonStatusCodes.ERROR, "No place was found for \"" + text + "\"."));
    }

    private void finishWithError(Status status) {
        if (isFinishing()) {
            return;
        }
        setResult(RESULT_ERROR, newErrorIntent(status));
        finish();
    }

    /** The country extra may be a country code or a country name; with none, every address fits. */
    private static boolean inCountry(Address address, String country) {
        // The SDK's setCountry takes a two-letter ISO 3166 code; here a full country name also
        // matches, in any case, so "fr", "FR" and "France" all pass.
        if (country == null || country.isEmpty()) {
            return true;
        }
        return country.equalsIgnoreCase(address.getCountryCode())
                || country.equalsIgnoreCase(address.getCountryName());
    }

    private static Place toPlace(Address address) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(address.getAddressLine(i));
        }
        String addressText = text.length() > 0 ? text.toString() : address.getFeatureName();
        String name = text.length() > 0 ? addressText.split(",")[0].trim() : address.getFeatureName();
        return Place.builder()
                .setName(name)
                .setAddress(addressText)
                .setLatLng(new LatLng(address.getLatitude(), address.getLongitude()))
                .build();
    }
}
