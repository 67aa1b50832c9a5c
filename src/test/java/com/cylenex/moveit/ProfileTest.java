/*
 * Robolectric tests of the profile screen and its edit screen, with native graphics so that
 * bitmaps hold real pixels that can be compressed, measured and decoded. start() queues replies
 * and builds MainActivity, showProfile() opens the account screen and waits for the server's name
 * and the default picture, and openEdit() goes on to the edit screen. The photo tests stand in for
 * the gallery or camera result, run uCrop's activity on the crop request and pass its result back.
 * They then check the shown width and the multipart upload, which parts() splits apart.
 */
package com.cylenex.moveit;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.fragment.ProfileEditFragment;
import com.cylenex.moveit.ui.fragment.ProfileFragment;
import com.cylenex.moveit.ui.widget.ProfileAppBar;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.RecordedRequest;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /**
     * Server user for every test: tv_rides shows rides 4, tv_balance shows amount 12.5,
     * tv_gift_amount shows gift_amount 1.5 and tv_help_phone shows help_mobile, which the edit
     * form also sends back as helpnumber.
     */
    private static final String USER = "{\"id\":5,\"username\":\"sam\",\"email\":\"sam@example.com\","
            + "\"mobile\":\"+447700900123\",\"help_mobile\":\"+447700900999\",\"token\":\"t\",\"profile\":"
            + "{\"firstname\":\"Sam\",\"lastname\":\"Lee\",\"image\":\"\",\"rate\":4.5,\"gift_amount\":1.5,"
            + "\"amount\":12.5,\"rides\":4},\"roles\":[{\"name\":\"client\"}]}";

    private MainActivity main;

    /**
     * No idling here, unlike the main-screen tests; callers idle or poll with await before reading
     * it.
     */
    private Fragment shown() {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container_main);
    }

    /**
     * The cast to T happens at the caller, so asking for the wrong view type fails with
     * ClassCastException there.
     */
    private <T extends View> T view(int id) {
        return shown().getView().findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** A user without a photo sees the default icon, in the drawer header too. */
    private void openProfile() throws InterruptedException {
        start();
        showProfile();
    }

    /**
     * The drawer header's picture is awaited so that it has reached the default icon before any
     * screen is opened.
     */
    private void start() throws InterruptedException {
        answer("getCarTypes", "{\"car_types\":[]}");
        answer("getMyProfile", "{\"myProfile\":" + USER + "}");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitDefaultIcon(main.findViewById(R.id.iv_profile_image));
    }

    /**
     * Two getMyProfile requests follow the opening of the account screen; both are taken before
     * the shown name is checked.
     */
    private void showProfile() throws InterruptedException {
        main.findViewById(R.id.tv_my_account).performClick();
        request("getMyProfile");
        request("getMyProfile");
        await(() -> text(R.id.tv_name).equals("Sam Lee"));
        awaitDefaultIcon(view(R.id.iv_profile_image));
    }

    private void openEdit() throws InterruptedException {
        openProfile();
        this.<ProfileAppBar>view(R.id.pab_profile).getIvEdit().performClick();
        shadowOf(getMainLooper()).idle();
        awaitDefaultIcon(view(R.id.iv_profile_image));
    }

    /** Picasso reports a failed load in a batch 200 ms later, so the clock is moved on meanwhile. */
    private void awaitDefaultIcon(ImageView image) throws InterruptedException {
        Drawable.ConstantState icon = main.getDrawable(R.drawable.icon_profile).getConstantState();
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return image.getDrawable() != null && image.getDrawable().getConstantState() == icon;
        });
    }

    /**
     * Idle first so that the cropped picture has been set on the view before its bitmap is read.
     */
    private int photoWidth() {
        shadowOf(getMainLooper()).idle();
        return ((BitmapDrawable) this.<ImageView>view(R.id.iv_profile_image).getDrawable()).getBitmap().getWidth();
    }

    /**
     * The picture opens a source chooser dialog. Clicking the given option and idling yields the
     * intent the activity started for a result, which is the permission request instead when the
     * camera is not yet allowed.
     */
    private Intent choose(int source) {
        this.<View>view(R.id.iv_profile_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(source).performClick();
        shadowOf(getMainLooper()).idle();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /**
     * Call only after the source result has been delivered: the activity then asks for a crop,
     * that intent is run through UCropActivity, and its result code and data are handed back as if
     * the cropper had returned.
     */
    private void crop() {
        Intent crop = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(main).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    /**
     * The boundary is whatever follows boundary= in Content-Type. The body is cloned so that
     * reading does not drain the recorded buffer, and it is decoded as ISO-8859-1 so that each
     * byte becomes one char, which lets the file bytes be rebuilt with getBytes(ISO_8859_1). Each
     * part yields its name and the text between its first blank line and its last CRLF; for
     * example, name="firstname", a blank line, then Samuel and CRLF maps firstname to Samuel.
     * Pieces without a name are skipped, and a repeated name keeps the last value.
     */
    private static Map<String, String> parts(RecordedRequest request) {
        String boundary = request.getHeader("Content-Type").replaceFirst(".*boundary=", "");
        Map<String, String> parts = new HashMap<>();
        for (String part : request.getBody().clone().readString(ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            Matcher m = Pattern.compile("name=\"(\\w+)\".*?\r\n\r\n(.*)\r\n", Pattern.DOTALL).matcher(part);
            if (m.find()) {
                parts.put(m.group(1), m.group(2));
            }
        }
        return parts;
    }

    @Test
    public void profileShowsServerUser() throws Exception {
        openProfile();
        assertEquals(Arrays.asList("sam", "sam@example.com", "+447700900123", "+447700900999", "4", "12.5", "1.5"),
                Arrays.asList(text(R.id.tv_username), text(R.id.tv_email), text(R.id.tv_phone),
                        text(R.id.tv_help_phone), text(R.id.tv_rides), text(R.id.tv_balance), text(R.id.tv_gift_amount)));
    }

    @Test
    public void profileLeftBeforeItsReplyOpensAgain() throws Exception {
        start();
        main.findViewById(R.id.tv_my_account).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Dialog hud = ShadowDialog.getLatestDialog();
        main.onBackPressed();
        await(() -> !hud.isShowing());
        assertEquals("sam", SharedPreferencesUtils.getUser().getUsername());
        showProfile();
    }

    /** The clock stands still until both screens are left, so their photos fail afterwards. */
    @Test
    public void photosFailingAfterTheScreensCloseAreDropped() throws Exception {
        start();
        main.findViewById(R.id.tv_my_account).performClick();
        request("getMyProfile");
        request("getMyProfile");
        await(() -> text(R.id.tv_name).equals("Sam Lee"));
        // Unlike openEdit, no awaitDefaultIcon is called here, so the main clock does not advance
        // and the photo loads stay pending.
        this.<ProfileAppBar>view(R.id.pab_profile).getIvEdit().performClick();
        shadowOf(getMainLooper()).idle();
        answer("updateProfile", "{}");
        this.<View>view(R.id.btn_save).performClick();
        request("updateProfile");
        request("getMyProfile");
        await(() -> shown() instanceof ProfileFragment && text(R.id.tv_name).equals("Sam Lee"));
        main.onBackPressed();
        // Only now is the clock moved in 50 ms steps, until imageLoads() is empty; the loads
        // finish after both screens are gone, and the profile must not reappear.
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            return imageLoads().isEmpty();
        });
        assertFalse(shown() instanceof ProfileFragment);
    }

    @Test
    public void galleryPhotoIsCroppedShownAndUploadedWithFields() throws Exception {
        openEdit();
        assertEquals("Sam", text(R.id.et_first_name));
        this.<EditText>view(R.id.et_first_name).setText("Samuel");
        // Storage permissions are granted first so that choosing the gallery starts the picker
        // intent directly.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent gallery = choose(R.id.gallery);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picked = new File(main.getCacheDir(), "picked.png");
        try (OutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A 40 by 30 PNG is returned as the picked file; after cropping, the view shows it 30 wide
        // and the upload decodes to 30 by 30.
        shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        crop();
        assertEquals(30, photoWidth());

        answer("updateProfile", "{}");
        this.<View>view(R.id.btn_save).performClick();
        Map<String, String> sent = parts(request("updateProfile"));
        assertEquals(Arrays.asList("Samuel", "Lee", "sam@example.com", "+447700900999"), Arrays.asList(
                sent.get("firstname"), sent.get("lastname"), sent.get("email"), sent.get("helpnumber")));
        byte[] file = sent.get("file").getBytes(ISO_8859_1);
        Bitmap uploaded = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(Arrays.asList(30, 30), Arrays.asList(uploaded.getWidth(), uploaded.getHeight()));
        request("getMyProfile");
        assertTrue(shown() instanceof ProfileFragment);
    }

    @Test
    public void saveWithoutPhotoSendsFieldsAloneAndShowsRefusal() throws Exception {
        openEdit();
        // A refusal with code 0: with no photo chosen, the request has no file part, the message
        // is toasted and the edit screen stays.
        refuse("updateProfile", 0, "Email taken");
        this.<View>view(R.id.btn_save).performClick();
        Map<String, String> sent = parts(request("updateProfile"));
        assertEquals("Sam", sent.get("firstname"));
        assertFalse(sent.containsKey("file"));
        await(() -> "Email taken".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof ProfileEditFragment);
    }

    @Test
    public void cameraAsksPermissionsThenItsPhotoIsCroppedAndShown() throws Exception {
        openEdit();
        // Without camera permission, the first choice gives the permission request, which
        // Robolectric records as a started activity with this action.
        Intent asked = choose(R.id.camera);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", asked.getAction());
        assertTrue(Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.CAMERA));
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The permissions are granted, the pending request is closed with a cancelled result, and
        // choosing the camera again now yields the capture intent.
        shadowOf(main).receiveResult(asked, Activity.RESULT_CANCELED, null);
        Intent camera = choose(R.id.camera);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The capture intent names an output URI. A 20 by 50 JPEG is written there and a result
        // with no data is delivered, as a camera does after saving to that URI; after cropping,
        // the shown width is 20.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(20, 50, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        crop();
        assertEquals(20, photoWidth());
    }
}
