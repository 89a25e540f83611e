/*
 * Drives a bridge hub from its main screen into the RF list, through the add screen's learn
 * countdown, to the naming screen, and then checks both the hub's stored record and the list row
 * that results. The hosts start once for the class and stop after it. The hub is registered on the
 * HTTP host and the device host under the same type 14, and it is opened on the matching WIFI14
 * screen. Results between screens are delivered by hand through Robolectric's shadows, so each
 * receiveResult call decides which screen sees which result.
 */
package com.velvinix.a433;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFI14DeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class RfLearnJobTest {
    private static final String USER = "rflearn@example.com";
    private static final String HUB = "AA:BB:CC:00:0A:21";

    @BeforeClass
    public static void startHosts() throws Exception {
        // Runs once before the test, so the app starts signed in with the hub already listed under
        // the account.
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, HUB, 14, "Bridge");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * The bridge learns (0x060C) the door sensor pressed during the countdown, then it is named and
     * saved (0x0605) with the learned type.
     */
    @Test
    public void learnADoorSensorThenNameIt() {
        // The device host's hub has no paired RF devices yet, so the RF list below shows its empty
        // layout.
        Device hub = AppRun.devices.addDevice(HUB, 14);
        WIFI14DeviceNewMainActivity bridge = AppRun.openDevice(HUB, WIFI14DeviceNewMainActivity.class);
        bridge.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFListActivity rf = AppRun.next(bridge, WIFIRFListActivity.class);
        assertTrue(AppRun.waitFor(() -> rf.findViewById(R.id.kongkong_layout).getVisibility() == View.VISIBLE));
        // Not learning yet, the back key closes the screen; the user opens it again.
        rf.findViewById(R.id.add).performClick();
        AddDev433TransActivity left = AppRun.next(rf, AddDev433TransActivity.class);
        // A down and an up event make one full back press; the add screen finishes at once because
        // learning hasn't started.
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        left.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(left.isFinishing());
        rf.findViewById(R.id.add).performClick();
        AddDev433TransActivity learn = AppRun.next(rf, AddDev433TransActivity.class);
        // The reopened screen carries the add-RF-device title.
        assertEquals(learn.getString(R.string.XZRFSB_新增Rf设备), ((TextView) learn.findViewById(R.id.room_name)).getText().toString());

        learn.findViewById(R.id.pair_text_view).performClick();
        // Tapping pair shows the countdown and disables the pair button while learning runs.
        assertEquals(View.VISIBLE, learn.findViewById(R.id.countdown_linear).getVisibility());
        assertTrue(!learn.findViewById(R.id.pair_text_view).isEnabled());
        // While it learns, back only asks to wait.
        learn.findViewById(R.id.back).performClick();
        // Confirming the wait dialog leaves the screen open.
        AppRun.tapDialogButton(learn.getString(R.string.确定));
        assertTrue(!learn.isFinishing());
        // Two seconds of countdown with nothing pressed: the hub has not answered.
        TextView countdown = learn.findViewById(R.id.countdown_text_view);
        // Polls until the countdown text reads 18; until the hub reports a press, no naming screen
        // has been started.
        assertTrue(AppRun.waitFor(() -> "18".equals(countdown.getText().toString())));
        assertEquals(null, shadowOf(learn).peekNextStartedActivity());
        // The user presses the sensor until the hub's learn window hears it.
        assertTrue(AppRun.waitFor(() -> hub.hub.press(RFDevUtil.Doormag)));

        // Before this, waitFor keeps calling press until it reports the sensor was heard. The
        // learned press then opens the naming screen, whose intent carries the learned type as
        // "transType".
        DevAddTrans433Activity name = AppRun.next(learn, DevAddTrans433Activity.class);
        // Kept so it can be passed back as the request intent when the result reaches the add
        // screen below.
        Intent forResult = name.getIntent();
        assertEquals(RFDevUtil.Doormag, forResult.getIntExtra("transType", -1));
        assertEquals(RFDevUtil.devTypeToString(RFDevUtil.Doormag),
                ((TextView) name.findViewById(R.id.devaddmod_devstats_show)).getText().toString());
        // With the type already learned, the arrow beside it stays hidden.
        assertEquals(View.GONE, name.findViewById(R.id.right_arrow).getVisibility());
        ((EditText) name.findViewById(R.id.devaddmod_devname_edit)).setText("Front door");
        // The bottom bar saves the record; the screen finishes with result code 1.
        name.findViewById(R.id.bottom_layout).performClick();
        assertTrue(AppRun.waitFor(name::isFinishing));
        assertEquals(1, shadowOf(name).getResultCode());
        // hubNames joins every record's name with commas, so a lone "Front door" also shows the
        // hub now holds exactly one device.
        assertEquals("Front door", RfRun.hubNames(hub));
        // Byte 1 of the 28-byte record holds the type; the constant is cast to byte to compare
        // with the array element.
        assertEquals((byte) RFDevUtil.Doormag, RfRun.hubRecord(hub, "Front door")[1]);

        // Delivering result 1 to the add screen finishes it, and the RF list then holds the new
        // row.
        shadowOf(learn).receiveResult(forResult, 1, null);
        assertTrue(learn.isFinishing());
        ListView list = rf.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Front door", RfRun.rowName(list, 0));
    }
}
