/*
 * Changes the signed-in user's password. The confirm button checks three fields in a fixed order
 * and posts them through DataLoader, with this fragment as the callback. A success shows a short
 * confirmation and goes back to the previous screen, and an error shows its message. The screen
 * has its own app bar, whose left image acts as Back. The view tree and its listeners are built
 * once and reused on later onCreateView calls.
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
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.widget.GeneralAppBar;

import java.util.HashMap;

import org.json.JSONObject;

public class ChangePasswordFragment extends Fragment implements ConnectionDelegate {

    private View inflatedView;

    /**
     * This is the fragment's own app bar from its layout, unlike the activation and login screens,
     * which style the host activity's bar.
     */
    private GeneralAppBar gabChangePassword;

    private EditText etOldPassword, etNewPassword, etConfirmPassword;
    private Button btnConfirm;

    /**
     * Set only when a request is sent. Both error callbacks and the success callback dismiss it if
     * it exists.
     */
    private KProgressHUD progressHUD;


    public static ChangePasswordFragment newInstance(Bundle data) {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_change_password, container, false);
            init();
        }
        return inflatedView;
    }

    private void init() {
        gabChangePassword = inflatedView.findViewById(R.id.gab_change_password);
        etOldPassword = inflatedView.findViewById(R.id.et_old_password);
        etNewPassword = inflatedView.findViewById(R.id.et_new_password);
        etConfirmPassword = inflatedView.findViewById(R.id.et_confirm_password);
        btnConfirm = inflatedView.findViewById(R.id.btn_confirm);

        gabChangePassword.getTvTitle().setText(getString(R.string.change_password));
        gabChangePassword.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order and stop at the first failure, so only one field shows
                // an error at a time. For example, with the old password filled, new "abc" and
                // confirm "abd", only the mismatch error on the confirm field appears. Nothing
                // beyond emptiness and equality is checked.
                if (etOldPassword.getText().toString().isEmpty()){
                    etOldPassword.setError(getString(R.string.password_empty));
                }
                else if (etNewPassword.getText().toString().isEmpty()){
                    etNewPassword.setError(getString(R.string.new_password_empty));
                }
                else if (etConfirmPassword.getText().toString().isEmpty()){
                    etConfirmPassword.setError(getString(R.string.new_password_confirm_empty));
                }
                else if (!etConfirmPassword.getText().toString().equals(etNewPassword.getText().toString())){
                    etConfirmPassword.setError(getString(R.string.password_mismatch));
                }
                else {
                    progressHUD = KProgressHUD.create(getActivity())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.processing_your_request))
                            .setMaxProgress(100)
                            .show();
                    // The server receives three keys: "password" holds the current password, and
                    // "newPassword" and "confirmPassword" hold the new one twice.
                    HashMap<String, String> postParams = new HashMap<>();
                    postParams.put("newPassword", etNewPassword.getText().toString());
                    postParams.put("confirmPassword", etConfirmPassword.getText().toString());
                    postParams.put("password", etOldPassword.getText().toString());
                    // The outer instance is named explicitly because a plain this inside the
                    // anonymous listener would be the listener, which is not a ConnectionDelegate.
                    DataLoader.postRequest(URLs.ChangePassword.getLink(), postParams, ChangePasswordFragment.this);
                }
            }
        });
    }

    @Override
    public void onConnectionError(int responseCode, String errorMessage) {
        if (progressHUD != null) progressHUD.dismiss();
        // Server messages stay on screen longer than network errors: LENGTH_LONG here,
        // LENGTH_SHORT below.
        if (getActivity() != null)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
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
        // Both the toast and the navigation back are skipped if the fragment is no longer attached
        // when the reply arrives.
        if (getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.done), Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
        }
    }
}
