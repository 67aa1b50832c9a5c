// Stand-in for the Places SDK's Autocomplete (com.google.android.libraries.places.widget.Autocomplete),
// which needs Google Play services: builds the Intent for AutocompleteActivity and reads its result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {

    static final String EXTRA_COUNTRY = "com.google.android.libraries.places.widget.COUNTRY";
    static final String EXTRA_PLACE = "com.google.android.libraries.places.widget.PLACE";
    static final String EXTRA_STATUS = "com.google.android.libraries.places.widget.STATUS";

    private Autocomplete() {
    }

    @SuppressWarnings("deprecation")
    public static Place getPlaceFromIntent(Intent intent) {
        intent.setExtrasClassLoader(Place.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_PLACE);
    }

    @SuppressWarnings("deprecation")
    public static Status getStatusFromIntent(Intent intent) {
        intent.setExtrasClassLoader(Status.class.getClassLoader());
        return intent.getParcelableExtra(EXTRA_STATUS);
    }

    /** The mode and the fields do not change the stand-in screen, which always fills in a whole Place. */
    public static class IntentBuilder {

        private String country;

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setCountry(String country) {
            this.country = country;
            return this;
        }

        public Intent build(Context context) {
            Intent intent = new Intent(context, AutocompleteActivity.class);
            if (country != null) {
                intent.putExtra(EXTRA_COUNTRY, country);
            }
            return intent;
        }
    }
}
