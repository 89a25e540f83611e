package com.velvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.velvinix.activity.DevListMainFragmentActivity;
import com.velvinix.activity.FirstPageActivity;
import com.velvinix.activity.LoginActivity;
import com.velvinix.common.AppConfig;
import com.velvinix.common.GatewayInfo2;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.host.CloudHttpStub;
import stubs.host.DeviceStub;

/**
 * Runs the app as a user starts it, against the host stand-ins on 127.0.0.1.
 */
public class AppRun {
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
        GatewayInfo2 user = new GatewayInfo2();
        user.setGatewayId(email);
        user.setGatewayName(password);
        user.setEnabled(true);
        user.setPaired(true);
        TestApplication.settings.put(AppConfig.configModelCacheKey, new Gson().toJson(user));
    }

    /**
     * Launches the app from the launcher and follows it to the main screen of the remembered user.
     */
    public static DevListMainFragmentActivity launchSignedIn() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        FirstPageActivity first = Robolectric.buildActivity(FirstPageActivity.class, launch).setup().get();
        return next(next(first, LoginActivity.class), DevListMainFragmentActivity.class);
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
        Intent[] started = new Intent[1];
        if (!waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null)) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        if (!started[0].getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /**
     * Saves a PNG of the activity's window and returns the texts it shows, one per line.
     */
    public static String screenshot(Activity activity, File png) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        return String.join("\n", texts);
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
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
