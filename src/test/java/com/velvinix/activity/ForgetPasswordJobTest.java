/*
 * Checks the forgot-password screen reached from login. It checks the address format locally,
 * refuses an address with no account, and sends one reset request for a registered address,
 * closing afterwards. The HTTP host counts reset requests per address, and the test reads those
 * counts to see what was sent.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.velvinix.AppRun;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ForgetPasswordJobTest {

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
     * Types the address, taps OK and returns the toast this produced, or null if none appears.
     */
    private static String submit(ForgetPasswordActivity forget, String email) {
        ((EditText) forget.findViewById(R.id.email_edit)).setText(email);
        ShadowToast.reset();
        forget.findViewById(R.id.ok_textView).performClick();
        AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The reset request goes out for a registered e-mail only (an unknown one gets the code's 304
     * message and no request is recorded); the screen closes once it is sent.
     */
    @Test
    public void resetRequestIsSentForARegisteredEmail() {
        LoginActivity login = AppRun.launchToLogin();
        login.findViewById(R.id.forget_pwd).performClick();
        ForgetPasswordActivity forget = AppRun.next(login, ForgetPasswordActivity.class);

        // With no @ sign, the toast asks for an e-mail.
        assertEquals(forget.getString(R.string.ZC_请输入邮箱), submit(forget, "user.example.com"));
        assertEquals(forget.getString(R.string.DL_邮箱或者密码无效请确认邮箱已注册), submit(forget, "other@example.com"));
        // A refused address leaves the screen open.
        assertFalse(forget.isFinishing());
        assertEquals(0, AppRun.http.resetRequests("other@example.com"));
        assertEquals(0, AppRun.http.resetRequests("user@example.com"));
        // A leading space and capitals still match, and the request is counted under the
        // lower-case address.
        assertEquals(forget.getString(R.string.ZC_修改密码申请已发送至您邮箱), submit(forget, " User@Example.com"));
        assertTrue(forget.isFinishing());
        assertEquals(1, AppRun.http.resetRequests("user@example.com"));
    }
}
