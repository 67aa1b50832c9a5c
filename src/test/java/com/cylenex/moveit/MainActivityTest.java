/*
 * Robolectric tests of the main screen of a signed-in user. Before each test, location permissions
 * are granted, a token and a user are saved and empty replies are queued, and then MainActivity is
 * built and resumed. The tests drive the navigation drawer by row position, the account entry and
 * profile picture, logout, the push-token upload, the terms link, the change-password form and the
 * language switch. Every screen check goes through shown(), which runs the main looper dry before
 * reading the fragment in frame_container_main.
 */
package com.cylenex.moveit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.cylenex.moveit.model.User;
import com.cylenex.moveit.ui.activity.AuthenticationActivity;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.fragment.ChangePasswordFragment;
import com.cylenex.moveit.ui.fragment.MyRidesFragment;
import com.cylenex.moveit.ui.fragment.NotificationsFragment;
import com.cylenex.moveit.ui.fragment.PaymentsFragment;
import com.cylenex.moveit.ui.fragment.ProfileFragment;
import com.cylenex.moveit.ui.fragment.SettingsFragment;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.RecordedRequest;

public class MainActivityTest extends AppTest {

    /**
     * Kept alongside activity because a recreate swaps the instance: after the language switch,
     * controller.get() returns the new activity while activity still points at the old one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * All of this happens before setup(), which takes the activity through create, start and
     * resume, so the saved login and the queued replies are in place from its first lifecycle
     * call.
     */
    @Before
    public void signIn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The same value is expected later as the Token header of the push-token request.
        SharedPreferencesUtils.saveToken("token-1");
        User user = new User();
        user.setUsername("sam");
        SharedPreferencesUtils.saveUser(user);
        answer("getCarTypes", "{\"car_types\":[]}");
        answer("getMyOrders", "{\"orders\":[]}");
        answer("getMyNotification", "{\"notifications_list\":[]}");
        answer("getMyPayments", "{\"myPayments\":[]}");
        answer("getMyProfile", "{\"myProfile\":{\"id\":1,\"username\":\"sam\"}}");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /**
     * Idling first runs fragment transactions still queued on the main looper; without it the
     * lookup could return the screen from before the click.
     */
    private Fragment shown() {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container_main);
    }

    /**
     * getChildAt counts from the first visible row, so while the list is unscrolled the rows are 0
     * rides, 1 notifications, 2 payments, 3 settings and 4 logout; idling lets the list lay out
     * its rows, otherwise getChildAt may return null.
     */
    private void clickItem(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        ((ListView) activity.findViewById(R.id.lv_navigation)).getChildAt(position).performClick();
    }

    @Test
    public void drawerItemsAndMyAccountOpenTheirScreens() {
        Class<?>[] screens = {MyRidesFragment.class, NotificationsFragment.class, PaymentsFragment.class,
                SettingsFragment.class};
        for (int i = 0; i < screens.length; i++) {
            clickItem(i);
            assertEquals(screens[i], shown().getClass());
        }
        activity.findViewById(R.id.tv_my_account).performClick();
        assertEquals(ProfileFragment.class, shown().getClass());
        // Back leaves the profile for SettingsFragment, the last drawer screen the loop opened, so
        // the profile was stacked on top of it; the profile picture must lead to the same place.
        activity.onBackPressed();
        assertEquals(SettingsFragment.class, shown().getClass());
        activity.findViewById(R.id.iv_profile_image).performClick();
        assertEquals(ProfileFragment.class, shown().getClass());
        activity.onBackPressed();
        assertEquals(SettingsFragment.class, shown().getClass());
    }

    @Test
    public void logoutClearsUserAndOpensSignIn() {
        // Row 4 logs out: the saved user comes back with a null name, the token becomes an empty
        // string, the sign-in activity is started and this one finishes.
        clickItem(4);
        assertNull(SharedPreferencesUtils.getUser().getUsername());
        assertEquals("", SharedPreferencesUtils.getToken());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startPostsPushToken() throws Exception {
        RecordedRequest request = request("insertFCMToken");
        // The expected value is the token Firebase returns in the test environment; the Token
        // header must carry the token-1 saved in signIn.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, param(request, "fcm_token"));
        assertEquals("token-1", request.getHeader("Token"));
    }

    @Test
    public void termsOpensLink() {
        activity.findViewById(R.id.tv_terms).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url("/terms"), started.getDataString());
    }

    /**
     * Settings row 3 leads to the form. Each press reports one field at a time, in this order: old
     * password empty, new password empty, confirmation different; the test fills the fields one by
     * one and reads the error on the field at fault.
     */
    @Test
    public void changePasswordChecksFieldsPostsAndGoesBack() throws Exception {
        clickItem(3);
        shown().getView().findViewById(R.id.tv_change_password).performClick();
        View form = shown().getView();
        EditText old = form.findViewById(R.id.et_old_password);
        EditText fresh = form.findViewById(R.id.et_new_password);
        EditText confirm = form.findViewById(R.id.et_confirm_password);
        View button = form.findViewById(R.id.btn_confirm);
        button.performClick();
        assertEquals(activity.getString(R.string.password_empty), old.getError().toString());
        old.setText("old-pass");
        button.performClick();
        assertEquals(activity.getString(R.string.new_password_empty), fresh.getError().toString());
        fresh.setText("new-pass");
        confirm.setText("other");
        button.performClick();
        assertEquals(activity.getString(R.string.password_mismatch), confirm.getError().toString());

        // A refusal with code 2 and a message: the request still carries all three fields, the
        // message appears as a toast and the form stays open.
        refuse("UpdatePassword", 2, "Wrong password");
        confirm.setText("new-pass");
        button.performClick();
        RecordedRequest request = request("UpdatePassword");
        assertEquals("old-pass", param(request, "password"));
        assertEquals("new-pass", param(request, "newPassword"));
        assertEquals("new-pass", param(request, "confirmPassword"));
        await(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(ChangePasswordFragment.class, shown().getClass());

        // With an empty success reply, pressing confirm again on the still-filled form sends the
        // request and returns to Settings.
        answer("UpdatePassword", "{}");
        button.performClick();
        request("UpdatePassword");
        await(() -> shown() instanceof SettingsFragment);

        // A third round: the form is opened again and filled with matching values, and back is
        // pressed while the progress dialog for the request is up; the dialog must close and
        // Settings must show.
        shown().getView().findViewById(R.id.tv_change_password).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int field : new int[]{R.id.et_old_password, R.id.et_new_password, R.id.et_confirm_password}) {
            ((EditText) shown().getView().findViewById(field)).setText("new-pass");
        }
        shown().getView().findViewById(R.id.btn_confirm).performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        activity.onBackPressed();
        await(() -> !hud.isShowing());
        assertEquals(SettingsFragment.class, shown().getClass());
    }

    @Test
    public void languageChoiceAppliesAfterRecreate() {
        clickItem(3);
        shown().getView().findViewById(R.id.rb_arabic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity recreated = controller.get();
        assertTrue(recreated != activity);
        assertEquals("ar", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(View.LAYOUT_DIRECTION_RTL, recreated.getResources().getConfiguration().getLayoutDirection());
    }
}
