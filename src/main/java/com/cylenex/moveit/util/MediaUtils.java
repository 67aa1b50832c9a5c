/*
 * Builds the intents for taking a photo, picking an image and cropping it square; each is started
 * from the given fragment, so its result comes back to that fragment's onActivityResult.
 * openCamera keeps the capture URI in a static field for the result handler to read, and each
 * later call overwrites it.
 */
package com.cylenex.moveit.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;

/**
 * Starts the camera (request code 1), the gallery (request code 0) and the square crop for the
 * profile photo. The camera writes to photoURI.
 */
public class MediaUtils {

    private static final String FILE_PROVIDER_AUTHORITY = "com.cylenex.moveit.fileprovider";

    public static Uri photoURI;

    public static void openCamera(Fragment fragment, Context context) {
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is not available, so the photo goes
        // to the internal cache instead.
        if (directory == null) {
            directory = context.getCacheDir();
        }
        File photoFile;
        try {
            photoFile = File.createTempFile("JPEG_" + System.currentTimeMillis() + "_", ".jpg", directory);
        } catch (IOException e) {
            e.printStackTrace();
            // On failure no camera starts and photoURI keeps its previous value.
            return;
        }
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // directory; otherwise getUriForFile throws IllegalArgumentException.
        photoURI = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        // Lets the camera app write the file behind the content URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        fragment.startActivityForResult(intent, 1);
    }

    public static void openGallery(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, 0);
    }

    public static void startCrop(Fragment fragment, Uri source, Context context) {
        // Each crop writes to a new timestamped file in the cache, and UCrop delivers its result
        // to the fragment.
        File destination = new File(context.getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        UCrop.of(source, Uri.fromFile(destination))
                .withAspectRatio(1, 1)
                .start(context, fragment);
    }
}
