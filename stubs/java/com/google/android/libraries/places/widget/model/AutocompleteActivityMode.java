// Stand-in for the Places SDK's AutocompleteActivityMode
// (com.google.android.libraries.places.widget.model.AutocompleteActivityMode), which needs Google
// Play services.
package com.google.android.libraries.places.widget.model;

public enum AutocompleteActivityMode {
    FULLSCREEN,
    OVERLAY
}
