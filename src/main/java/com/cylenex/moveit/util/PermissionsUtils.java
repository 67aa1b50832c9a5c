/*
 * Tells whether the app currently holds the permissions each feature needs; none of the methods
 * asks for them. Location passes with either fine or coarse access, while the camera check needs
 * CAMERA plus storage write, and the storage check needs both read and write. Locator runs the
 * location check before asking for fixes.
 */
package com.cylenex.moveit.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionsUtils {

    public static boolean checkLocationPermissions(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean checkCameraPermissions(Context context) {
        return isGranted(context, Manifest.permission.CAMERA)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean checkStoragePermissions(Context context) {
        return isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                && isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean isGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
