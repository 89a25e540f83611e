/*
 * Shares a socket (type 1) from its info screen. The test covers the add screen's input checks,
 * twenty shares with accounts AppRun.http holds, the cap of 20, deleting one share and reading the
 * list back from the server. The share list is kept in the order the shares were added, so friend1
 * is row 0 until it is removed, and then friend2 is.
 */
package com.velvinix.wifi;

import static com.velvinix.AppRun.openDevice;
import static com.velvinix.AppRun.started;
import static com.velvinix.AppRun.tapDialogButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvinix.AppRun;
import com.velvinix.wifi.share.ShareAddActivity;
import com.velvinix.wifi.share.ShareListActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareJobTest {
    private static final String USER = "owner@example.com";
    private static final String MAC = "AA:BB:CC:00:08:08";

    @BeforeClass
    public static void startHosts() throws Exception {
        AppRun.startHosts();
        AppRun.rememberUser(USER, "pass1234");
        AppRun.http.addDevice(USER, MAC, 1, "Socket");
        // There are exactly twenty accounts, the cap, so every share succeeds and the next tap
        // hits the limit.
        for (int i = 1; i <= 20; i++) {
            AppRun.http.addAccount("friend" + i + "@example.com", "pass1234");
        }
    }

    @AfterClass
    public static void stopHosts() {
        AppRun.stopHosts();
    }

    /** Opens the add screen from the list, enters the account and taps add. */
    private static ShareAddActivity share(ShareListActivity list, String account) {
        // The same id is on both screens: on the list it opens the add screen, and on the add
        // screen it submits.
        list.findViewById(R.id.add_textView).performClick();
        ShareAddActivity add = AppRun.next(list, ShareAddActivity.class);
        ((EditText) add.findViewById(R.id.account_editText)).setText(account);
        add.findViewById(R.id.add_textView).performClick();
        return add;
    }

    /** Opens the share list and waits until it has loaded from the server. */
    private static ActivityController<ShareListActivity> openShares(WIFIInfoActivity info) {
        info.findViewById(R.id.share_device).performClick();
        ActivityController<ShareListActivity> listScreen = started(info, ShareListActivity.class);
        // A non-null adapter means the server's answer has arrived.
        assertTrue(AppRun.waitFor(() -> ((ListView) listScreen.get().findViewById(R.id.list)).getAdapter() != null));
        return listScreen;
    }

    private static String row(ShareListActivity list, int position) {
        ListView rows = list.findViewById(R.id.list);
        // getView with a null convertView builds a fresh row, so no layout pass is needed.
        return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(R.id.text_view)).getText().toString();
    }

    /** Share with accounts (bad input refused), remove one, and no more than 20 shares. */
    @Test
    public void shareAndUnshareTheDevice() {
        AppRun.devices.addDevice(MAC, 1);
        WIFIDeviceNewMainActivity deviceScreen = openDevice(MAC, WIFIDeviceNewMainActivity.class);
        deviceScreen.findViewById(R.id.edit).performClick();
        WIFIInfoActivity info = AppRun.next(deviceScreen, WIFIInfoActivity.class);
        ActivityController<ShareListActivity> listScreen = openShares(info);
        ShareListActivity list = listScreen.get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.kongkong_layout).getVisibility());

        // The app refuses empty input itself: the add screen stays open and toasts ZC_请输入邮箱.
        assertFalse(share(list, "").isFinishing());
        assertEquals(list.getString(R.string.ZC_请输入邮箱), ShadowToast.getTextOfLatestToast());
        // An account without a domain part is refused with TS_电子邮箱无效.
        assertFalse(share(list, "friend1").isFinishing());
        assertEquals(list.getString(R.string.TS_电子邮箱无效), ShadowToast.getTextOfLatestToast());
        // A well-formed address with no account gets refused by the server with 391; the wait only
        // ends once some other toast replaces the invalid-address one.
        ShareAddActivity unknown = share(list, "nobody@example.com");
        assertTrue(AppRun.waitFor(() -> !list.getString(R.string.TS_电子邮箱无效).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(unknown.isFinishing());
        for (int i = 1; i <= 20; i++) {
            // The spaces around each address must not reach the server, whose account lookup is an
            // exact key match; otherwise the share would be refused and the screen would not
            // finish.
            ShareAddActivity add = share(list, " friend" + i + "@example.com ");
            assertTrue(AppRun.waitFor(add::isFinishing));
            assertEquals(list.getString(R.string.FX_分享成功), ShadowToast.getTextOfLatestToast());
        }
        // Pausing and then resuming makes the list fetch the shares again.
        listScreen.pause().resume();
        assertEquals("friend1@example.com", row(list, 0));
        assertEquals(View.GONE, list.findViewById(R.id.kongkong_layout).getVisibility());
        list.findViewById(R.id.add_textView).performClick();
        // At 20 shares the add tap shows FX_最多添加n个共享, formatted with 20, and starts no screen.
        assertEquals(list.getString(R.string.FX_最多添加n个共享, 20), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());

        ListView rows = list.findViewById(R.id.list);
        // The row's del_font asks for confirmation, and 确定 sends the delete; the count drops to 19
        // once the server has answered.
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.del_font).performClick();
        tapDialogButton(list.getString(R.string.确定));
        assertTrue(AppRun.waitFor(() -> rows.getAdapter().getCount() == 19));
        list.finish();

        // the server's list, read again
        ShareListActivity again = openShares(info).get();
        ListView sharedWith = again.findViewById(R.id.list);
        assertEquals(19, sharedWith.getAdapter().getCount());
        assertEquals("friend2@example.com", row(again, 0));
    }
}
