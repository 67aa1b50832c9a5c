/*
 * Collects a new account's username, password, first and last name, email and phone, and posts
 * them to the registration endpoint through DataLoader with this fragment as the callback. The
 * view is inflated once and kept in inflatedView. init wires up the button and the country picker,
 * but only when an activity is attached. A valid click shows a progress dialog that one of the
 * three ConnectionDelegate callbacks dismisses. On success the fragment asks
 * AuthenticationActivity to switch to the activation screen, passing the picker's country code and
 * the phone as typed.
 */
package com.cylenex.moveit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

/**
 * Acts both as the click listener for the register button and as the network callback, so the
 * progressHUD field links the request a click opens to the callback that closes it.
 */
public class RegisterFragment extends Fragment
        implements View.OnClickListener, ConnectionDelegate {

    /**
     * Kept across onCreateView calls: the null check makes later calls return this same view
     * instead of inflating a new one, so typed text stays in the fields.
     */
    private View inflatedView;
    private Locator locator;
    /**
     * Replaced on each accepted click; the callbacks check it for null and dismiss whichever
     * dialog was created last.
     */
    private KProgressHUD progressHUD;
    private Button btnRegister;
    private EditText etUsername, etPassword, etLastName, etFirstName, etEmail, etPhone;
    private CountryCodePicker ccp;

    /**
     * Attaches an empty argument bundle, so getArguments is non-null for instances built here.
     */
    public static RegisterFragment newInstance() {
        RegisterFragment fragment = new RegisterFragment();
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
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_register, container, false);
        }

        // The title and back icon belong to the host's app bar, and the cast assumes the host is
        // AuthenticationActivity; init also needs the activity to read the language preference.
        if (getActivity() != null) {
            ((AuthenticationActivity) getActivity()).getAppBar().getTvTitle().setText(getString(R.string.register_new_account));
            ((AuthenticationActivity) getActivity()).getAppBar().getLeftImage().setVisibility(View.VISIBLE);
            // Runs on every onCreateView, so the listener and picker language are set again even
            // when the view is reused.
            init();
        }

        return inflatedView;
    }

    private void init(){
        btnRegister = inflatedView.findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(this);

        etPhone = inflatedView.findViewById(R.id.et_phone);
        etUsername = inflatedView.findViewById(R.id.et_username);
        etPassword = inflatedView.findViewById(R.id.et_password);
        etEmail = inflatedView.findViewById(R.id.et_email);
        etLastName = inflatedView.findViewById(R.id.et_last_name);
        etFirstName = inflatedView.findViewById(R.id.et_first_name);

        ccp = inflatedView.findViewById(R.id.ccp);
        // Lets the picker choose its starting country itself; the user can still change it before
        // submitting.
        ccp.setAutoDetectedCountry(true);
        // Only the exact value "ar" gives Arabic country names in the picker; any other stored
        // language gives English.
        if (SharedPreferencesUtils.getLanguage(getActivity()).equals("ar")){
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ARABIC);
        }else{
            ccp.changeDefaultLanguage(CountryCodePicker.Language.ENGLISH);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_register){

            // Fields are checked in screen order, and the first empty one gets an inline error and
            // ends the click, so at most one error shows per tap. Only emptiness is tested, so a
            // single space passes.
            if (etUsername.getText().toString().isEmpty()){
                etUsername.setError(getString(R.string.user_name_cant_be_empty));
                return;
            }

            if (etPassword.getText().toString().isEmpty()){
                etPassword.setError(getString(R.string.enter_password_please));
                return;
            }

            if (etFirstName.getText().toString().isEmpty()){
                etFirstName.setError(getString(R.string.enter_first_name));
                return;
            }

            if (etLastName.getText().toString().isEmpty()){
                etLastName.setError(getString(R.string.enter_last_name));
                return;
            }

            if (etEmail.getText().toString().isEmpty()){
                etEmail.setError(getString(R.string.enter_email));
                return;
            }

            if (etPhone.getText().toString().isEmpty()){
                etPhone.setError(getString(R.string.enter_phone));
                return;
            }

            // Shown only after every field passes, and stays up until a ConnectionDelegate
            // callback dismisses it.
            progressHUD = KProgressHUD.create(getActivity())
                    .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                    .setLabel(getString(R.string.please_wait))
                    .setMaxProgress(100)
                    .show();

            // Drop the leading trunk zero before adding the country code
            String phone = etPhone.getText().toString();
            if (phone.startsWith("0")){
                phone = phone.substring(1);
            }

            // getSelectedCountryCode carries no plus, so it is added here. Only one zero was
            // stripped above: code 44 with input "07700" gives "+447700", while "007700" gives
            // "+4407700".
            final String phone_number = "+" + ccp.getSelectedCountryCode() + phone;
            // Keys are the field names the server reads; values are sent exactly as typed,
            // untrimmed.
            HashMap<String, String> params = new HashMap<>();
            params.put("username", etUsername.getText().toString());
            params.put("password", etPassword.getText().toString());
            params.put("firstname", etFirstName.getText().toString());
            params.put("lastname", etLastName.getText().toString());
            params.put("mobile", phone_number);
            params.put("email", etEmail.getText().toString());

            // Returns before any reply; the outcome arrives later through one of the three
            // callbacks below.
            DataLoader.postRequest(URLs.Register.getLink(), params, this);

        }
    }

    /**
     * Both error forms dismiss the dialog and show the message as a short toast; the toast is
     * skipped once the fragment is detached.
     */
    @Override
    public void onConnectionError(int errorCode, String errorMessage) {
        if (progressHUD != null)
            progressHUD.dismiss();

        if (getActivity() != null)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Same handling as the code-and-message form, using the library error's own message.
     */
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

        if (getActivity() != null){
            Toast.makeText(getActivity(), getString(R.string.verification_code_has_been_sent), Toast.LENGTH_SHORT).show();

            Bundle bundle = new Bundle();
            // The activation screen gets the code without "+" and the phone exactly as typed; it
            // drops the leading zero itself, as done for the number sent to the server.
            bundle.putString("countryCode", ccp.getSelectedCountryCode());
            bundle.putString("identifier", etPhone.getText().toString());
            ((AuthenticationActivity) getActivity()).replaceFragment(FragmentTags.ActivateFragment, bundle);
        }
    }

}
