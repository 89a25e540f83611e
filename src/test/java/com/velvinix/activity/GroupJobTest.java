/*
 * Creates, runs, edits and deletes a device group through the group editor, checking each step in
 * the group tab and, for the run, on the devices' own status. The group list is read again only
 * when its tab is entered anew. reloadGroups therefore switches to the device tab, waits for it to
 * finish loading, switches back and waits for the expected count. Group names and member counts
 * come from rows built through the adapter.
 */
package com.velvinix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.wifi.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.host.Device;

@RunWith(RobolectricTestRunner.class)
public class GroupJobTest {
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

    /** The editor row of the device with that name. */
    private static View deviceRow(WIFIGroupEditActivity edit, String name) {
        // Rows are direct children of dev_list; the first row whose name text matches is returned,
        // and the test fails if none does.
        LinearLayout rows = edit.findViewById(R.id.dev_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.dev_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Goes to the device tab and back, which reloads the groups, and waits for that many. */
    private static ListView reloadGroups(DevListMainFragmentActivity main, int count) {
        // Waits for the device fragment at index 0 to finish loading before switching back to the
        // groups.
        DevWiFiListFragment devices = (DevWiFiListFragment) main.fragments.get(0);
        main.findViewById(R.id.tab1).performClick();
        assertTrue(AppRun.waitFor(() -> !devices.isLoading()));
        main.findViewById(R.id.tab2).performClick();
        ListView list = main.fragments.get(1).getView().findViewById(R.id.list);
        // dataLoaded is a static flag on GroupListFragment, polled together with the count so the
        // wait covers both.
        assertTrue(AppRun.waitFor(() -> GroupListFragment.dataLoaded && list.getAdapter().getCount() == count));
        return list;
    }

    @Test
    public void createRunEditAndDeleteAGroup() {
        // Each device is registered in the cloud and on the device host under the same address.
        AppRun.http.addDevice(USER, "AA:BB:CC:DD:EE:11", 1, "Lamp");
        AppRun.http.addDevice(USER, "AA:BB:CC:DD:EE:12", 2, "Fan");
        Device lamp = AppRun.devices.addDevice("AA:BB:CC:DD:EE:11", 1);
        Device fan = AppRun.devices.addDevice("AA:BB:CC:DD:EE:12", 2);
        // The fan starts on, so running the group must turn it off.
        fan.status = 1;
        DevListMainFragmentActivity main = AppRun.launchSignedIn();
        // Waits for both gateways, with the second one (the fan) online, before a group is made.
        assertTrue(AppRun.waitFor(() -> DevWiFiListFragment.adapter.getGateways().size() == 2
                && DevWiFiListFragment.adapter.getGateways().get(1).isCheckOnline()));

        // Create: lamp on, fan off.
        main.findViewById(R.id.add).performClick();
        // The add button offers a choice; the create-group entry opens a blank editor.
        AppRun.tapDialogButton(main.getString(R.string.GROUP_创建分组));
        WIFIGroupEditActivity edit = AppRun.next(main, WIFIGroupEditActivity.class);
        // The bottom panel, used for deleting further down, is hidden for a new group.
        assertEquals(View.GONE, edit.findViewById(R.id.devaddbottom_panel).getVisibility());
        View lampName = deviceRow(edit, "Lamp").findViewById(R.id.dev_name);
        // Waits until the editor's rows are laid out before tapping them.
        assertTrue(AppRun.waitFor(() -> lampName.getWidth() > 0));
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Evening");
        // Selecting the lamp makes it a member with the on state.
        deviceRow(edit, "Lamp").findViewById(R.id.selected_radioButton).performClick();
        // Ticking the fan's off box makes it a member with the off state, so the group counts two
        // devices.
        deviceRow(edit, "Fan").findViewById(R.id.off_checkBox).performClick();
        edit.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));

        ListView list = reloadGroups(main, 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Evening", ((TextView) row.findViewById(R.id.name)).getText().toString());
        // GROUP_N个设备 formatted with 2 gives the member count text.
        assertEquals(main.getString(R.string.GROUP_N个设备, 2), ((TextView) row.findViewById(R.id.number)).getText().toString());

        // Run: each member gets its state.
        list.performItemClick(row, 0, 0);
        // The lamp goes to 1, and the fan from 1 to 0.
        assertTrue(AppRun.waitFor(() -> lamp.status == 1 && fan.status == 0));

        // Edit: drop the fan and rename.
        row.findViewById(R.id.edit).performClick();
        // The row's edit button reopens the editor on this group.
        edit = AppRun.next(main, WIFIGroupEditActivity.class);
        ((EditText) edit.findViewById(R.id.name_edit)).setText("Night");
        // Tapping the fan's select button again drops it, leaving only the lamp.
        deviceRow(edit, "Fan").findViewById(R.id.selected_radioButton).performClick();
        edit.findViewById(R.id.newmodconfirm).performClick();
        assertTrue(AppRun.waitFor(edit::isFinishing));
        list = reloadGroups(main, 1);
        row = list.getAdapter().getView(0, null, list);
        assertEquals("Night", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(main.getString(R.string.GROUP_N个设备, 1), ((TextView) row.findViewById(R.id.number)).getText().toString());

        // Delete.
        row.findViewById(R.id.edit).performClick();
        WIFIGroupEditActivity delete = AppRun.next(main, WIFIGroupEditActivity.class);
        // In an existing group, the bottom panel deletes it after confirmation.
        delete.findViewById(R.id.devaddbottom_panel).performClick();
        AppRun.tapDialogButton(delete.getString(R.string.确定));
        assertTrue(AppRun.waitFor(delete::isFinishing));
        // No rows remain once the group is gone.
        reloadGroups(main, 0);
    }
}
