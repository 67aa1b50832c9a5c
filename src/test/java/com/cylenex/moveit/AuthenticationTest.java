/*
 * Drives AuthenticationActivity under Robolectric through sign-in, registration, activation and
 * password reset, with AppTest's local server answering each endpoint. Each test starts on the
 * sign-in screen, moves between screens by clicking the spans in link texts, fills fields with
 * setText and clicks buttons. It then checks the parameters the app sent, the fragment in the
 * container, toasts and field errors, and what SharedPreferencesUtils stored.
 */
package com.cylenex.moveit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cylenex.moveit.ui.activity.AuthenticationActivity;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.fragment.ActivateFragment;
import com.cylenex.moveit.ui.fragment.LoginFragment;
import com.cylenex.moveit.ui.fragment.RegisterFragment;
import com.cylenex.moveit.ui.fragment.RequestResetPasswordFragment;
import com.cylenex.moveit.ui.fragment.RequestVerifyFragment;
import com.cylenex.moveit.ui.fragment.ResetPasswordFragment;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.hbb20.CountryCodePicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.mockwebserver.RecordedRequest;

public class AuthenticationTest extends AppTest {

    /**
     * The server's user data: its token and username are what the tests expect to find saved after
     * signing in or activating.
     */
    private static final String USER = "{\"id\":5,\"username\":\"sam\",\"mobile\":\"+447700900123\","
            + "\"token\":\"tok-5\",\"profile\":{\"firstname\":\"Sam\",\"lastname\":\"Lee\"},"
            + "\"roles\":[{\"name\":\"client\"}]}";

    private AuthenticationActivity activity;

    @Before
    public void openSignIn() {
        // setup runs the activity through create, start, resume and visible, so the sign-in
        // screen's views can be found at once.
        activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
    }

