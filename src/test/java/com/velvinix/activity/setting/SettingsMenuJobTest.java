/*
 * Walks the settings menu of the signed-in device list screen. It checks the account and version
 * shown, and drives the update check both when the stub HTTP host's androidVersion equals the
 * app's and when it is newer. It then follows each row through the intent it starts, building some
 * target activities from those intents by hand. Logging out comes last because it finishes the
 * main screen and clears the online state and pairing.
 */
package com.velvinix.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.core.net.NetConfig;
import com.velvinix.AppRun;
import com.velvinix.MyApplication;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.activity.WebViewActivity;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsMenuJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser("user@example.com", "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Returns the row's intent without launching it. Each call consumes one started intent from
     * the shadow, and gives null if the row started nothing.
     */
    private static Intent click(DevListMainFragmentActivity main, int row) {
        main.findViewById(row).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /** Account and version shown; update check, pages, FAQ, password, debug entry; log out to login. */
    @Test
    public void settingsMenuShowsTheAccountAndLeadsToItsPages() {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        main.findViewById(R.id.settings).performClick();
        assertTrue(main.findViewById(R.id.logout_layout).isShown());
        assertEquals("user@example.com", ((TextView) main.findViewById(R.id.user_name_text)).getText().toString());
        String version = AppUtils.getVersionName();
        assertFalse(version.isEmpty());
        assertEquals(version, ((TextView) main.findViewById(R.id.version_text)).getText().toString());

        // With the host reporting the installed version, the check answers with the TS_已是最新版本
        // toast.
        AppRun.http.androidVersion = version;
        ShadowToast.reset();
        main.findViewById(R.id.version_row).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(main.getString(R.string.TS_已是最新版本), ShadowToast.getTextOfLatestToast());
        // A higher remote version opens the upgrade dialog instead. Confirming it opens the store
        // page for the app's package.
        AppRun.http.androidVersion = "9.0.0";
        // Clearing the dialog shadow makes sure the wait sees the new dialog, not an earlier one.
        ShadowDialog.reset();
        main.findViewById(R.id.version_row).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AppRun.tapDialogButton(main.getString(R.string.TS_升级));
        assertEquals("market://details?id=com.velvinix.wifi", shadowOf(main).getNextStartedActivity().getDataString());

        Intent privacy = click(main, R.id.privacy_row);
        // The page is built from the row's own intent, so its title and loaded URL come from the
        // extras the row set.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, privacy).setup().get();
        assertEquals(main.getString(R.string.ZC_隐私政策), ((TextView) page.findViewById(R.id.pageTitle)).getText().toString());
        assertEquals(privacy.getStringExtra("url"), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        Intent help = click(main, R.id.help_row);
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(main.getString(R.string.查看帮助), help.getStringExtra("title"));
        // Help and privacy use the same activity and differ by their url extra.
        assertNotEquals(privacy.getStringExtra("url"), help.getStringExtra("url"));
        // The FAQ screen is built from the feedback row's intent and must stay open with its
        // feedback entry shown.
        QAActivity faq = Robolectric.buildActivity(QAActivity.class, click(main, R.id.feedback_row)).setup().get();
        assertFalse(faq.isFinishing());
        assertTrue(faq.findViewById(R.id.feedback).isShown());
        assertEquals(SettingUpdatePwdActivity.class.getName(), click(main, R.id.pwd_row).getComponent().getClassName());
        assertEquals(AppModalTestActivity.class.getName(), click(main, R.id.test_row).getComponent().getClassName());

        ShadowDialog.reset();
        main.findViewById(R.id.logout_layout).performClick();
        AppRun.tapDialogButton(main.getString(R.string.确定));
        LoginActivity login = AppRun.next(main, LoginActivity.class);
        assertTrue(main.isFinishing());
        assertEquals(NetConfig.OnlineState.NOONLINE, NetConfig.getConfig().onlineState);
        assertFalse(MyApplication.instance.userInfo.isPaired());
        // Running the queued main-loop tasks first shows that the login screen does not start
        // another activity by itself after a logout.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("user@example.com", ((EditText) login.findViewById(R.id.name_editText)).getText().toString());
        // The account name is kept and the password field is left empty.
        assertEquals("", ((EditText) login.findViewById(R.id.pwd_editText)).getText().toString());
    }
}
