/*
 * Checks AuthenticationActivity as the launch screen: with no stored token it shows the sign-in
 * button and title, and with a token it starts MainActivity and passes the launch intent's extras
 * on to it.
 */
package com.cylenex.moveit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cylenex.moveit.ui.activity.AuthenticationActivity;
import com.cylenex.moveit.ui.activity.MainActivity;
import com.cylenex.moveit.util.SharedPreferencesUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTest {

    @Test
    public void launcherShowsSignIn() {
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        assertNotNull(activity.findViewById(R.id.btn_login));
        assertEquals(activity.getString(R.string.sign_in), activity.getAppBar().getTvTitle().getText().toString());
    }

    @Test
    public void storedTokenOpensMainActivityWithExtras() {
        // A stored token skips sign-in, and the payDone type extra must reach MainActivity
        // unchanged.
        SharedPreferencesUtils.saveToken("token-1");
        Intent launch = new Intent().putExtra("type", "payDone");
        AuthenticationActivity activity = Robolectric.buildActivity(AuthenticationActivity.class, launch).setup().get();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("payDone", started.getStringExtra("type"));
    }
}
