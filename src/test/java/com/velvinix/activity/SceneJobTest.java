/*
 * Robolectric test of the whole scene job on an RF bridge (device type 3) with two paired
 * switches, Lamp and Fan, checking each screen step against the hub's own records. scenes(hub)
 * reads the hub's scene list. In each 70-byte record, bytes 1 to 17 hold the name, byte 18 the
 * picked grid value, byte 19 the action count, bytes 21 to 24 the device id and byte 25 its
 * command. isOn reads a device's switch bit. All steps share one hub, one RF screen and one scene,
 * so each step starts from what the one before left.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.AppRun;
import com.velvinix.a433.SelectRFDevActivity;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class SceneJobTest {
    private static final String USER = "scene@example.com";
    /**
     * The same MAC is registered with the HTTP host for the user and added as a LAN device in the
     * test, so the app's device list and the hub it talks to agree.
     */
    private static final String HUB = "AA:BB:CC:00:0B:01";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, HUB, 3, "Bridge");
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    private static boolean isOn(Device hub, byte[] id) {
        // Byte 22 of the hub's answer about that device, bit 0, is read as its on state.
        return BitUtil.isBitSet(hub.hub.handle(0x0604, id)[22], 0);
    }

    /** The hub's scene records (70 bytes each) as it lists them. */
    private static byte[] scenes(Device hub) {
        byte[] reply = hub.hub.handle(0x0704, null);
        // The reply's first byte is dropped, so the length is a multiple of 70: 0 with no scene,
        // 70 with one.
        return Arrays.copyOfRange(reply, 1, reply.length);
    }

    /** Signs in, opens the hub's RF screen once its devices are loaded, and shows the scene tab. */
    private static ActivityController<WIFIRFMainActivity> openScenesTab() {
        WIFIDeviceNewMainActivity bridge = AppRun.openDevice(HUB, WIFIDeviceNewMainActivity.class);
        bridge.findViewById(R.id.rfdev_layout).performClick();
        ActivityController<WIFIRFMainActivity> rf = AppRun.started(bridge, WIFIRFMainActivity.class);
        // Waits until the cache holds both paired switches, so the device picker later lists Lamp
        // in row 0 and Fan in row 1.
        assertTrue(AppRun.waitFor(() -> RfDataCache.getInstance().getTypeZeroDevs().size() == 2));
        rf.get().findViewById(R.id.tab2).performClick();
        return rf;
    }

    /**
     * From the scene tab: add a scene, give it a device action picked through the device and
     * command pickers, run it from the grid (the device switches), edit the action, rename the
     * scene, run it and leave at once, then delete the action and the scene (once the hub answers).
     */
    @Test
    public void addRunEditAndDeleteAScene() {
        Device hub = AppRun.devices.addDevice(HUB, 3);
        byte[] lamp = hub.hub.pair(RFDevUtil.Switch, "Lamp");
        byte[] fan = hub.hub.pair(RFDevUtil.Switch, "Fan");
        ActivityController<WIFIRFMainActivity> rfScreen = openScenesTab();
        WIFIRFMainActivity rf = rfScreen.get();
        assertTrue(AppRun.waitFor(() -> rf.findViewById(R.id.gridView) != null
                && ((GridView) rf.findViewById(R.id.gridView)).getAdapter() != null));
        GridView grid = rf.findViewById(R.id.gridView);
        // Before any scene exists, only the add tile is in the grid.
        assertEquals(1, grid.getAdapter().getCount());

        // the add tile
        grid.getAdapter().getView(0, null, grid).findViewById(R.id.add_img).performClick();
        SceneAddActivity add = AppRun.next(rf, SceneAddActivity.class);
        // a name of more than 16 bytes is refused before anything is sent
        ((EditText) add.findViewById(R.id.scenename_edit)).setText("Evening in the garden");
        // "Evening in the garden" is 21 bytes, over the 16 the toast names.
        add.findViewById(R.id.scenegrid_modok).performClick();
        assertEquals(add.getString(R.string.TS_情景名称不能超过n个字符, 16), ShadowToast.getTextOfLatestToast());
        assertEquals(0, scenes(hub).length);
        ((EditText) add.findViewById(R.id.scenename_edit)).setText("Evening");
        ((GridView) add.findViewById(R.id.gridView)).performItemClick(null, 2, 0);
        add.findViewById(R.id.scenegrid_modok).performClick();
        assertTrue(AppRun.waitFor(add::isFinishing));
        byte[] scene = scenes(hub);
        assertEquals(70, scene.length);
        // The name is padded with zeros up to byte 17, so the zeros are trimmed before comparing.
        assertEquals("Evening", BitUtil.bytesToString(BitUtil.trimTrailingZeros(Arrays.copyOfRange(scene, 1, 18))));
        assertEquals(3, scene[18]);

        // the scene list: header, then the add-device row
        SceneListActivity list = AppRun.next(add, SceneListActivity.class);
        ListView rows = list.findViewById(R.id.list);
        assertEquals(2, rows.getAdapter().getCount());
        rows.performItemClick(null, 1, 0);
        SceneAddDevActivity addDev = AppRun.next(list, SceneAddDevActivity.class);
        TextView devName = addDev.findViewById(R.id.textview_scenetask_device_nane);
        // Lamp is shown by default as the first paired device; the picker then selects row 1, Fan.
        assertEquals("Lamp", devName.getText().toString());
        addDev.findViewById(R.id.select_device_item).performClick();
        AppRun.choose(addDev, SelectRFDevActivity.class, R.id.list, 1);
        assertEquals("Fan", devName.getText().toString());
        addDev.findViewById(R.id.select_device_status).performClick();
        // Row 0 of the command list is saved as MD_ON; the edit further down picks row 1 and saves
        // MD_OFF.
        AppRun.choose(addDev, WIFIRFDevCmdSelectAcitivty.class, R.id.list, 0);
        addDev.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(addDev::isFinishing));
        scene = scenes(hub);
        // One action now, holding Fan's four-byte id and the on command.
        assertEquals(1, scene[19]);
        assertTrue(Arrays.equals(fan, Arrays.copyOfRange(scene, 21, 25)));
        assertEquals(RFDevUtil.MD_ON, scene[25]);

        // run it from the grid
        rf.findViewById(R.id.tab2).performClick();
        // Position 0 now holds the scene, since the add tile was alone in the grid before.
        grid.performItemClick(null, 0, 0);
        assertTrue(AppRun.waitFor(() -> getString(R.string.QJ_情景执行成功).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(isOn(hub, fan));
        // Only Fan switched on, so the run used the saved action and did not touch every device.
        assertFalse(isOn(hub, lamp));

        // the list from the grid: header, the action, the add-device row
        rf.findViewById(R.id.scene_edit).performClick();
        list = AppRun.next(rf, SceneListActivity.class);
        ListView rows2 = list.findViewById(R.id.list);
        // Three rows now, with the saved action between the header and the add-device row.
        assertEquals(3, rows2.getAdapter().getCount());
        assertEquals("Fan", ((TextView) rows2.getAdapter().getView(1, null, rows2).findViewById(R.id.dev_name))
                .getText().toString());
        rows2.performItemClick(null, 1, 0);
        SceneAddDevActivity editDev = AppRun.next(list, SceneAddDevActivity.class);
        editDev.findViewById(R.id.select_device_status).performClick();
        AppRun.choose(editDev, WIFIRFDevCmdSelectAcitivty.class, R.id.list, 1);
        editDev.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(editDev::isFinishing));
        // Row 1 of the command list saved the off command over the on one.
        assertEquals(RFDevUtil.MD_OFF, scenes(hub)[25]);

        // rename the scene through its header
        rows2.getAdapter().getView(0, null, rows2).findViewById(R.id.arrow_imageView).performClick();
        SceneAddActivity edit = AppRun.next(list, SceneAddActivity.class);
        assertEquals("Evening", ((EditText) edit.findViewById(R.id.scenename_edit)).getText().toString());
        ((EditText) edit.findViewById(R.id.scenename_edit)).setText("Night");
        edit.findViewById(R.id.scenegrid_modok).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));
        assertEquals("Night", BitUtil.bytesToString(BitUtil.trimTrailingZeros(Arrays.copyOfRange(scenes(hub), 1, 18))));

        // run it again and leave the RF screen before its success shows
        SceneGridFragment scenesTab = (SceneGridFragment) rf.fragments.get(1);
        grid.performItemClick(null, 0, 0);
        // The RF screen goes through pause, stop and destroy while the run's answer is still
        // pending; the wait below passes only if the fragment drops its progress HUD even then.
        rfScreen.pause().stop().destroy();
        assertTrue(AppRun.waitFor(() -> scenesTab.progressHud == null));

        // delete the action, then the scene
        rows2.performItemClick(null, 1, 0);
        SceneAddDevActivity delDev = AppRun.next(list, SceneAddDevActivity.class);
        delDev.findViewById(R.id.bottom_panel).performClick();
        AppRun.tapDialogButton(getString(R.string.确定));
        assertTrue(AppRun.waitFor(delDev::isFinishing));
        // The action count drops to 0 while the scene record itself stays.
        assertEquals(0, scenes(hub)[19]);
        rows2.getAdapter().getView(0, null, rows2).findViewById(R.id.arrow_imageView).performClick();
        SceneAddActivity del = AppRun.next(list, SceneAddActivity.class);
        // the hub doesn't answer: the failure shows and the scene stays
        hub.online = false;
        ShadowToast.reset();
        del.findViewById(R.id.bottom_panel).performClick();
        AppRun.tapDialogButton(getString(R.string.确定));
        assertTrue(AppRun.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        // With the hub offline, the delete waits until the timeout message and leaves the screen
        // open.
        assertEquals(getString(R.string.TS_获取数据超时), ShadowToast.getTextOfLatestToast());
        assertFalse(del.isFinishing());
        hub.online = true;
        del.findViewById(R.id.bottom_panel).performClick();
        AppRun.tapDialogButton(getString(R.string.确定));
        assertTrue(AppRun.waitFor(del::isFinishing));
        assertEquals(0, scenes(hub).length);
        // The scene is gone both from the hub and from the app's RF cache.
        assertEquals(0, RfDataCache.getInstance().getScenes().size());
    }

    /**
     * Uses the Robolectric application's resources, for code outside any activity.
     */
    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
