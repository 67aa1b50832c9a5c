// Stand-in for com.yalantis.ucrop.UCrop (image cropping library): starts UCropActivity for a
// result and reads the cropped image's uri back from the result intent.
package com.yalantis.ucrop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

public class UCrop {

    public static final int REQUEST_CROP = 69;

    static final String EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri";
    static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";
    static final String EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY";

    private final Uri source;
    private final Uri destination;
    private float aspectRatioX;
    private float aspectRatioY;

    private UCrop(Uri source, Uri destination) {
        this.source = source;
        this.destination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        aspectRatioX = x;
        aspectRatioY = y;
        return this;
    }

    public void start(Context context, Fragment fragment) {
        Intent intent = new Intent(context, UCropActivity.class)
                .putExtra(EXTRA_INPUT_URI, source.toString())
                .putExtra(EXTRA_OUTPUT_URI, destination.toString())
                .putExtra(EXTRA_ASPECT_RATIO_X, aspectRatioX)
                .putExtra(EXTRA_ASPECT_RATIO_Y, aspectRatioY);
        fragment.startActivityForResult(intent, REQUEST_CROP);
    }

    public static Uri getOutput(Intent result) {
        String output = result.getStringExtra(EXTRA_OUTPUT_URI);
        return output != null ? Uri.parse(output) : null;
    }
}
