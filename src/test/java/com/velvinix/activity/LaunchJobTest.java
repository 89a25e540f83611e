package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

    /** A newer version on the cloud: the update prompt instead of login; upgrading opens the store's page of the app. */
    @Test
    public void olderAppVersionOffersTheUpdate() {
        AppRun.http.androidVersion = "1.2.0";
        FirstPageActivity first = launch();
        assertTrue(AppRun.waitFor(() -> ShadowDialog.getLatestDialog() != null));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        View root = dialog.getWindow().getDecorView();
        assertNotNull(withText(root, first.getString(R.string.TS_发现新版本是否升级)));
        assertNull(shadowOf(first).getNextStartedActivity());

        withText(root, first.getString(R.string.TS_升级)).performClick();
        assertFalse(dialog.isShowing());
        Intent store = shadowOf(first).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + first.getPackageName(), store.getDataString());
    }

    private static TextView withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
