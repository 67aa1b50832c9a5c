/*
 * Signs the user in with a phone number and a password. The number is joined to the country code
 * picked in CountryCodePicker and posted through DataLoader. On success it follows the same path
 * as account activation: the user and token are saved, MainActivity starts and the host finishes.
 * Three labels become tappable links, and each asks the host AuthenticationActivity to swap in the
 * register, reset-password or verification fragment. The view is inflated once, but init runs on
 * every onCreateView while an activity is attached, so the bindings, spans and picker language are
 * set up again each time.
 */
package com.cylenex.moveit.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.androidnetworking.error.ANError;
import com.hbb20.CountryCodePicker;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cylenex.moveit.R;
import com.cylenex.moveit.enums.FragmentTags;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.model.User;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.AuthenticationActivity;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.util.Locator;
import com.cylenex.moveit.util.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginFragment extends Fragment implements View.OnClickListener, ConnectionDelegate {

    private View inflatedView;

    private TextView tvGotoRegister, tvVerify, tvForget;
    private Button btnLogin;

    private EditText etPassword, etUsername;
    private CountryCodePicker ccp;

    /**
     * Built in onCreate from the activity attached at that moment.
     */
    private Locator locator;

    private KProgressHUD progressHUD;


    /**
     * An empty bundle is attached so getArguments returns a bundle rather than null.
     */
    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        Bundle data = new Bundle();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        locator = new Locator(getActivity());

        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the inflation is cached. The app bar setup and init below run on every call.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_login, container, false);
        }

        if (getActivity() != null) {
            ((AuthenticationActivity) getActivity()).getAppBar().getTvTitle().setText(getString(R.string.sign_in));
            ((AuthenticationActivity) getActivity()).getAppBar().getLeftImage().setVisibility(View.GONE);
            // init runs only while attached, because it reads the host's language preference and
            // the resource colours.
            init();
        }

        return inflatedView;
    }

    private void init() {
        tvGotoRegister = inflatedView.findViewById(R.id.tv_goto_register);
        tvVerify = inflatedView.findViewById(R.id.tv_verify);
        tvForget = inflatedView.findViewById(R.id.tv_forget);
        btnLogin = inflatedView.findViewById(R.id.btn_login);
        etPassword = inflatedView.findViewById(R.id.et_password);
        etUsername = inflatedView.findViewById(R.id.et_username);
        ccp = inflatedView.findViewById(R.id.ccp);

        btnLogin.setOnClickListener(this);

        // With auto-detection on, the picker chooses its starting country itself, so in most cases
        // the user does not have to pick one.
        ccp.setAutoDetectedCountry(true);
        // A stored language of "ar" shows the picker in Arabic, and any other value falls back to
        // English.
        if (SharedPreferencesUtils.getLanguage(getActivity()).equals("ar"))
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
        else
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);

        // The span covers the label's whole text, from 0 to its length, so the entire label is
        // tappable and drawn in the primary colour.
        final SpannableString ss = new SpannableString(tvGotoRegister.getText().toString());
        //configure the span
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                // Opens the registration screen with no arguments. The host must be an
                // AuthenticationActivity for the cast to succeed.
                if (getActivity() != null)
                    ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.RegisterFragment, null);
            }
        };

        ss.setSpan(clickableSpan, 0, tvGotoRegister.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, tvGotoRegister.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvGotoRegister.setText(ss);

        //Remove highlight color after touch
        tvGotoRegister.setHighlightColor(Color.TRANSPARENT);

        //Set movement method
        tvGotoRegister.setMovementMethod(LinkMovementMethod.getInstance());

        // This label links to the reset-password request screen in the same way as the register
        // link.
        final SpannableString ss2 = new SpannableString(tvForget.getText().toString());
        //configure the span
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (getActivity() != null)
                    ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.RequestResetPasswordFragment, null);
            }
        };

        ss2.setSpan(clickableSpan2, 0, tvForget.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, tvForget.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvForget.setText(ss2);

        //Remove highlight color after touch
        tvForget.setHighlightColor(Color.TRANSPARENT);

        //Set movement method
        tvForget.setMovementMethod(LinkMovementMethod.getInstance());

        // This label links to the verification request screen, again with the whole label
        // tappable.
        final SpannableString ss3 = new SpannableString(tvVerify.getText().toString());
        //configure the span
        ClickableSpan clickableSpan3 = new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                if (getActivity() != null)
                    ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.RequestVerifyFragment, null);
            }
        };

        ss3.setSpan(clickableSpan3, 0, tvVerify.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        ss3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)), 0, tvVerify.getText().toString().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvVerify.setText(ss3);

        //Remove highlight color after touch
        tvVerify.setHighlightColor(Color.TRANSPARENT);

        //Set movement method
        tvVerify.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The username is checked before the password. When both are empty, only the
                // username field shows an error.
                if (etUsername.getText().toString().isEmpty())
                    etUsername.setError(getString(R.string.enter_identifier_please));
                else if (etPassword.getText().toString().isEmpty())
                    etPassword.setError(getString(R.string.enter_password_please));
                else {
                    progressHUD = KProgressHUD.create(getActivity())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.please_wait))
                            .setMaxProgress(100)
                            .show();
                    // Removes one leading zero so the number joins the country code cleanly. For
                    // example, "0501234567" with code 966 gives "+966501234567", the same shape
                    // ActivateFragment builds.
                    String username = etUsername.getText().toString();
                    if (username.startsWith("0"))
                        username = username.substring(1);
                    // The picker returns the code digits without a plus, so the plus is added
                    // here.
                    String code = "+" + ccp.getSelectedCountryCode();
                    HashMap<String, String> postParams = new HashMap<>();
                    postParams.put("identifier", code + username);
                    postParams.put("password", etPassword.getText().toString());
                    // DataLoader reports back to this fragment through its ConnectionDelegate
                    // methods.
                    DataLoader.postRequest(URLs.Login.getLink(), postParams, this);
                }
                break;
        }
    }

    @Override
    public void onConnectionError(int responseCode, String errorMessage) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionError(ANError error) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuccess(JSONObject response) {
        if (progressHUD != null) progressHUD.dismiss();
        // A reply without both "profile" and "roles" only closes the dialog and leaves the user on
        // this screen.
        if (response != null && response.has("profile") && response.has("roles")) {
            // requireNonNull throws if "profile" is present but is not a JSON object, or if
            // "roles" below is not an array.
            JSONObject profile = Objects.requireNonNull(response.optJSONObject("profile"));
            JSONArray roles = Objects.requireNonNull(response.optJSONArray("roles"));
            User user = User.parse(response, profile, roles);
            SharedPreferencesUtils.saveUser(user);
            SharedPreferencesUtils.saveToken(user.getToken());
            startActivity(new Intent(getActivity(), MainActivity.class));
            // Finishing the authentication activity keeps Back on the main screen from returning
            // to sign-in.
            getActivity().finish();
        }
    }
}
