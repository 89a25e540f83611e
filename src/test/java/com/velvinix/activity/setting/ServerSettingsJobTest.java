/*
 * Verifies that the server settings screen reached from login saves the cloud IP, TCP port, HTTP
 * host and net type, and that the next login and connection use them. startHosts points the app's
 * starting settings at addresses where nothing listens, keeping the working stub cloud port in
 * cloudPort. The test sees the first login fail, checks that an empty port is not saved, then
 * enters the working values and signs in.
 */
package com.velvinix.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioGroup;

import com.core.net.NetConfig;
import com.velvinix.AppRun;
import com.velvinix.TestApplication;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.common.AppConfig;
import com.velvinix.util.PreferenceUtils;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ServerSettingsJobTest {
    /**
     * Holds the default settings' cloud port from before it is replaced, so the test can type it
     * in later.
     */
    private static int cloudPort;

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.http.addAccount("user@example.com", "pass1234");
        // The app starts with a server IP, port and HTTP host where nothing listens (the
        // stand-ins listen on 127.0.0.1 only).
        TestApplication.settings.put(AppConfig.yunNetServerIpKey, "127.0.0.2");
        // This is read before the put below overwrites the same key.
        cloudPort = (Integer) TestApplication.settings.get(AppConfig.yunNetServerPortKey);
        int closed;
        // An OS-chosen free port, closed at once so that connecting to it is refused.
        try (ServerSocket probe = new ServerSocket(0)) {
            closed = probe.getLocalPort();
        }
        TestApplication.settings.put(AppConfig.yunNetServerPortKey, closed);
        // The HTTP host uses the same closed port, so the HTTP calls fail as well as TCP.
        TestApplication.settings.put(AppConfig.yunNetServerHttpHostKey, "http://127.0.0.1:" + closed);
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** Cloud unreachable at first; IP, port, HTTP host and net type saved; the next login and connection use them. */
    @Test
    public void savedServerSettingsAreUsedByTheNextConnection() {
        LoginActivity login = AppRun.launchToLogin();
        ((EditText) login.findViewById(R.id.name_editText)).setText("user@example.com");
        ((EditText) login.findViewById(R.id.pwd_editText)).setText("pass1234");
        ShadowToast.reset();
        login.findViewById(R.id.login_textView).performClick();
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(login.getString(R.string.TS_请检查手机网络), ShadowToast.getTextOfLatestToast());
        // Exactly one toast, so the failure is reported once and not once per channel.
        assertEquals(1, ShadowToast.shownToastCount());

        login.findViewById(R.id.testip_textView).performClick();
        TestIpActivity settings = AppRun.next(login, TestIpActivity.class);
        EditText ip = settings.findViewById(R.id.tcp_edit_text);
        EditText port = settings.findViewById(R.id.tcp_prot_edit_text);
        EditText http = settings.findViewById(R.id.http_edit_text);
        assertEquals("127.0.0.2", ip.getText().toString());
        assertEquals(TestApplication.settings.get(AppConfig.yunNetServerHttpHostKey), http.getText().toString());

        port.setText("");
        settings.findViewById(R.id.savePassword_imageView).performClick();
        // With the port empty, the stored port still equals NetConfig's current port, and the
        // screen stays open.
        assertEquals(NetConfig.getConfig().port, (int) TestApplication.settings.get(AppConfig.yunNetServerPortKey));
        assertFalse(settings.isFinishing());

        ip.setText("127.0.0.1");
        port.setText("" + cloudPort);
        http.setText(AppRun.http.url());
        ((RadioGroup) settings.findViewById(R.id.net_type_radio_group)).check(R.id.net_type_radio_btn3);
        settings.findViewById(R.id.savePassword_imageView).performClick();
        // A complete save finishes the settings screen, which returns to the same login screen.
        assertTrue(settings.isFinishing());
        assertEquals(cloudPort, (int) PreferenceUtils.getInt(settings, AppConfig.yunNetServerPortKey));
        assertEquals("127.0.0.1", PreferenceUtils.getString(settings, AppConfig.yunNetServerIpKey));
        assertEquals(AppRun.http.url(), PreferenceUtils.getString(settings, AppConfig.yunNetServerHttpHostKey));
        assertEquals(2, (int) PreferenceUtils.getInt(settings, AppConfig.netTypeValueKey));

        login.findViewById(R.id.login_textView).performClick();
        AppRun.next(login, DevListMainFragmentActivity.class);
        // The stub device host sees the user online, so the TCP connection used the saved IP and
        // port.
        assertTrue(AppRun.waitFor(() -> AppRun.devices.online("user@example.com")));
    }
}
