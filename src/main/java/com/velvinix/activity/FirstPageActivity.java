/*
 * Launch screen that gets the network permissions, starts the app's services and checks the server
 * for a newer version before opening the login screen. onCreate finishes at once when the launcher
 * reopens an existing task; otherwise it requests any missing permissions and calls startApp once
 * they are all granted. checkAppVersion either shows an update dialog or, after 500 ms, has
 * delayHandler open LoginActivity. Opening the store sets a flag so onResume repeats the version
 * check when the user comes back.
 */
package com.velvinix.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.google.gson.reflect.TypeToken;
import com.velvinix.MyApplication;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.model.http.AppVersion;
import com.velvinix.model.http.HttpModel;
import com.velvinix.wifi.R;
import com.mukesh.permissions.EasyPermissions;
import com.mukesh.permissions.OnPermissionListener;

import java.util.List;

public class FirstPageActivity extends Activity {

    private EasyPermissions permissionHelper;

    /**
     * Any message opens the login page, so each path that continues the launch posts one delayed
     * by 500 ms.
     */
    private Handler delayHandler = new Handler() {
        public void handleMessage(Message msg) {
            openLoginPage();
        }
    };

    /**
     * The one button (position 0 or above) opens the store; dismissing with cancel gives a
     * negative position and continues to login after 500 ms.
     */
    private void showUpdateDialog() {
        AlertView alertView = new AlertView( getString(R.string.提示), getString(R.string.TS_发现新版本是否升级), getString(R.string.取消), null, new String[]{getString(R.string.TS_升级)},
                FirstPageActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
            public void onItemClick(Object o, int position) {
                if (position >= 0)
                    openMarket();
                else
                    delayHandler.sendEmptyMessageDelayed(0, 500);

            }
        });
        alertView.show();

    }

    /**
     * finish() drops this screen from the back stack, so Back from login does not return here.
     */
    private void openLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();

    }

    /**
     * Builds a market details link from the current process name used as the package id; nothing
     * continues to login here, because onResume re-runs the version check on return.
     */
    private void openMarket() {
        openedMarket = true;

        String packageName = AppUtils.getCurrentProcessName(this);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        startActivity(intent);
    }

    /**
     * Asks the server for the latest Android version, passing 5000 as the last argument. An error,
     * an unsuccessful reply or a version that is not newer all lead to login after 500 ms. Only a
     * negative result from compareVersions for the local version against the server's shows the
     * dialog and skips login.
     */
    public void checkAppVersion() {
        HttpRequestHelper.doRequest("/api/device/wifi/appversion",
                new HttpModel(), new TypeToken<AppVersion>() {
                }, null, new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onError(int httpStatus) {
                        delayHandler.sendEmptyMessageDelayed(0, 500);
                    }

                    @Override
                    public void onSuccess(Object resultModel, HttpModel httpModel) {
                        if (httpModel.isSuccess()) {
                            AppVersion appVersion = (AppVersion) resultModel;

                            int comparison = AppUtils.compareVersions(
                                    AppUtils.getVersionName(), appVersion.getAndroidver());
                            if (comparison < 0) {
                                showUpdateDialog();
                                return;
                            }
                        }
                        delayHandler.sendEmptyMessageDelayed(0, 500);
                    }
                }, 5000);
    }

    private boolean launched = false;
    // Set once the store was opened, so that onResume checks again on the way back.
    private boolean openedMarket = false;

    /**
     * Guarded by launched, so the services start and the version check runs only once per activity
     * instance, even if the permission callback and onCreate both reach it.
     */
    public void startApp() {
        if (launched)
            return;
        launched = true;
        MyApplication.instance.startServices();
        checkAppVersion();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.launched = false;
        // When this screen is not the task root and the intent is the launcher's MAIN action, the
        // app is already running below it, so it closes and the existing task shows instead.
        if (!isTaskRoot()) {
            Intent intent = getIntent();
            String action = intent.getAction();
            if (action != null) {
                if (intent != null
                        && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                        && action.equals(Intent.ACTION_MAIN)) {
                    finish();
                    return;
                }
            }
        }

        setContentView(R.layout.firstpage_new);

        String[] perms = {Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.CHANGE_WIFI_STATE};

        // 6.0动态权限设置
        EasyPermissions.Builder builder = new EasyPermissions.Builder();
        builder.with(this);
        // Only the all-granted callback moves on; any denial closes the screen, and partial grants
        // do nothing.
        builder.listener(new OnPermissionListener() {
            @Override
            public void onPermissionsGranted(List<String> list) {

            }

            @Override
            public void onAllPermissionsGranted(List<String> list) {
                startApp();
            }

            @Override
            public void onPermissionsDenied(List<String> list) {
                finish();
            }
        });
        permissionHelper = builder.build();

        if (!permissionHelper.hasPermission(perms)) {
            permissionHelper.request(perms);
        } else {
            startApp();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwards the system result to the helper, which calls the listener set up in onCreate.
        permissionHelper.onRequestPermissionsResult(permissions, grantResults);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs only after the store was opened from the dialog, so coming back without upgrading
        // shows the dialog again.
        if (this.launched && this.openedMarket)
            this.checkAppVersion();
    }
}
