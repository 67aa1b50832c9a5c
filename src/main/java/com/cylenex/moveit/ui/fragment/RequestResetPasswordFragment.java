/*
 * Asks the server to send a password-reset code for a phone number built from the country picker
 * and the typed number, then opens the reset screen. A tap on the button checks the field, shows a
 * progress dialog and posts the number through DataLoader. The ConnectionDelegate callbacks then
 * close the dialog and either toast an error or switch to ResetPasswordFragment. The coloured
 * "already have code" text skips the request and opens the same screen at once. countryCode is
 * written in onClick and read in onConnectionSuccess, so the success path depends on that order.
 */
package com.cylenex.moveit.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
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
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.AuthenticationActivity;
import com.cylenex.moveit.util.Locator;
import com.cylenex.moveit.util.SharedPreferencesUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class RequestResetPasswordFragment extends Fragment
        implements View.OnClickListener, ConnectionDelegate {

    private View inflatedView;
    private Locator locator;
    private KProgressHUD progressHUD;
    private CountryCodePicker ccp;
    private Button btnRequestResetPassword;
    private TextView tvAlreadyHaveCode;
    /**
     * Holds "+" and the picker's code as it was when the last request was built. The success
     * handler uses this saved value, not the picker, so a change made while waiting does not reach
     * the reset screen.
     */
    private String countryCode;
    private EditText etIdentifier;

    public static RequestResetPasswordFragment newInstance() {
        RequestResetPasswordFragment fragment = new RequestResetPasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locator = new Locator(getActivity());

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated only on the first call; later calls return the same view with its typed text.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_request_reset_password, container, false);
        }

        // The cast assumes the host is AuthenticationActivity, whose app bar shows the title and
        // back icon.
        if (getActivity() != null){
            ((AuthenticationActivity) getActivity()).getAppBar().getTvTitle().setText(getString(R.string.forget_password));
            ((AuthenticationActivity) getActivity()).getAppBar().getLeftImage().setVisibility(View.VISIBLE);

            init();
        }

        return inflatedView;
    }

    private void init(){
        btnRequestResetPassword = inflatedView.findViewById(R.id.btn_request_reset_password);
        btnRequestResetPassword.setOnClickListener(this);

        etIdentifier = inflatedView.findViewById(R.id.et_identifier);
        tvAlreadyHaveCode = inflatedView.findViewById(R.id.tv_already_have_code);
        ccp = inflatedView.findViewById(R.id.ccp);
        ccp.setAutoDetectedCountry(true);
        // Only the exact value "ar" gives Arabic country names in the picker; any other stored
        // language gives English.
        if (SharedPreferencesUtils.getLanguage(getActivity()).equals("ar")){
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
        }else{
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }

        // Bypasses the request and passes the plus-less picker code and the raw field text. No
        // check runs here, so the identifier may be empty.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getActivity() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("countryCode", ccp.getSelectedCountryCode());
                    bundle.putString("identifier", etIdentifier.getText().toString());
                    ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.ResetPasswordFragment, bundle);
                }
            }
        };

        // The whole label becomes one link, because the clickable span and the colour span both
        // cover index 0 up to the text's length.
        SpannableString spannableString = new SpannableString(tvAlreadyHaveCode.getText().toString());
        spannableString.setSpan(clickableSpan, 0, tvAlreadyHaveCode.getText().toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.colorPrimary)),
                0,
                tvAlreadyHaveCode.getText().toString().length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tvAlreadyHaveCode.setText(spannableString);
        // A transparent highlight hides the tint that a tap on the link would otherwise leave.
        tvAlreadyHaveCode.setHighlightColor(Color.TRANSPARENT);
        // Without LinkMovementMethod the TextView does not pass taps to the ClickableSpan.
        tvAlreadyHaveCode.setMovementMethod(LinkMovementMethod.getInstance());

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_request_reset_password){
            // Only emptiness is checked; any other text is sent as a phone number.
            if (etIdentifier.getText().toString().isEmpty()){
                etIdentifier.setError(getString(R.string.enter_identifier_please));
                return;
            }

            // Shown only after the check passes; it stays up until a callback dismisses it.
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.please_wait))
                    .setMaxProgress(100)
                    .show();

            // Drop the leading trunk zero before adding the country code
            String phone = etIdentifier.getText().toString();
            if (phone.startsWith("0")){
                phone = phone.substring(1);
            }
            // With code 20 and input "0100", this gives "+20", and the identifier sent is
            // "+20100".
            countryCode = "+"+ccp.getSelectedCountryCode();

            HashMap<String, String> params = new HashMap<>();
            params.put("identifier", countryCode+phone);

            // Returns before any reply; the outcome arrives through one of the callbacks below.
            DataLoader.postRequest(URLs.ForgetPassword.getLink(), params, this);
        }
    }

    /**
     * Both error forms dismiss the dialog and toast the message, but only while an activity is
     * attached.
     */
    @Override
    public void onConnectionError(int errorCode, String errorMessage) {
        if (progressHUD != null)
            progressHUD.dismiss();

        if (getActivity() != null)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionError(ANError error) {
        if (progressHUD != null)
            progressHUD.dismiss();

        if (getActivity() != null)
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    /**
     * The response body is not read; reaching this callback is treated as success.
     */
    @Override
    public void onConnectionSuccess(JSONObject response) {
        if (progressHUD != null)
            progressHUD.dismiss();

        if (getActivity() != null) {
            Bundle bundle = new Bundle();
            // substring(1) removes the "+" added in onClick: "+44" becomes "44". countryCode is set
            // before the request is posted, so it is non-null here.
            bundle.putString("countryCode", countryCode.substring(1));
            // Sent as typed, so a leading zero is still present, just as in the label-tap path.
            bundle.putString("identifier", etIdentifier.getText().toString());
            ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.ResetPasswordFragment, bundle);
        }
    }
}
