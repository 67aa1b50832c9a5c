/*
 * Decides at start whether sign-in is still needed: a stored token sends the launch straight on to
 * MainActivity, otherwise the login screen is shown. Screens switch through replaceFragment, and
 * the app bar is reset to its captured default look before each switch and whenever the back stack
 * changes, except while ActivateFragment is on top.
 */
package com.cylenex.moveit.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.cylenex.moveit.R;
import com.cylenex.moveit.enums.FragmentTags;
import com.cylenex.moveit.ui.fragment.ActivateFragment;
import com.cylenex.moveit.ui.fragment.LoginFragment;
import com.cylenex.moveit.ui.fragment.RegisterFragment;
import com.cylenex.moveit.ui.fragment.RequestResetPasswordFragment;
import com.cylenex.moveit.ui.fragment.RequestVerifyFragment;
import com.cylenex.moveit.ui.fragment.ResetPasswordFragment;
import com.cylenex.moveit.ui.widget.GeneralAppBar;
import com.cylenex.moveit.util.LocaleManager;
import com.cylenex.moveit.util.SharedPreferencesUtils;

/**
 * Hosts the sign-in screens in one container under a shared app bar. LoginFragment is the base
 * screen; every other screen is added to the back stack.
 */
public class AuthenticationActivity extends AppCompatActivity {

    private GeneralAppBar gabAuthentication;

    private ColorStateList defaultTitleColors;
    private Drawable defaultLeftImage;
    private Drawable defaultBackground;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Resources and strings for this activity resolve through the context
        // LocaleManager.setLocale returns, so its language applies before any view is built.
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-empty stored token skips sign-in; the launch intent's extras are copied onto the
        // new intent so MainActivity receives them.
        if (!TextUtils.isEmpty(SharedPreferencesUtils.getToken())) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
            // Returning here skips setContentView and init, so this finished instance never builds
            // views or registers the back stack listener.
            return;
        }
        setContentView(R.layout.activity_authentication);
        init();
        // init must run first so the app bar's defaults are captured before any screen changes
        // them.
        replaceFragment(FragmentTags.LoginFragment, null);
    }

    private void init() {
        gabAuthentication = findViewById(R.id.gab_authentication);

        // ActivateFragment repaints the shared app bar, so its default look is kept to be restored
        // for the other screens.
        defaultTitleColors = gabAuthentication.getTvTitle().getTextColors();
        defaultLeftImage = gabAuthentication.getLeftImage().getDrawable();
        defaultBackground = gabAuthentication.getRootView().getBackground();

        // The left icon acts as back: it pops the last added screen, or closes the activity on the
        // login screen, which is not on the back stack.
        gabAuthentication.getLeftImage().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Runs after pops as well as additions, so returning from ActivateFragment to an
                // earlier screen resets the bar.
                if (!(getSupportFragmentManager().findFragmentById(R.id.frame_container_authentication) instanceof ActivateFragment))
                    restoreAppBar();
            }
        });
    }

    private void restoreAppBar() {
        gabAuthentication.getTvTitle().setTextColor(defaultTitleColors);
        gabAuthentication.getLeftImage().setImageDrawable(defaultLeftImage);
        gabAuthentication.getRootView().setBackground(defaultBackground);
    }

    /**
     * Screens cast their activity to this class and change the title and left icon through the
     * returned bar.
     */
    public GeneralAppBar getAppBar() {
        return gabAuthentication;
    }

    public void replaceFragment(FragmentTags tag, Bundle bundle) {
        // Resets the bar before the switch so a new screen starts from the default look, even when
        // leaving ActivateFragment.
        restoreAppBar();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // Tags outside these cases begin a transaction that is never committed, so nothing changes
        // on screen.
        switch (tag) {
            // Login replaces without a back stack entry, making it the base that a full pop
            // returns to.
            case LoginFragment:
                transaction.replace(R.id.frame_container_authentication, LoginFragment.newInstance());
                transaction.commit();
                break;
            case RegisterFragment:
                transaction.replace(R.id.frame_container_authentication, RegisterFragment.newInstance()).addToBackStack(null);
                transaction.commit();
                break;
            case RequestVerifyFragment:
                transaction.replace(R.id.frame_container_authentication, RequestVerifyFragment.newInstance()).addToBackStack(null);
                transaction.commit();
                break;
            // VerifyFragment has no screen of its own and opens ActivateFragment with the same
            // bundle.
            case ActivateFragment:
            case VerifyFragment:
                transaction.replace(R.id.frame_container_authentication, ActivateFragment.newInstance(bundle)).addToBackStack(null);
                transaction.commit();
                break;
            case RequestResetPasswordFragment:
                transaction.replace(R.id.frame_container_authentication, RequestResetPasswordFragment.newInstance()).addToBackStack(null);
                transaction.commit();
                break;
            case ResetPasswordFragment:
                transaction.replace(R.id.frame_container_authentication, ResetPasswordFragment.newInstance(bundle)).addToBackStack(null);
                transaction.commit();
                break;
        }
    }
}
