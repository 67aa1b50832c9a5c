/*
 * Requests a new account-verification code for a phone number, then opens the activation screen.
 * It follows the same flow as the reset request: check the field, show a progress dialog, post
 * through DataLoader, and react in the ConnectionDelegate callbacks. The coloured "already have
 * code" label instead opens VerifyFragment directly, with no request. On success the country code
 * is read from the picker again rather than from the stored countryCode, so every target screen
 * receives the code without "+".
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

public class RequestVerifyFragment extends Fragment
        implements View.OnClickListener, ConnectionDelegate {

    private View inflatedView;
    private Locator locator;
    private KProgressHUD progressHUD;
    /**
     * Read when building the request, when the label is tapped, and again when the reply arrives.
     */
    CountryCodePicker  ccp;
    private Button btnRequestVerify;
    private TextView tvAlreadyHaveCode;
    private String countryCode;
    private EditText etIdentifier;

    public static RequestVerifyFragment newInstance() {
        RequestVerifyFragment fragment = new RequestVerifyFragment();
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
            inflatedView = inflater.inflate(R.layout.fragment_request_verify, container, false);
        }

        // The cast assumes the host is AuthenticationActivity, whose app bar shows the title and
        // back icon.
        if (getActivity() != null){
            ((AuthenticationActivity) getActivity()).getAppBar().getTvTitle().setText(getString(R.string.verifiy_account));
            ((AuthenticationActivity) getActivity()).getAppBar().getLeftImage().setVisibility(View.VISIBLE);

            init();
        }

        return inflatedView;
    }

    private void init(){
        btnRequestVerify = inflatedView.findViewById(R.id.btn_request_verify);
        btnRequestVerify.setOnClickListener(this);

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

        // A tap opens VerifyFragment, whereas a successful request opens ActivateFragment. Both
        // receive the plus-less code and the typed text, and no emptiness check runs on this path.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getActivity() != null) {
                    Bundle bundle = new Bundle();
                    bundle.putString("countryCode", ccp.getSelectedCountryCode());
                    bundle.putString("identifier", etIdentifier.getText().toString());
                    ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.VerifyFragment, bundle);
                }
            }
        };

        // The whole label becomes one link, because both spans cover index 0 up to the text's
        // length.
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
        if (v.getId() == R.id.btn_request_verify){

            // This check runs before the dialog is created, so an empty field is reported without
            // showing it.
            if (etIdentifier.getText().toString().isEmpty()){
                etIdentifier.setError(getString(R.string.enter_identifier_please));
                return;
            }

            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.please_wait))
                    .setMaxProgress(100)
                    .show();

            if (etIdentifier.getText().toString().isEmpty()){
                etIdentifier.setError(getString(R.string.enter_identifier_please));
                return;
            }

            // Drop the leading trunk zero before adding the country code
            String phone = etIdentifier.getText().toString();
            if (phone.startsWith("0")){
                phone = phone.substring(1);
            }
            // countryCode keeps the "+" and is used only to build the request. onConnectionSuccess
            // reads the plus-less code from the picker instead.
            countryCode = "+"+ccp.getSelectedCountryCode();

            HashMap<String, String> params = new HashMap<>();
            // For code 966 and input "0551", this sends "+966551"; only one leading zero is
            // removed.
            params.put("identifier", countryCode+phone);

            // Returns before any reply; the outcome arrives through one of the callbacks below.
            DataLoader.postRequest(URLs.RequestVerifyAccount.getLink(), params, this);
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
            // The picker is read at reply time, so a country chosen while the request was pending
            // is what the activation screen receives.
            bundle.putString("countryCode", ccp.getSelectedCountryCode());
            // Sent as typed, with any leading zero still present.
            bundle.putString("identifier", etIdentifier.getText().toString());
            ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.ActivateFragment, bundle);

        }
    }
}
