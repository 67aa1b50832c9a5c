/*
 * Lets the user confirm an account by entering the code sent to it, then signs the user in.
 * onCreate reads the phone number and country code from the arguments. The verify button posts
 * them, with the code, through DataLoader, and DataLoader answers through this fragment's
 * ConnectionDelegate methods. A success response that carries both a profile and roles is stored
 * as the current user and token, and the main screen replaces the host activity. Every callback
 * first dismisses the progress dialog that the click opened.
 */
package com.cylenex.moveit.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.androidnetworking.error.ANError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cylenex.moveit.R;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.model.User;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.AuthenticationActivity;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.widget.PinEntryEditText;
import com.cylenex.moveit.util.SharedPreferencesUtils;

import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivateFragment extends Fragment implements View.OnClickListener, ConnectionDelegate {

    /**
     * The root view is created once and returned again on later onCreateView calls, so init and
     * its findViewById bindings run only for the first inflation.
     */
    private View inflatedView;

    /**
     * This field and identifier are filled only from the argument bundle in onCreate and stay null
     * when no bundle was given. They are combined into the posted identifier.
     */
    private String countryCode;
    private String identifier;

    private Button btnVerify;
    private PinEntryEditText etVerificationCode;
    /**
     * A new dialog is created on each valid verify click. The callbacks dismiss whichever one was
     * created last.
     */
    private KProgressHUD progressHUD;


    /**
     * The bundle should carry the string keys "identifier" and "countryCode", which onCreate reads
     * back.
     */
    public static ActivateFragment newInstance(Bundle data) {
        ActivateFragment fragment = new ActivateFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            identifier = getArguments().getString("identifier");
            countryCode = getArguments().getString("countryCode");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_activate, container, false);
            init();
        }
        // The cast requires the host to be an AuthenticationActivity. The app bar is restyled on
        // every onCreateView, not only the first, so it looks right again when the user comes back
        // to this screen.
        if (getActivity() != null) {
            ((AuthenticationActivity) getActivity()).getAppBar().getTvTitle().setText(getString(R.string.verifiy_account));
            ((AuthenticationActivity) getActivity()).getAppBar().getTvTitle().setTextColor(getResources().getColor(R.color.white));
            ((AuthenticationActivity) getActivity()).getAppBar().getLeftImage().setVisibility(View.VISIBLE);
            ((AuthenticationActivity) getActivity()).getAppBar().getLeftImage().setImageResource(R.drawable.icon_back_white);
            ((AuthenticationActivity) getActivity()).getAppBar().getRootView().setBackgroundResource(R.color.colorPrimary);
        }
        return inflatedView;
    }

    private void init() {
        btnVerify = inflatedView.findViewById(R.id.btn_verify);
        btnVerify.setOnClickListener(this);
        etVerificationCode = inflatedView.findViewById(R.id.et_verification_code);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_verify:
                // Only emptiness is checked here. Any non-empty code, whatever its length, is sent
                // to the server.
                if (etVerificationCode.getText().toString().isEmpty()){
                    Toast.makeText(getActivity(), getString(R.string.enter_verification_code), Toast.LENGTH_SHORT).show();
                }
                else {
                    progressHUD = KProgressHUD.create(getActivity())
                            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                            .setLabel(getString(R.string.please_wait))
                            .setMaxProgress(100)
                            .show();
                    HashMap<String, String> postParams = new HashMap<>();
                    // Builds the international form by removing at most one leading zero. For
                    // example, countryCode "20" and identifier "0123" give "+20123", while "00123"
                    // gives "+200123".
                    postParams.put("identifier", "+" + countryCode + identifier.replaceFirst("^0", ""));
                    postParams.put("code", etVerificationCode.getText().toString());
                    // The reply arrives in onConnectionSuccess or in one of the two
                    // onConnectionError overloads.
                    DataLoader.postRequest(URLs.VerifyAccount.getLink(), postParams, this);
                }
                break;
        }
    }

    /**
     * Handles failures that carry a response code and a server message. The message is shown as
     * is.
     */
    @Override
    public void onConnectionError(int responseCode, String errorMessage) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles failures reported by the networking library as an ANError.
     */
    @Override
    public void onConnectionError(ANError error) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onConnectionSuccess(JSONObject response) {
        if (progressHUD != null) progressHUD.dismiss();
        // If either key is missing, the only visible effect is the dismissed dialog: the user
        // stays on this screen with no message.
        if (response != null && response.has("profile") && response.has("roles")) {
            // optJSONObject and optJSONArray return null when the value is not an object or an
            // array. requireNonNull then throws instead of passing null to User.parse.
            JSONObject profile = Objects.requireNonNull(response.optJSONObject("profile"));
            JSONArray roles = Objects.requireNonNull(response.optJSONArray("roles"));
            User user = User.parse(response, profile, roles);
            // The user and the token are saved before MainActivity starts, so they are already
            // stored when that activity opens.
            SharedPreferencesUtils.saveUser(user);
            SharedPreferencesUtils.saveToken(user.getToken());
            startActivity(new Intent(getActivity(), MainActivity.class));
            // Finishing the host removes the authentication screen, so Back from the main screen
            // does not return to it.
            getActivity().finish();
        }
    }
}
