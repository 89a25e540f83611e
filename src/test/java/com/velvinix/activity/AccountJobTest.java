/*
 * Walks the sign-in flow against the HTTP and device hosts. The login screen rejects an empty
 * password, a wrong one and an unknown account, each with its own toast. It then accepts the
 * account typed with extra spaces and capitals, goes online on the device host and saves the user
 * for the next start. A second LoginActivity built in the same run reads that saved entry, fills
 * the fields and signs in without a tap. After signing out, signing in with the remember box
 * cleared saves the entry without the password, while the running session keeps it in memory.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.core.net.NetConfig;
import com.google.gson.Gson;
import com.velvinix.AppRun;
import com.velvinix.MyApplication;
import com.velvinix.common.AppConfig;
import com.velvinix.common.UserInfo;
import com.velvinix.util.PreferenceUtils;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.http.addAccount("user@example.com", "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Fills both fields; the caller taps login.
     */
    private static void type(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.name_editText)).setText(email);
        ((EditText) login.findViewById(R.id.pwd_editText)).setText(password);
    }

    private static String toastAfter(Runnable action) {
        // Cleared first so that a toast from an earlier step can't be taken for this one.
        ShadowToast.reset();
        action.run();
        // The result of waitFor is not checked; if no toast shows, this returns null and the
        // caller's assertion fails on it.
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Public key, login with the RSA-encrypted password, online over TCP, main screen; then auto login. */
    @Test
    public void logInGoesOnlineAndIsRememberedForAutoLogin() {
        LoginActivity login = AppRun.launchToLogin();
        type(login, "user@example.com", "");
        assertEquals(login.getString(R.string.DL_请输入密码),
                toastAfter(() -> login.findViewById(R.id.login_textView).performClick()));
        type(login, "user@example.com", "wrong999");
        assertEquals(login.getString(R.string.TS_密码错误),
                toastAfter(() -> login.findViewById(R.id.login_textView).performClick()));
        type(login, "nobody@example.com", "pass1234");
        assertEquals(login.getString(R.string.DL_邮箱或者密码无效请确认邮箱已注册),
                toastAfter(() -> login.findViewById(R.id.login_textView).performClick()));

        // Leading and trailing spaces and upper case still match the registered account.
        type(login, " User@Example.com ", "pass1234");
        login.findViewById(R.id.autoLogin_radioButton).performClick();
        login.findViewById(R.id.login_textView).performClick();
        // Reaching the main screen shows the login succeeded.
        AppRun.next(login, DevListMainFragmentActivity.class);
        assertEquals(NetConfig.OnlineState.ONLINE, NetConfig.getConfig().onlineState);
        // The device host sees the account online under its lower-case form.
        assertTrue(AppRun.devices.online("user@example.com"));
        // what the next start of the app reads back
        UserInfo saved = new Gson().fromJson(PreferenceUtils.getString(login, AppConfig.configModelCacheKey),
                UserInfo.class);
        // The saved UserInfo holds the e-mail under getGatewayId and the password under
        // getGatewayName; isEnabled follows the remember box, as the sign-in without it shows
        // below.
        assertEquals("user@example.com", saved.getGatewayId());
        assertEquals("pass1234", saved.getGatewayName());
        assertTrue(saved.isEnabled());
        assertTrue(saved.isPaired());

        // The next start fills in the account and signs in by itself.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("user@example.com", ((EditText) again.findViewById(R.id.name_editText)).getText().toString());
        assertEquals("pass1234", ((EditText) again.findViewById(R.id.pwd_editText)).getText().toString());
        assertTrue(((CheckBox) again.findViewById(R.id.rememerPwd_radioButton)).isChecked());
        // Auto login opens the main screen without a tap.
        DevListMainFragmentActivity main = AppRun.next(again, DevListMainFragmentActivity.class);
        assertTrue(MyApplication.instance.userInfo.isPaired());

        // Signed out, then in again without remembering the password: the next start can't read it.
        main.findViewById(R.id.logout_layout).performClick();
        // Signing out asks for confirmation first.
        AppRun.tapDialogButton(main.getString(R.string.确定));
        LoginActivity plain = AppRun.next(main, LoginActivity.class);
        type(plain, "user@example.com", "pass1234");
        // This click leaves the remember box unchecked, as the saved entry below shows.
        plain.findViewById(R.id.rememerPwd_radioButton).performClick();
        plain.findViewById(R.id.login_textView).performClick();
        AppRun.next(plain, DevListMainFragmentActivity.class);
        saved = new Gson().fromJson(PreferenceUtils.getString(plain, AppConfig.configModelCacheKey), UserInfo.class);
        // The entry is saved with the flag off and an empty getGatewayName.
        assertFalse(saved.isEnabled());
        assertEquals("", saved.getGatewayName());
        // this run's cloud calls still sign with it
        assertEquals("pass1234", MyApplication.instance.userInfo.getGatewayName());
    }
}
