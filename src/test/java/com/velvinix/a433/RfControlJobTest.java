package com.velvinix.a433;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.devcontrol.DevNewDimmerControlActivity;
import com.velvinix.activity.devcontrol.DevSwitchControlAcitvity;
import com.velvinix.activity.devcontrol.DevTransControlActivity;
import com.velvinix.devicelist.GatewayListAdapter;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFI14DeviceNewMainActivity;
import com.warkiz.widget.IndicatorSeekBar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class RfControlJobTest {
    private static final String USER = "rfctl@example.com";
    private static final String HUB = "AA:BB:CC:00:0A:31";
    private static final String SOCKET = "AA:BB:CC:00:0A:32";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, HUB, 14, "Bridge");
        AppRun.http.addDevice(USER, SOCKET, 3, "Socket");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /**
     * A switch's screen: on and off (0x060B), rename (0x0607), learn again, delete (0x0606); then a
     * door sensor's screen learns again on its own screen.
     */
    @Test
    public void controlRenameRepairAndDelete() {
        Device hub = AppRun.devices.addDevice(HUB, 14);
        hub.hub.pair(RFDevUtil.Switch, "Lamp");
        hub.hub.pair(RFDevUtil.Doormag, "Door");
        WIFI14DeviceNewMainActivity bridge = AppRun.openDevice(HUB, WIFI14DeviceNewMainActivity.class);
        bridge.findViewById(R.id.rfdev_layout).performClick();
        WIFIRFListActivity rf = AppRun.next(bridge, WIFIRFListActivity.class);
        ListView list = rf.findViewById(R.id.list);
        // The list fills only once the hub's answer arrives.
        assertTrue(AppRun.waitFor(() -> list.getAdapter().getCount() == 2));

        list.performItemClick(null, 0, 0);
        DevSwitchControlAcitvity lamp = AppRun.next(rf, DevSwitchControlAcitvity.class);
        lamp.findViewById(R.id.on).performClick();
        assertTrue(AppRun.waitFor(() -> (RfRun.hubInfo(hub, "Lamp") & 1) == 1));
        lamp.findViewById(R.id.off).performClick();
        assertTrue(AppRun.waitFor(() -> (RfRun.hubInfo(hub, "Lamp") & 1) == 0));

        lamp.findViewById(R.id.edit_font).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.devname_edit)).setText("Desk");
        // The rename changes only that entry; Door keeps its place in the comma-joined names.
        AppRun.tapDialogButton(lamp.getString(R.string.确定));
        TextView name = lamp.findViewById(R.id.roomName_textView);
        assertTrue(AppRun.waitFor(() -> "Desk".equals(name.getText().toString())));
        assertEquals("Desk,Door", RfRun.hubNames(hub));

        lamp.findViewById(R.id.learn_again).performClick();
        AddDev433SwitchActivity learn = AppRun.next(lamp, AddDev433SwitchActivity.class);
        // The learn screen takes over the new name.
        assertEquals("Desk", ((TextView) learn.findViewById(R.id.room_name)).getText().toString());
        learn.findViewById(R.id.back).performClick();
        assertTrue(learn.isFinishing());

        lamp.findViewById(R.id.devaddbottom_panel).performClick();
        AppRun.tapDialogButton(lamp.getString(R.string.确定));
        // Confirming delete finishes the screen once the hub has answered.
        assertTrue(AppRun.waitFor(lamp::isFinishing));
        assertEquals("Door", RfRun.hubNames(hub));
        // The list drops the row as soon as the control screen finishes.
        assertEquals(1, list.getAdapter().getCount());

        // After the delete, Door moves up to row 0.
        list.performItemClick(null, 0, 0);
        DevTransControlActivity door = AppRun.next(rf, DevTransControlActivity.class);
        assertEquals(RFDevUtil.devTypeToString(RFDevUtil.Doormag),
                ((TextView) door.findViewById(R.id.trans_type)).getText().toString());
        door.findViewById(R.id.learn_again).performClick();
        AddDev433DoormagActivity sensor = AppRun.next(door, AddDev433DoormagActivity.class);
        assertEquals("Door", ((TextView) sensor.findViewById(R.id.room_name)).getText().toString());
    }

    /**
     * A dimmer under a socket in the device list: its screen (opened from the expanded row) sends the
     * level slid to with the dimming command (0x060B, 0x10), which the hub keeps, and off at 0;
     * deleted there, it leaves the socket's row.
     */
    @Test
    public void dimALightFromTheDeviceList() {
        Device socket = AppRun.devices.addDevice(SOCKET, 3);
        // LEDBulbDim is paired under the socket, so it shows as a child row of the socket's
        // header.
        socket.hub.pair(RFDevUtil.LEDBulbDim, "Ceiling");
        DevListMainFragmentActivity main = AppRun.signIn(SOCKET);
        ListView list = main.findViewById(R.id.list);
        GatewayListAdapter rows = (GatewayListAdapter) list.getAdapter();
        int header = AppRun.deviceRow(list, SOCKET);
        // Clicking the header view's bottom_layout expands the socket's group, and the child count
        // is read from the adapter afterwards.
        rows.getView(header, null, list).findViewById(R.id.bottom_layout).performClick();
        assertTrue(AppRun.waitFor(() -> rows.getChildrenCount(rows.getGroupPosition(header)) == 1));
        // The child comes right after its header, at header + 1.
        assertEquals("Ceiling", RfRun.rowName(list, header + 1));
        list.performItemClick(null, header + 1, 0);
        DevNewDimmerControlActivity dimmer = AppRun.next(main, DevNewDimmerControlActivity.class);
        assertEquals("Ceiling", ((TextView) dimmer.findViewById(R.id.roomName_textView)).getText().toString());

        IndicatorSeekBar bar = dimmer.findViewById(R.id.liangdu_bar);
        // Sliding 5/8 of the track lands on level 5, which the hub keeps at index 23 of the
        // device's record and which also turns the light on (bit 0 set).
        slide(dimmer, bar, 5 / 8f);
        assertTrue(AppRun.waitFor(() -> (RfRun.hubInfo(socket, "Ceiling") & 1) == 1));
        assertEquals(5, RfRun.hubRecord(socket, "Ceiling")[23]);
        slide(dimmer, bar, 0);
        // Sliding back to 0 turns the light off.
        assertTrue(AppRun.waitFor(() -> (RfRun.hubInfo(socket, "Ceiling") & 1) == 0));

        // deleted on its screen (0x0606): the socket's row drops it
        dimmer.findViewById(R.id.devaddbottom_panel).performClick();
        AppRun.tapDialogButton(dimmer.getString(R.string.确定));
        assertTrue(AppRun.waitFor(dimmer::isFinishing));
        assertEquals("", RfRun.hubNames(socket));
        // The socket's group is left with no children.
        assertEquals(0, rows.getChildrenCount(rows.getGroupPosition(header)));
    }

    /** Drags the bar's thumb from its start to that fraction of the bar and lifts the finger. */
    private static void slide(Activity screen, IndicatorSeekBar bar, float fraction) {
        View root = screen.getWindow().getDecorView();
        // Until the window is laid out the bar has width 0, so x could not fall inside it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        float start = bar.getPaddingLeft();
        // x is measured along the track between the paddings. With a width of 400 and padding of
        // 20 on each side, the track is 360, and 5/8 of it gives x = 20 + 225 = 245.
        float x = start + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // All three events share the down time now and are 50 ms apart. Down lands at the track's
        // start, so the move covers the whole distance.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, start, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
