package com.velvinix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.contrarywind.view.WheelView;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.google.gson.Gson;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.FirstPageActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.common.AppConfig;
import com.velvinix.common.UserInfo;
import com.velvinix.devicelist.GatewayListAdapter;
import com.velvinix.wifi.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.CloudHttpStub;
import stubs.host.Device;
import stubs.host.DeviceStub;

/**
 * Runs the app as a user starts it, against the host stand-ins on 127.0.0.1, and the steps of the
 * user that the job tests share: open a device from the list, follow screens, pick in a chooser or
 * picker, tap a dialog button.
 */
public class AppRun {
    /**
     * Set by startHosts and stopped by stopHosts; tests add accounts and devices through it.
     */
    public static CloudHttpStub http;
    public static DeviceStub devices;

    /**
     * Starts both host stand-ins and points the app's settings at them. Call it before the
     * Application is created (in @BeforeClass).
     */
    public static void startHosts() throws IOException {
        http = CloudHttpStub.start();
        int cloudPort;
        try (ServerSocket probe = new ServerSocket(0)) {
            cloudPort = probe.getLocalPort();
        }
        devices = DeviceStub.start(cloudPort);
        // Entries stay in TestApplication.settings until onCreate writes them to preferences.
        // cloudPort is an Integer and goes in as an int; the others are strings.
        TestApplication.settings.put(AppConfig.yunNetServerIpKey, "127.0.0.1");
        TestApplication.settings.put(AppConfig.yunNetServerPortKey, cloudPort);
        TestApplication.settings.put(AppConfig.yunNetServerHttpHostKey, http.url());
        TestApplication.settings.put(AppConfig.apHostKey, "127.0.0.1");
    }

    /**
     * An account on the cloud stand-in whose user signed in on this phone before and chose to
     * stay signed in, as the app saved it. Call it after startHosts.
     */
    public static void rememberUser(String email, String password) {
        http.addAccount(email, password);
        UserInfo user = new UserInfo();
        // The email goes into gatewayId and the password into gatewayName. The JSON is stored
        // under configModelCacheKey.
        user.setGatewayId(email);
        user.setGatewayName(password);
        user.setEnabled(true);
        user.setPaired(true);
        TestApplication.settings.put(AppConfig.configModelCacheKey, new Gson().toJson(user));
    }