    @Test
    public void signInStoresUserAndOpensMain() throws Exception {
        answer("login", USER);
        // Trace: with the UK picked, "07700900123" loses its leading zero and gains +44, so the
        // app sends "+447700900123".
        signIn("07700900123", "secret");
        RecordedRequest login = request("login");
        assertEquals("+447700900123", param(login, "identifier"));
        assertEquals("secret", param(login, "password"));
        // await idles the main looper until the answer is handled and the activity finishes after
        // starting MainActivity.
        await(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("tok-5", SharedPreferencesUtils.getToken());
        assertEquals("sam", SharedPreferencesUtils.getUser().getUsername());
    }

    @Test
    public void refusedSignInShowsServerMessage() throws Exception {
        refuse("login", 0, "Wrong password");
        signIn("7700900123", "bad");
        request("login");
        await(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown() instanceof LoginFragment);
        // getToken's empty default shows that nothing was saved.
        assertEquals("", SharedPreferencesUtils.getToken());
    }

    @Test
    public void registerThenActivateOpensMain() throws Exception {
        // Register only needs code 1; the empty data object is enough for the flow to move on.
        answer("register", "{}");
        answer("verifyAccount", USER);
        link(R.id.tv_goto_register);
        type(R.id.et_username, "sam");
        type(R.id.et_password, "secret");
        type(R.id.et_first_name, "Sam");
        type(R.id.et_last_name, "Lee");
        type(R.id.et_email, "sam@example.com");
        pickUk();
        type(R.id.et_phone, "07700900123");
        activity.findViewById(R.id.btn_register).performClick();
        RecordedRequest register = request("register");
        assertEquals("sam", param(register, "username"));
        assertEquals("secret", param(register, "password"));
        assertEquals("Sam", param(register, "firstname"));
        assertEquals("Lee", param(register, "lastname"));
        assertEquals("sam@example.com", param(register, "email"));
        // The UK form of the typed number, which the activation screen later sends as identifier.
        assertEquals("+447700900123", param(register, "mobile"));
        await(() -> shown() instanceof ActivateFragment);

        type(R.id.et_verification_code, "4821");
        activity.findViewById(R.id.btn_verify).performClick();
        RecordedRequest verify = request("verifyAccount");
        assertEquals("+447700900123", param(verify, "identifier"));
        assertEquals("4821", param(verify, "code"));
        await(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The verifyAccount answer is the same user, so activation signs in the same way login
        // does.
        assertEquals("tok-5", SharedPreferencesUtils.getToken());
    }

    @Test
    public void requestCodeAndAlreadyHaveCodeOpenActivation() throws Exception {
        answer("requestVerifyAccount", "{}");
        refuse("verifyAccount", 0, "Wrong verification code");
        link(R.id.tv_verify);
        pickUk();
        type(R.id.et_identifier, "07700900123");
        activity.findViewById(R.id.btn_request_verify).performClick();
        assertEquals("+447700900123", param(request("requestVerifyAccount"), "identifier"));
        await(() -> shown() instanceof ActivateFragment);

        // Back from activation returns to the code request screen, with the typed number still in
        // place.
        activity.onBackPressed();
        await(() -> shown() instanceof RequestVerifyFragment);
        // This link opens activation without a new request, yet the number typed on the previous
        // screen is still sent as identifier.
        link(R.id.tv_already_have_code);
        type(R.id.et_verification_code, "1111");
        activity.findViewById(R.id.btn_verify).performClick();
        assertEquals("+447700900123", param(request("verifyAccount"), "identifier"));
        await(() -> "Wrong verification code".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void forgotPasswordThenResetReturnsToSignIn() throws Exception {
        answer("forgetPassword", "{}");
        answer("resetPassword", "{}");
        link(R.id.tv_forget);
        pickUk();
        type(R.id.et_identifier, "07700900123");
        activity.findViewById(R.id.btn_request_reset_password).performClick();
        assertEquals("+447700900123", param(request("forgetPassword"), "identifier"));
        await(() -> shown() instanceof ResetPasswordFragment);

        type(R.id.et_verification_code, "5150");
        type(R.id.et_password, "fresh");
        type(R.id.et_confirm_password, "fresh");
        activity.findViewById(R.id.btn_reset_password).performClick();
        RecordedRequest reset = request("resetPassword");
        assertEquals("+447700900123", param(reset, "identifier"));
        assertEquals("5150", param(reset, "code"));
        assertEquals("fresh", param(reset, "password"));
        // After a successful reset, the sign-in screen returns with its own title back in the app
        // bar.
        await(() -> shown() instanceof LoginFragment);
        assertEquals(activity.getString(R.string.sign_in), activity.getAppBar().getTvTitle().getText().toString());
    }

    @Test
    public void refusalAfterLeavingACodeRequestIsDropped() throws Exception {
        refuse("forgetPassword", 0, "No account");
        refuse("requestVerifyAccount", 0, "No account");
        // Each row pairs the link that opens a code-request screen with that screen's submit
        // button: forgot password first, then verification.
        int[][] screens = {{R.id.tv_forget, R.id.btn_request_reset_password}, {R.id.tv_verify, R.id.btn_request_verify}};
        for (int[] screen : screens) {
            link(screen[0]);
            pickUk();
            type(R.id.et_identifier, "07700900123");
            activity.findViewById(screen[1]).performClick();
            // Taken right after the click, the latest dialog is the progress dialog for the
            // pending request.
            Dialog hud = ShadowDialog.getLatestDialog();
            // Back is pressed straight after the click with no idling, so the refusal can only be
            // handled once the screen has been left.
            activity.onBackPressed();
            await(() -> !hud.isShowing());
            // The refusal must leave the sign-in screen in place, and the next pass starts from
            // there.
            assertTrue(shown() instanceof LoginFragment);
        }
    }

    @Test
    public void emptyFieldsAreRefused() {
        // With nothing typed, the identifier check comes first and reports on the username field.
        activity.findViewById(R.id.btn_login).performClick();
        assertError(R.id.et_username, R.string.enter_identifier_please);
        signIn("7700900123", "");
        assertError(R.id.et_password, R.string.enter_password_please);

        link(R.id.tv_goto_register);
        int[] fields = {R.id.et_username, R.id.et_password, R.id.et_first_name, R.id.et_last_name, R.id.et_email, R.id.et_phone};
        int[] errors = {R.string.user_name_cant_be_empty, R.string.enter_password_please, R.string.enter_first_name,
                R.string.enter_last_name, R.string.enter_email, R.string.enter_phone};
        // Each click is expected to flag the next empty field in this order: the first flags
        // username, and once it holds "x" the second flags password, and so on down to phone.
        for (int i = 0; i < fields.length; i++) {
            activity.findViewById(R.id.btn_register).performClick();
            assertError(fields[i], errors[i]);
            type(fields[i], "x");
        }

        activity.onBackPressed();
        link(R.id.tv_verify);
        activity.findViewById(R.id.btn_request_verify).performClick();
        assertError(R.id.et_identifier, R.string.enter_identifier_please);
        link(R.id.tv_already_have_code);
        activity.findViewById(R.id.btn_verify).performClick();
        // An empty code on the activation screen is reported as a toast, not as a field error.
        assertEquals(activity.getString(R.string.enter_verification_code), ShadowToast.getTextOfLatestToast());

        // Two backs: activation to code request, then code request to sign-in.
        activity.onBackPressed();
        activity.onBackPressed();
        link(R.id.tv_forget);
        activity.findViewById(R.id.btn_request_reset_password).performClick();
        assertError(R.id.et_identifier, R.string.enter_identifier_please);
        link(R.id.tv_already_have_code);
        activity.findViewById(R.id.btn_reset_password).performClick();
        assertError(R.id.et_verification_code, R.string.enter_verification_code);
        type(R.id.et_verification_code, "5150");
        activity.findViewById(R.id.btn_reset_password).performClick();
        assertError(R.id.et_password, R.string.enter_password_please);
        type(R.id.et_password, "fresh");
        type(R.id.et_confirm_password, "other");
        activity.findViewById(R.id.btn_reset_password).performClick();
        // The mismatch is flagged on the confirm field, and the reset screen stays open.
        assertError(R.id.et_confirm_password, R.string.password_mismatch);
        assertTrue(shown() instanceof ResetPasswordFragment);
    }

    /**
     * The fragment currently in the authentication container; its class tells which screen is
     * shown.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frame_container_authentication);
    }

    private void signIn(String phone, String password) {
        pickUk();
        type(R.id.et_username, phone);
        type(R.id.et_password, password);
        activity.findViewById(R.id.btn_login).performClick();
    }

    private void pickUk() {
        ((CountryCodePicker) activity.findViewById(R.id.ccp)).setCountryForNameCode("GB");
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Link texts hold a ClickableSpan; the first one is clicked directly, and the main looper is
     * idled so whatever it posts runs before the test goes on.
     */
    private void link(int id) {
        TextView view = activity.findViewById(id);
        ((Spanned) view.getText()).getSpans(0, view.length(), ClickableSpan.class)[0].onClick(view);
        shadowOf(getMainLooper()).idle();
    }

    private void assertError(int id, int message) {
        // String.valueOf turns a missing error into "null", so the check fails with a message
        // instead of a NullPointerException.
        assertEquals(activity.getString(message), String.valueOf(((EditText) activity.findViewById(id)).getError()));
    }
}
