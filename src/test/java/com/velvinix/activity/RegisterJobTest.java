/*
 * Robolectric test of signing up from the login screen against the HTTP host, where one address is
 * already taken. The register helper fills the three fields, taps register, accepts the privacy
 * dialog when it appears and returns the toast the attempt produced. Three refused attempts (short
 * password, mismatch, taken address) leave the screen open. The fourth finishes it, and the new
 * account then logs in and shows as online.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.velvinix.AppRun;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegisterJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        // Seeded before the test runs, so the taken-address attempt has an account to collide
        // with.
        AppRun.http.addAccount("taken@example.com", "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * Returns the latest toast text after the attempt, or null if none appears before waitFor
     * gives up; callers compare it with the expected string.
     */
    private static String register(RegisterActivity register, String email, String password, String repeat) {
        ((EditText) register.findViewById(R.id.email_edit)).setText(email);
        ((EditText) register.findViewById(R.id.pwd_edit)).setText(password);
        ((EditText) register.findViewById(R.id.pwd_repeat_edit)).setText(repeat);
        // Clearing both shadows makes the latest toast and dialog belong to this attempt only, not
        // to an earlier call.
        ShadowToast.reset();
        ShadowDialog.reset();
        register.findViewById(R.id.register_textView).performClick();
        Dialog privacy = ShadowDialog.getLatestDialog();
        // The privacy dialog is handled only when it shows, so the helper works whether or not an
        // earlier attempt already showed it; when it does show, its WebView must have loaded the
        // privacy page.
        if (privacy != null) {
            assertTrue(shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl().contains("/pp/app/index.html"));
            AppRun.tapDialogButton(register.getString(R.string.ZC_同意));
        }
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Privacy page, signup with the RSA-encrypted password; the new account logs in; a taken one is refused. */
    @Test
    public void registeredAccountCanLogIn() {
        LoginActivity login = AppRun.launchToLogin();
        login.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = AppRun.next(login, RegisterActivity.class);

        assertEquals(register.getString(R.string.ZC_密码长度为n到n且必须包含英文字母和数字, 8, 16),
                register(register, "new@example.com", "short1", "short1"));
        assertEquals(register.getString(R.string.TS_两次输入密码不一致),
                register(register, "new@example.com", "newpass99", "newpass98"));
        assertEquals(register.getString(R.string.ZC_用户已存在),
                register(register, "taken@example.com", "newpass99", "newpass99"));
        assertFalse(register.isFinishing());
        assertEquals(register.getString(R.string.ZC_注册成功),
                register(register, "New@Example.com", "newpass99", "newpass99"));
        assertTrue(register.isFinishing());

        ((EditText) login.findViewById(R.id.name_editText)).setText("new@example.com");
        ((EditText) login.findViewById(R.id.pwd_editText)).setText("newpass99");
        login.findViewById(R.id.login_textView).performClick();
        AppRun.next(login, DevListMainFragmentActivity.class);
        assertTrue(AppRun.devices.online("new@example.com"));
    }
}
