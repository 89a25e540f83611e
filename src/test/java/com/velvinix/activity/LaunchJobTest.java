package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.velvinix.AppRun;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchJobTest {

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    private static FirstPageActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(FirstPageActivity.class, launch).setup().get();
    }

    @Test
    public void launcherChecksTheVersionThenShowsLogin() {
        AppRun.http.androidVersion = "1.0.0";
        LoginActivity login = AppRun.next(launch(), LoginActivity.class);
        assertTrue(login.findViewById(R.id.login_textView).isShown());
    }

    @Test
    public void olderAppVersionOffersTheUpdate() {
        AppRun.http.androidVersion = "1.2.0";
        FirstPageActivity first = launch();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(first).getNextStartedActivity());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
