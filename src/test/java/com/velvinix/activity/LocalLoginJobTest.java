/*
 * Robolectric test of the login screen's LAN-only path. The auto-login box is ticked first, then
 * local login opens the main device list. The test then checks the hidden account views, the
 * learned flag both in memory and in the cached config JSON, and that the network config is not
 * online. Last, it builds a fresh LoginActivity to show that the ticked auto-login does not carry
 * a local session into the next start.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.core.net.NetConfig;
import com.velvinix.AppRun;
import com.velvinix.MyApplication;
import com.velvinix.common.AppConfig;
import com.velvinix.util.PreferenceUtils;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalLoginJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** LAN-only login: no account, main screen without the group tab, settings without the account rows. */
    @Test
    public void localLoginOpensTheMainScreenInLocalMode() {
        LoginActivity login = AppRun.launchToLogin();
        // Ticked before local login so that the last check proves auto login ignores a local
        // session, rather than never having been asked for.
        login.findViewById(R.id.autoLogin_radioButton).performClick();
        login.findViewById(R.id.login_loca_textView).performClick();
        DevListMainFragmentActivity main = AppRun.next(login, DevListMainFragmentActivity.class);

        assertEquals(View.GONE, main.findViewById(R.id.tabBarLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pwd_row).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.user_name_text).getVisibility());
        assertTrue(MyApplication.instance.userInfo.isLearned());
        // The flag must also be in the JSON stored under configModelCacheKey, which is what a
        // later start reads back.
        assertTrue(PreferenceUtils.getString(main, AppConfig.configModelCacheKey).contains("\"learned\":true"));
        assertTrue(NetConfig.getConfig().onlineState != NetConfig.OnlineState.ONLINE);

        // Auto login signs in to the cloud only: the next start stays on the login screen.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Runs whatever the new screen posted to the main looper, so any auto-login redirect would
        // already have started its activity before the next assertion.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(again).getNextStartedActivity());
        assertFalse(again.isFinishing());
    }
}