    /** Launches the app from the launcher: its first screen. */
    public static FirstPageActivity launch() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start, resume and visible.
        return Robolectric.buildActivity(FirstPageActivity.class, launch).setup().get();
    }

    /** Launches the app and follows it to the login screen. */
    public static LoginActivity launchToLogin() {
        return next(launch(), LoginActivity.class);
    }

    /**
     * Launches the app from the launcher and follows it to the main screen of the remembered user.
     */
    public static DevListMainFragmentActivity launchSignedIn() {
        return next(launchToLogin(), DevListMainFragmentActivity.class);
    }

    /** Launches the app signed in and waits until each device is online in the list. */
    public static DevListMainFragmentActivity signIn(String... macs) {
        DevListMainFragmentActivity main = launchSignedIn();
        for (String mac : macs) {
            // Each MAC must have a gateway in GatewayCache that reports isCheckOnline within
            // waitFor's 15 s, or the run fails naming that MAC.
            if (!waitFor(() -> {
                Gateway gw = GatewayCache.getInstance().getGatewayForMac(mac);
                return gw != null && gw.isCheckOnline();
            })) {
                throw new AssertionError(mac + " is not online");
            }
        }
        return main;
    }

    /** The list row of the device's header. */
    public static int deviceRow(ListView list, String mac) {
        GatewayListAdapter rows = (GatewayListAdapter) list.getAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // The list mixes group headers and child rows. Only headers are compared, by the MAC
            // of the gateway at their group position, ignoring case.
            if (rows.isGroupHeader(i) && rows.getGateways().get(rows.getGroupPosition(i)).getMac().equalsIgnoreCase(mac)) {
                return i;
            }
        }
        throw new AssertionError("no row for " + mac);
    }

    /** Taps the device's row in the main screen's list. */
    public static <T extends Activity> T tapDevice(DevListMainFragmentActivity main, String mac, Class<T> screen) {
        ListView list = main.findViewById(R.id.list);
        // The click goes to the header's position with a null view and id 0.
        list.performItemClick(null, deviceRow(list, mac), 0);
        return next(main, screen);
    }

    /** Signs in, waits for the device to be online and taps its row. */
    public static <T extends Activity> T openDevice(String mac, Class<T> screen) {
        return tapDevice(signIn(mac), mac, screen);
    }

    /** The app's local broadcasts of that action, collected from now on. */
    public static List<Intent> received(String action) {
        List<Intent> intents = new ArrayList<>();
        // Intents are added only as the main looper delivers them, for example while waitFor runs.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    public static void stopHosts() {
        http.stop();
        devices.stop();
    }

    /**
     * Runs the main looper until the condition holds; false after 15 s.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait counts as failed.
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Waits for the activity that the given one starts, then creates and shows it.
     */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        return started(from, expected).get();
    }

    /** As next, keeping the screen's controller (to pause and resume it). */
    public static <T extends Activity> ActivityController<T> started(Activity from, Class<T> expected) {
        // The one-element array lets the lambda keep the intent it saw.
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each start is caught once.
        if (!waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null)) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        // The expected screen is built from the very intent that started it, so it sees the extras
        // the caller put in.
        return Robolectric.buildActivity(expected, started[0]).setup();
    }

    /**
     * Follows a startActivityForResult: the chooser takes the rows of its list and confirms, and
     * its result goes back.
     */
    public static void choose(Activity from, Class<? extends Activity> chooser, int listId, int... rows) {
        Activity picker = next(from, chooser);
        ListView list = picker.findViewById(listId);
        for (int row : rows) {
            // Rows are clicked in the order given, so a multi-choice list gets each of them.
            list.performItemClick(null, row, 0);
        }
        picker.findViewById(R.id.newmodconfirm).performClick();
        // The picker's own intent is the request, and its result code and result intent are handed
        // to from, so from's onActivityResult runs as on a device.
        shadowOf(from).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /** Sets the hour and minute wheels of the time picker that is showing and submits it. */
    public static void pickTime(int hour, int minute) {
        submitPicker(3, hour, 4, minute);
    }

    /** As pickTime, on today's date, in a picker that shows the date (years from 1900). */
    public static void pickTimeToday(int hour, int minute) {
        Calendar today = Calendar.getInstance();
        // Wheels 0 to 4 are year, month, day, hour and minute. The year item is year − 1900. The
        // month item is Calendar's 0-based month. The day item is day − 1, so the 15th is item 14.
        submitPicker(0, today.get(Calendar.YEAR) - 1900, 1, today.get(Calendar.MONTH),
                2, today.get(Calendar.DAY_OF_MONTH) - 1, 3, hour, 4, minute);
    }

    /** Chooses the option at that index in the options picker that is showing and submits it. */
    public static void pickOption(int index) {
        submitPicker(0, index);
    }

    /** The picker dialog: a bar (cancel, title, submit) above a row of wheels; pairs of wheel, item. */
    private static void submitPicker(int... wheelItems) {
        // The dialog content's first child is the picker. Its child 1 is the row of wheels, and
        // its child 0 is the bar whose third child is submit.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        ViewGroup picker = (ViewGroup) content.getChildAt(0);
        ViewGroup wheels = (ViewGroup) picker.getChildAt(1);
        // Even entries are wheel positions and odd entries the items; pickTime(8, 30) sets wheel 3
        // to 8 and wheel 4 to 30. An odd count of arguments throws on the missing item.
        for (int i = 0; i < wheelItems.length; i += 2) {
            ((WheelView) wheels.getChildAt(wheelItems[i])).setCurrentItem(wheelItems[i + 1]);
        }
        ((ViewGroup) picker.getChildAt(0)).getChildAt(2).performClick();
    }

    /** Taps the button with that text in the dialog shown last, once that dialog shows it. */
    public static void tapDialogButton(String text) {
        Button[] button = new Button[1];
        if (!waitFor(() -> (button[0] = inLatestDialog(Button.class, text)) != null)) {
            throw new AssertionError("no button " + text);
        }
        // performClick returns false when the button has no click listener.
        if (!button[0].performClick()) {
            throw new AssertionError("button " + text + " does nothing");
        }
    }

    /** Whether the dialog shown last is showing that text. */
    public static boolean dialogShows(String text) {
        return inLatestDialog(TextView.class, text) != null;
    }

    /** The view of that type with that text in the dialog shown last, if it is showing; else null. */
    private static <V extends TextView> V inLatestDialog(Class<V> type, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed counts as absent, so a button found in it is never tapped.
        return dialog == null || !dialog.isShowing() ? null : withText(dialog.getWindow().getDecorView(), type, text);
    }

    /**
     * Depth-first, the view before its children, so the first exact text match in child order
     * wins.
     */
    private static <V extends TextView> V withText(View view, Class<V> type, String text) {
        if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = withText(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row's switch (off) while the device doesn't answer: it turns back off, drawn again too. */
    public static void switchUnanswered(Device device, ListView list, View row) {
        device.online = false;
        CheckBox box = row.findViewById(R.id.onoff_checkBox);
        box.performClick();
        // The box checks at once on the tap, before the app hears from the device.
        assertTrue(box.isChecked());
        assertTrue(waitFor(() -> !box.isChecked()));
        device.online = true;
        // Row 0 is drawn again from the adapter, so the data behind it, not only the tapped view,
        // must also be off. The device is back online before this check.
        assertFalse(((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.onoff_checkBox)).isChecked());
    }

    /**
     * Saves a PNG of the activity's window and returns the texts it shows, one per line.
     */
    public static String screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The window is measured and laid out at 480 × 800 so its views have the bitmap's size
        // when drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs creates the folder the PNG goes in when it is missing.
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return String.join("\n", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Any TextView subclass counts, buttons and edit fields too; empty texts are left out, and
        // the order is depth-first.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
