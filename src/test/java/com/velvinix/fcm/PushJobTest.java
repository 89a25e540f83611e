package com.velvinix.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.core.net.NetConfig;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velvinix.AppRun;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushJobTest {
    private static final String USER = "user@example.com";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** The login sends the phone's push token as regSn, so the cloud can push to this phone. */
    @Test
    public void loginRegistersThePushToken() {
        AppRun.launchSignedIn();
        assertTrue(AppRun.waitFor(() -> NetConfig.getConfig().onlineState == NetConfig.OnlineState.ONLINE));
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppRun.http.regSn(USER));
    }
}
