/*
 * Exercises the change-password screen against the stub cloud and follows the app back to login.
 * The change helper fills the three fields, clears the toast shadow and waits for the next toast,
 * so each call returns the message for exactly that attempt. The successful change must come last,
 * because it finishes the main screen and makes the remembered password stale for the automatic
 * login that follows.
 */
package com.velvinix.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser("user@example.com", "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    private static String change(SettingUpdatePwdActivity screen, String old, String password, String repeat) {
        ((EditText) screen.findViewById(R.id.oldPwd_editText)).setText(old);
        ((EditText) screen.findViewById(R.id.newPwd_editText)).setText(password);
        ((EditText) screen.findViewById(R.id.newPwd2_editText)).setText(repeat);
        // Clearing the shadow here means the wait below can only see the toast from this submit,
        // not the one from the previous call.
        ShadowToast.reset();
        screen.findViewById(R.id.ok_textView).performClick();
        // The result of the wait is ignored: if no toast arrives, null is returned and the
        // caller's assertEquals fails on it.
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** From the settings menu: the change reaches the cloud, the app returns to login, the old password fails. */
    @Test
    public void changedPasswordReplacesTheOldOne() {
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        main.findViewById(R.id.settings).performClick();
        main.findViewById(R.id.pwd_row).performClick();
        SettingUpdatePwdActivity screen = AppRun.next(main, SettingUpdatePwdActivity.class);

        assertEquals(screen.getString(R.string.TS_原始密码错误), change(screen, "pass9999", "newpass99", "newpass99"));
        // Even with the correct old password, a new password equal to the old one is refused with
        // SZ_请输入新密码.
        assertEquals(screen.getString(R.string.SZ_请输入新密码), change(screen, "pass1234", "pass1234", "pass1234"));
        assertEquals(screen.getString(R.string.TS_操作成功), change(screen, "pass1234", "newpass99", "newpass99"));
        // A successful change finishes the device list screen and returns the app to login.
        assertTrue(main.isFinishing());

        // The login screen signs in by itself with the remembered, now old, password: refused.
        ShadowToast.reset();
        LoginActivity login = AppRun.next(screen, LoginActivity.class);
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(login.getString(R.string.TS_密码错误), ShadowToast.getTextOfLatestToast());

        ((EditText) login.findViewById(R.id.pwd_editText)).setText("newpass99");
        login.findViewById(R.id.login_textView).performClick();
        // Reaching the device list with newpass99 shows that the cloud now holds the new password.
        AppRun.next(login, DevListMainFragmentActivity.class);
    }
}
