/*
 * Robolectric tests of what the launcher does after it asks the cloud for the current Android
 * version. With the HTTP host reporting 1.0.0 it goes on to the login screen. With 1.2.0 it shows
 * a single update dialog and starts nothing until that dialog's upgrade button opens the store
 * page. The hosts are started once for the class and keep their state between tests, so each test
 * sets androidVersion itself before launching, and the result doesn't depend on test order.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

    @Test
    public void launcherChecksTheVersionThenShowsLogin() {
        AppRun.http.androidVersion = "1.0.0";
        LoginActivity login = AppRun.launchToLogin();
        // isShown is true only when the view and all of its parents are visible, so this also
        // proves the login layout is the one on screen.
        assertTrue(login.findViewById(R.id.login_textView).isShown());
    }

    /** A newer version on the cloud: the update prompt instead of login; upgrading opens the store's page of the app. */
    @Test
    public void olderAppVersionOffersTheUpdate() {
        AppRun.http.androidVersion = "1.2.0";
        FirstPageActivity first = AppRun.launch();
        // The version check answers asynchronously, so the test polls until a dialog exists rather
        // than reading it straight after launch; the test fails if waitFor gives up.
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(AppRun.dialogShows(first.getString(R.string.TS_发现新版本是否升级)));
        // No activity has been started yet: the prompt keeps the launcher in place instead of
        // moving on to login behind it.
        assertNull(shadowOf(first).getNextStartedActivity());

        AppRun.tapDialogButton(first.getString(R.string.TS_升级));
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The market: URI carries the app's own package id, so the store opens this app's page.
        assertEquals("market://details?id=" + first.getPackageName(), store.getDataString());
    }
}
