/*
 * Collects the reset code and a new password, checks them locally, and posts them with the phone
 * number from its arguments joined into one international identifier. The reply arrives through
 * the ConnectionDelegate callbacks, which close the progress dialog; on success the whole
 * authentication back stack is popped, leaving LoginFragment showing.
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
import androidx.fragment.app.FragmentManager;

import com.androidnetworking.error.ANError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.AuthenticationActivity;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sets a new password with the reset code sent to the phone, then returns to sign in.
 */
public class ResetPasswordFragment extends Fragment
        implements View.OnClickListener, ConnectionDelegate {

    private View inflatedView;
    private KProgressHUD progressHUD;

    /**
     * Read from the arguments under "countryCode" and "identifier"; identifier must not be null
     * when the form is sent, since onClick calls startsWith on it.
     */
    private String countryCode;
    private String identifier;

    private EditText etVerificationCode, etPassword, etConfirmPassword;
    private Button btnResetPassword;

    public static ResetPasswordFragment newInstance(Bundle data) {
        ResetPasswordFragment fragment = new ResetPasswordFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            countryCode = getArguments().getString("countryCode");
            identifier = getArguments().getString("identifier");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated view is kept across view recreations, so the layout is inflated once and
        // typed text is still there after a return through the back stack.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_reset_password, container, false);
        }

        // The app bar belongs to the hosting activity, so it is retitled each time the view is
        // created; init reruns too and rebinds the same views.
        if (getActivity() != null) {
            ((AuthenticationActivity) getActivity()).getAppBar().getTvTitle().setText(getString(R.string.auth_reset_password));
            ((AuthenticationActivity) getActivity()).getAppBar().getLeftImage().setVisibility(View.VISIBLE);
            init();
        }

        return inflatedView;
    }

    private void init() {
        etVerificationCode = inflatedView.findViewById(R.id.et_verification_code);
        etPassword = inflatedView.findViewById(R.id.et_password);
        etConfirmPassword = inflatedView.findViewById(R.id.et_confirm_password);
        btnResetPassword = inflatedView.findViewById(R.id.btn_reset_password);
        btnResetPassword.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_reset_password) {
            // Checks run in order and stop at the first failure, so only one field shows an error
            // per tap.
            if (etVerificationCode.getText().toString().isEmpty()) {
                etVerificationCode.setError(getString(R.string.enter_verification_code));
            } else if (etPassword.getText().toString().isEmpty()) {
                etPassword.setError(getString(R.string.enter_password_please));
            } else if (!etConfirmPassword.getText().toString().equals(etPassword.getText().toString())) {
                etConfirmPassword.setError(getString(R.string.password_mismatch));
            } else {
                // The dialog stays up until one of the three callbacks dismisses it.
                progressHUD = KProgressHUD.create(getActivity())
                        .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                        .setLabel(getString(R.string.please_wait))
                        .setMaxProgress(100)
                        .show();

                // Drops one leading 0 of a national number before adding the country code:
                // countryCode "44" and identifier "07123" give "+447123", while "007123" keeps one
                // zero.
                String phone = identifier;
                if (phone.startsWith("0")) {
                    phone = phone.substring(1);
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("identifier", "+" + countryCode + phone);
                params.put("code", etVerificationCode.getText().toString());
                params.put("password", etPassword.getText().toString());
                // This fragment is passed as the delegate that receives the reply.
                DataLoader.postRequest(URLs.ResetPassword.getLink(), params, this);
            }
        }
    }

    @Override
    public void onConnectionError(int errorCode, String errorMessage) {
        // The dialog exists only after a submit, hence the null check.
        if (progressHUD != null)
            progressHUD.dismiss();

        // The reply can arrive after the fragment has left its activity, when no toast can be
        // shown.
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

    @Override
    public void onConnectionSuccess(JSONObject response) {
        if (progressHUD != null)
            progressHUD.dismiss();

        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
            // Popping inclusively with a null name clears every entry, returning to the base
            // LoginFragment; the activity's back stack listener then restores the app bar.
            getParentFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }
}
