/*
 * Shows the current profile: name, rating, balance, gift amount, ride count, username, contact
 * numbers, email and picture. init requests the profile once with a progress HUD, and every
 * onResume requests it again without one. As a result, the first display sends two requests, and
 * each return to this screen refreshes the data. Each reply is parsed into a User, saved through
 * SharedPreferencesUtils and written into the views. The edit icon passes the latest parsed User
 * to ProfileEditFragment through MainActivity.
 */
package com.cylenex.moveit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.androidnetworking.error.ANError;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.cylenex.moveit.R;
import com.cylenex.moveit.enums.FragmentTags;
import com.cylenex.moveit.interfaces.ConnectionDelegate;
import com.cylenex.moveit.model.User;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.widget.ProfileAppBar;
import com.cylenex.moveit.util.SharedPreferencesUtils;
import com.willy.ratingbar.ScaleRatingBar;

import java.util.HashMap;

import org.json.JSONObject;

public class ProfileFragment extends Fragment implements ConnectionDelegate {

    private View inflatedView;
    private ProfileAppBar pabProfile;
    private TextView tvName;
    private TextView tvBalance;
    private TextView tvRides;
    private TextView tvGiftAmount;
    private ImageView ivProfile;
    private TextView tvUsername;
    private TextView tvEmail;
    private TextView tvPhone;
    private TextView tvHelpPhone;
    /**
     * Null until the first reply is parsed. The edit button passes it as it is, and
     * ProfileEditFragment leaves its fields empty for null.
     */
    private User user;
    private KProgressHUD progressHUD;
    private ScaleRatingBar ratingBar;

    public ProfileFragment() {
    }

    public static ProfileFragment newInstance(Bundle bundle) {
        ProfileFragment fragment = new ProfileFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_profile, container, false);
            init();
        }
        return inflatedView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView on the first show as well, so it repeats init's request. This
        // request shows no HUD.
        DataLoader.getRequest(URLs.Profile.getLink(), new HashMap<>(), this);
    }

    private void init() {
        pabProfile = inflatedView.findViewById(R.id.pab_profile);
        tvName = inflatedView.findViewById(R.id.tv_name);
        tvBalance = inflatedView.findViewById(R.id.tv_balance);
        tvGiftAmount = inflatedView.findViewById(R.id.tv_gift_amount);
        tvRides = inflatedView.findViewById(R.id.tv_rides);
        ivProfile = inflatedView.findViewById(R.id.iv_profile_image);
        ratingBar = inflatedView.findViewById(R.id.rating);
        tvUsername = inflatedView.findViewById(R.id.tv_username);
        tvEmail = inflatedView.findViewById(R.id.tv_email);
        tvPhone = inflatedView.findViewById(R.id.tv_phone);
        tvHelpPhone = inflatedView.findViewById(R.id.tv_help_phone);

        pabProfile.getTvTitle().setText(getString(R.string.profile));
        pabProfile.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        pabProfile.getIvEdit().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    Bundle bundle = new Bundle();
                    // Stored under "user", the key ProfileEditFragment reads in onCreate.
                    bundle.putSerializable("user", user);
                    ((MainActivity) getActivity()).replaceFragment(FragmentTags.ProfileEditFragment, bundle);
                }
            }
        });

        progressHUD = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(getString(R.string.processing_your_request))
                .setMaxProgress(100)
                .show();

        // A HUD is shown only for this first request, so the callbacks may find it already
        // dismissed by an earlier reply.
        DataLoader.getRequest(URLs.Profile.getLink(), new HashMap<>(), this);
    }

    @Override
    public void onConnectionError(int responseCode, String message) {
        if (progressHUD != null) progressHUD.dismiss();
        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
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
        // The User is built from the "myProfile" object together with its nested "profile" object.
        user = User.parse(response.optJSONObject("myProfile"), response.optJSONObject("myProfile").optJSONObject("profile"));
        // Saved before the views are filled. ProfileEditFragment takes its picture URL from this
        // stored copy.
        SharedPreferencesUtils.saveUser(user);

        // First and last name are joined by one space.
        tvName.setText(String.format("%s %s", user.getFirstname(), user.getLastname()));
        ratingBar.setRating(user.getRate());
        // The numeric values are turned into text with String.valueOf.
        tvGiftAmount.setText(String.valueOf(user.getGiftAmount()));
        tvBalance.setText(String.valueOf(user.getAmount()));
        tvRides.setText(String.valueOf(user.getRides()));
        tvUsername.setText(user.getUsername());
        tvEmail.setText(user.getEmail());
        tvPhone.setText(user.getMobile());
        tvHelpPhone.setText(user.getHelpMobile());

        // A reply that comes after the screen was left stops here, with the user saved.
        if (getActivity() == null)
            return;
        Picasso.with(getActivity()).load(user.getImage()).into(ivProfile, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                // If the image URL fails, the default profile icon is shown while the screen is up.
                if (getActivity() != null)
                    ivProfile.setImageDrawable(getResources().getDrawable(R.drawable.icon_profile));
            }
        });
    }
}
