/*
 * Shows the settings screen: an app bar with a title and back arrow, a row that opens the
 * change-password screen through MainActivity, and two radio buttons for English and Arabic. The
 * view is inflated and wired once, then reused each time the fragment builds its view again.
 * Picking the other language saves it through SharedPreferencesUtils and recreates the host
 * activity, which rebuilds it in that language.
 */
package com.cylenex.moveit.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.cylenex.moveit.R;
import com.cylenex.moveit.enums.FragmentTags;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.ui.widget.GeneralAppBar;
import com.cylenex.moveit.util.SharedPreferencesUtils;

public class SettingsFragment extends Fragment {

    private View inflatedView;

    private GeneralAppBar gabSettings;

    private TextView tvChangePassword;
    private RadioButton rbEnglish, rbArabic;


    public static SettingsFragment newInstance(Bundle data) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // On a later call, for example when the fragment comes back from the back stack, the same
        // view is returned and init is not run again, so its listeners are not attached twice.
        if (inflatedView == null) {
            inflatedView = inflater.inflate(R.layout.fragment_settings, container, false);
            init();
        }
        return inflatedView;
    }

    private void init() {
        gabSettings = inflatedView.findViewById(R.id.gab_settings);
        tvChangePassword = inflatedView.findViewById(R.id.tv_change_password);
        rbEnglish = inflatedView.findViewById(R.id.rb_english);
        rbArabic = inflatedView.findViewById(R.id.rb_arabic);

        gabSettings.getTvTitle().setText(getString(R.string.settings));
        gabSettings.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        tvChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).replaceFragment(FragmentTags.ChangePasswordFragment, null);
            }
        });

        // Any saved value other than "ar", including the "en" default, checks English.
        if (SharedPreferencesUtils.getLanguage(getActivity()).equals("ar")) {
            rbArabic.setChecked(true);
        } else {
            rbEnglish.setChecked(true);
        }

        // These are click listeners, not checked-change listeners, so the setChecked call above
        // does not run changeLanguage while the screen is being set up.
        rbEnglish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLanguage("en");
            }
        });

        rbArabic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLanguage("ar");
            }
        });
    }

    /**
     * Recreating the activity makes MainActivity.attachBaseContext apply the saved language.
     */
    private void changeLanguage(String language) {
        // Tapping the language already in use does nothing, so the activity is not recreated for
        // no change.
        if (SharedPreferencesUtils.getLanguage(getActivity()).equals(language)) {
            return;
        }
        // apply updates the in-memory preferences at once, so the recreated activity reads the new
        // language even if the disk write is still pending.
        SharedPreferencesUtils.saveLanguage(language);
        getActivity().recreate();
    }
}
