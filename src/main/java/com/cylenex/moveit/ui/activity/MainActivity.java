/*
 * Hosts the main screen: a drawer of navigation rows and a container, frame_container_main, into
 * which replaceFragment swaps one fragment at a time. onCreate builds the drawer, sends the
 * device's Firebase token to the server, loads the profile picture and then shows HomeFragment.
 * Drawer rows report taps through onItemPressed, whose positions must match the order in which
 * init adds the items. Every fragment except HomeFragment goes on the back stack, so Back unwinds
 * toward HomeFragment, finishes the activity once the stack is empty and reloads the profile
 * picture each time the stack reaches zero.
 */
package com.cylenex.moveit.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.squareup.picasso.Picasso;
import com.cylenex.moveit.R;
import com.cylenex.moveit.enums.FragmentTags;
import com.cylenex.moveit.interfaces.NavigationOnClick;
import com.cylenex.moveit.model.NavigationItem;
import com.cylenex.moveit.netwok.DataLoader;
import com.cylenex.moveit.netwok.URLs;
import com.cylenex.moveit.ui.adapter.NavigationItemsAdapter;
import com.cylenex.moveit.ui.fragment.ChangePasswordFragment;
import com.cylenex.moveit.ui.fragment.HomeFragment;
import com.cylenex.moveit.ui.fragment.MyRidesFragment;
import com.cylenex.moveit.ui.fragment.NotificationsFragment;
import com.cylenex.moveit.ui.fragment.PaymentsFragment;
import com.cylenex.moveit.ui.fragment.ProfileEditFragment;
import com.cylenex.moveit.ui.fragment.ProfileFragment;
import com.cylenex.moveit.ui.fragment.RideDetailsFragment;
import com.cylenex.moveit.ui.fragment.SettingsFragment;
import com.cylenex.moveit.util.LocaleManager;
import com.cylenex.moveit.util.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements NavigationOnClick {

    /**
     * Set by replaceFragment and read again from the container by onBackPressed before it is used
     * there.
     */
    private Fragment mCurrentFragment;
    private ListView lvNavigation;
    private DrawerLayout dlMain;
    private NavigationItemsAdapter navigationItemsAdapter;
    private ImageView ivProfileImage;
    private TextView tvMyAccount;
    private View parentLayout;
    private Snackbar snackbar;

    /**
     * The context that LocaleManager.setLocale returns becomes the base context, so the strings
     * and resources this activity loads later, such as the drawer labels in init, are resolved
     * through it.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.setLocale(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // init must run first so the views and drawer exist. The intent's extras, which may be
        // null, go straight to HomeFragment.
        init();
        replaceFragment(FragmentTags.HomeFragment, getIntent().getExtras());
    }

    /**
     * Every findViewById here needs the layout that setContentView has just inflated, so onCreate
     * calls this once, right after that call.
     */
    private void init() {
        lvNavigation = findViewById(R.id.lv_navigation);
        dlMain = findViewById(R.id.dl_main);
        parentLayout = findViewById(android.R.id.content);
        tvMyAccount = findViewById(R.id.tv_my_account);
        ivProfileImage = findViewById(R.id.iv_profile_image);

        NavigationItem myRidesItem = new NavigationItem(getString(R.string.your_rides), R.drawable.icon_free_rides);
        NavigationItem notificationsItem = new NavigationItem(getString(R.string.notifications), R.drawable.icon_notifications);
        NavigationItem paymentsItem = new NavigationItem(getString(R.string.payments), R.drawable.icon_payments);
        NavigationItem packagesItem = new NavigationItem("Packages", R.drawable.logo);
        NavigationItem freeRides = new NavigationItem("Free rides", R.drawable.logo);
        NavigationItem helpItem = new NavigationItem(getString(R.string.help), R.drawable.icon_help);
        NavigationItem settingsItem = new NavigationItem(getString(R.string.settings), R.drawable.icon_settings);
        NavigationItem logoutItem = new NavigationItem(getString(R.string.logout), R.drawable.icon_logout);
        // The order of the adds fixes the positions that onItemPressed switches on: 0 rides, 1
        // notifications, 2 payments, 3 settings, 4 logout. NavigationItemsAdapter also styles
        // position 4 by number, so reordering or inserting rows means changing all three places.
        ArrayList<NavigationItem> items = new ArrayList<>();
        items.add(myRidesItem);
        items.add(notificationsItem);
        items.add(paymentsItem);
        items.add(settingsItem);
        items.add(logoutItem);
        // This activity is both the context and the NavigationOnClick listener, so row taps come
        // back to onItemPressed.
        navigationItemsAdapter = new NavigationItemsAdapter(this, items, this);
        lvNavigation.setAdapter(navigationItemsAdapter);

        // Asks Firebase for the instance ID asynchronously, and the listener runs when the task
        // completes. Only a successful task with a non-null result sends its token, as the
        // fcm_token field. A failed task is dropped with no retry and no message.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }

                        String token;
                        if (task.getResult() != null) {
                            token = task.getResult().getToken();
                            HashMap<String, String> params = new HashMap<>();
                            params.put("fcm_token", token);
                            DataLoader.postRequest(URLs.SetFcmToken.getLink(), params, null);
                        }
                    }
                });

        // Opens the terms link with an ACTION_VIEW intent, so whichever installed app handles that
        // URI shows the page.
        findViewById(R.id.tv_terms).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setAction(Intent.ACTION_VIEW);
                i.setData(Uri.parse(URLs.TermsAndConditions.getLink()));
                startActivity(i);
            }
        });

        // The account label and the profile picture both open ProfileFragment and close the
        // drawer. That fragment goes on the back stack, so Back returns to the previous screen.
        tvMyAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(FragmentTags.ProfileFragment, null);
                closeDrawer();
            }
        });

        ivProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                replaceFragment(FragmentTags.ProfileFragment, null);
                closeDrawer();
            }
        });

        // Loads the saved user's picture into the drawer header and falls back to icon_profile on
        // any load error. onBackPressed repeats this same load, so a change to the fallback
        // belongs in both places.
        Picasso.with(this).load(SharedPreferencesUtils.getUser().getImage()).into(ivProfileImage, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onError() {
                ivProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_profile));
            }
        });
    }

    /**
     * Builds a new fragment for the tag with the given bundle (null is passed through) and swaps
     * it into frame_container_main. Only HomeFragment is committed without addToBackStack, so it
     * is the base the stack unwinds to. Each other tag adds one entry: Rides and then RideDetails
     * give two entries, and two Back presses return to Home. commit() runs the swap later, so the
     * container still shows the old fragment right after this returns.
     */
    public void replaceFragment(FragmentTags tag, Bundle bundle) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        switch (tag) {
            case HomeFragment:
                mCurrentFragment = HomeFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment);
                transaction.commit();
                break;
            case NotificationsFragment:
                mCurrentFragment = NotificationsFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
            case SettingsFragment:
                mCurrentFragment = SettingsFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
            case ChangePasswordFragment:
                mCurrentFragment = ChangePasswordFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
            case MyRidesFragment:
                mCurrentFragment = MyRidesFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
            case RideDetailsFragment:
                mCurrentFragment = RideDetailsFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
            case ProfileFragment:
                mCurrentFragment = ProfileFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
            case ProfileEditFragment:
                mCurrentFragment = ProfileEditFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
            case PaymentsFragment:
                mCurrentFragment = PaymentsFragment.newInstance(bundle);
                transaction.replace(R.id.frame_container_main, mCurrentFragment).addToBackStack(null);
                transaction.commit();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // When HomeFragment.canGoBack() returns false, the press goes to its goBack() and is
        // consumed here. The back stack and the activity are then left untouched. The shown
        // fragment is read again, as an earlier pop may have brought HomeFragment back.
        mCurrentFragment = getSupportFragmentManager().findFragmentById(R.id.frame_container_main);
        if (mCurrentFragment instanceof HomeFragment) {
            if (!((HomeFragment) mCurrentFragment).canGoBack()) {
                ((HomeFragment) mCurrentFragment).goBack();
                return;
            }
        }
        FragmentManager fm = getSupportFragmentManager();
        // popBackStackImmediate pops at once, so the count checked below already reflects the pop.
        // With an empty stack the default handling closes the activity.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStackImmediate();
        } else {
            super.onBackPressed();
        }
        // The pop has run by now, so the image is reloaded once Back returns to the base screen,
        // for example after the profile was edited.
        if (fm.getBackStackEntryCount() == 0) {
            Picasso.with(this).load(SharedPreferencesUtils.getUser().getImage()).into(ivProfileImage, new com.squareup.picasso.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    ivProfileImage.setImageDrawable(getResources().getDrawable(R.drawable.icon_profile));
                }
            });
        }
    }

    /**
     * Closes the drawer, then maps the row position to a screen. Row 4 logs out: it clears the
     * saved preferences, starts AuthenticationActivity and finishes this activity so Back cannot
     * return to it. A position outside 0 to 4 only closes the drawer.
     */
    @Override
    public void onItemPressed(int position) {
        closeDrawer();
        switch (position) {
            case 0:
                replaceFragment(FragmentTags.MyRidesFragment, null);
                break;
            case 1:
                replaceFragment(FragmentTags.NotificationsFragment, null);
                break;
            case 2:
                replaceFragment(FragmentTags.PaymentsFragment, null);
                break;
            case 3:
                replaceFragment(FragmentTags.SettingsFragment, null);
                break;
            case 4:
                SharedPreferencesUtils.clear();
                startActivity(new Intent(this, AuthenticationActivity.class));
                finish();
                break;
        }
    }

    private void showSnackBar() {
        snackbar = Snackbar.make(parentLayout, getString(R.string.trial), Snackbar.LENGTH_INDEFINITE)
                .setAction("ok", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        closeSnackBar(snackbar);
                    }
                });
        snackbar.show();
    }

    private void closeSnackBar(Snackbar snackbar) {
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    private void changeDrawerStatus() {
        if (dlMain.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            openDrawer();
        }
    }

    /**
     * Both drawer helpers act on the drawer at the start edge, which is the left in left-to-right
     * layouts and the right in right-to-left ones.
     */
    private void closeDrawer() {
        dlMain.closeDrawer(GravityCompat.START);
    }

    public void openDrawer() {
        dlMain.openDrawer(GravityCompat.START);
    }
}
