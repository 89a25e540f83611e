/*
 * Runs the settings panel of a host Activity. bind stores that activity, looks up its rows and
 * registers this object as their single click listener, and onClick dispatches by view id. Most
 * rows start another screen, some with a "url" extra, plus a "title" extra for WebViewActivity.
 * The version row fetches the server's app version and compares it with the installed one. Logout
 * asks for confirmation, then clears the pairing state, saves UserInfo, marks the network offline,
 * drops the TCP connection and returns to login. bind must be called before any click, because
 * every handler uses activity.
 */
package com.velvinix.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetConfig;
import com.core.net.connection.TcpConnection;
import com.google.gson.reflect.TypeToken;
import com.velvinix.MyApplication;
import com.velvinix.activity.LoginActivity;
import com.velvinix.activity.WebViewActivity;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.AppVersion;
import com.velvinix.model.http.HttpModel;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

/**
 * 个人信息
 */
public class SettingsMenu implements View.OnClickListener {
    /**
     * Assigned only in bind and null until then.
     */
    private Activity activity;
    private TextView userNameText;
    private TextView versionText;
    private TableRow pwdRow;// 修改密码
    private TableRow privacyRow;// 隐私政策
    private TableRow versionRow;// 软件更新
    private TableRow feedbackRow;// 意见反馈
    private TableRow helpRow;// 使用帮助
    private TableRow testRow;// Debug
    private LinearLayout logoutLayout;// 退出登录

    /**
     * 打开应用市场
     */
    private void openAppMarket() {
        // The market link uses the current process name as the package id; for an app's default
        // process, that name is the package name.
        String packageName = AppUtils.getCurrentProcessName(activity);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + packageName));
        activity.startActivity(intent);
    }

    /**
     * 打开意见反馈界面
     */
    private void openFeedbackPage() {
        // The feedback page opens in QAActivity, which finishes at once if this url is null or
        // empty.
        String url = AppUtils.buildHelpUrl(activity, "feedback");
        Intent intent = new Intent(activity, QAActivity.class);
        intent.putExtra("url", url);
        activity.startActivity(intent);
    }

    /**
     * 打开修改密码界面
     */
    private void openChangePwdPage() {
        Intent intent = new Intent(activity, SettingUpdatePwdActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 打开隐私政策
     */
    private void openPrivacyPage() {
        // Only the language code changes from one call to the next; it is added as the lang
        // parameter.
        String url = "https://iot.vendor.example/pp/app/index.html?company=vendor&lang="
                + AppUtils.getLanguageCode(activity);
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", activity.getString(R.string.ZC_隐私政策));
        activity.startActivity(intent);
    }

    /**
     * 打开帮助界面
     */
    private void openHelpPage() {
        String url = "https://iot.vendor.example/manual?code=" + AppUtils.getLanguageCode(activity) + "&cotent=help";

        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", activity.getString(R.string.查看帮助));
        activity.startActivity(intent);
    }

    /**
     * 打开测试界面
     */
    private void openTestPage() {
        Intent intent = new Intent(activity, AppModalTestActivity.class);
        activity.startActivity(intent);
    }

    /**
     * 退出应用
     */
    private void logout() {
        // 设置不是已配对
        MyApplication.instance.userInfo.setPaired(false);
        // 清空网关名称
        MyApplication.instance.userInfo.setGatewayName("");
        // 清除网关信息监听控制器
        MyApplication.instance.userInfo.setListener(null);
        // 保存用户信息
        MyApplication.instance.saveUserInfo();
        // 状态改成无网络连接
        NetConfig.getConfig().onlineState = NetConfig.OnlineState.NOONLINE;
        // 取消网关连接
        TcpConnection.getInstance().disconnect();
        // 跳转到登录界面
        Intent intent = new Intent(activity, LoginActivity.class);
        // UserInfo is saved before the activities are closed, so the cleared pairing flag, gateway
        // name and listener are stored even if the process ends afterwards.
        activity.startActivity(intent);
        // 关闭所有界面
        MyApplication.instance.finishAllActivities();
    }

    /**
     * 确认退出提示
     */
    private void confirmLogout() {
        // The dialog has a cancel button plus one confirm button in the others array, and the
        // confirm button has position 0.
        AlertView alertView = new AlertView(activity.getString(R.string.提示),
                activity.getString(R.string.SZ_确定要退出吗), activity.getString(R.string.取消), null,
                new String[]{activity.getString(R.string.确定)}, activity, AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // In AlertView the cancel button reports a negative position, so only the
                        // confirm button logs the user out.
                        if (position >= 0) {
                            logout();
                        }
                    }
                });

        alertView.show();
    }

    /**
     * 显示版本升级对话框
     */
    private void showUpgradeDialog() {
        AlertView alertView = new AlertView(activity.getString(R.string.提示),
                activity.getString(R.string.TS_发现新版本是否升级), activity.getString(R.string.取消), null,
                new String[]{activity.getString(R.string.TS_升级)}, activity, AlertView.Style.Alert,
                new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // As in the logout dialog, only the upgrade button (position 0) opens the
                        // market, and cancel does nothing.
                        if (position >= 0) {
                            openAppMarket();
                        }
                    }
                });

        alertView.show();
    }

    /**
     * 检查软件版本号
     */
    private void checkAppVersion() {
        HttpModel httpModel = new HttpModel();
        // The empty anonymous TypeToken subclass keeps the AppVersion type for Gson, so
        // requestField can return the parsed object as result.
        HttpRequestHelper.requestField("/api/device/wifi/appversion", httpModel, new TypeToken<AppVersion>() {
                }, null,
                new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onError(int errorCode) {
                        // Error codes with no known message fall back to the generic
                        // operation-failed text.
                        AppUtils.showToast(activity, AccountErrorMessages.getAccountErrorMessageOr(errorCode,activity.getString(R.string.TS_操作失败)));
                    }

                    @Override
                    public void onSuccess(Object result, HttpModel model) {
                        // If model.isSuccess() is false, neither a toast nor a dialog appears. A
                        // negative compareVersions result, meaning the installed version sorts
                        // before the server's androidver, shows the upgrade dialog; zero or
                        // positive shows the up-to-date toast.
                        if(model.isSuccess()) {
                            // 获取到的应用版本
                            AppVersion appVersion = (AppVersion) result;
                            // 当前应用版本
                            String currentVersion = AppUtils.getVersionName();
                            // 比较当前版本与服务器版本
                            int compareResult = AppUtils.compareVersions(currentVersion,  appVersion.getAndroidver());
                            // 更新版本
                            if (compareResult < 0) {
                                // 显示版本升级对话框
                                showUpgradeDialog();
                            } else {
                                AppUtils.showToast(activity, activity.getString(R.string.TS_已是最新版本));
                            }
                        }
                    }
                });
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        // Every id looked up here must exist in the host activity's layout, because each view is
        // used right away without a null check.
        userNameText = activity.findViewById(R.id.user_name_text);
        versionText = activity.findViewById(R.id.version_text);
        pwdRow = activity.findViewById(R.id.pwd_row);
        privacyRow = activity.findViewById(R.id.privacy_row);
        versionRow = activity.findViewById(R.id.version_row);
        feedbackRow = activity.findViewById(R.id.feedback_row);
        helpRow = activity.findViewById(R.id.help_row);
        testRow = activity.findViewById(R.id.test_row);
        logoutLayout = activity.findViewById(R.id.logout_layout);
        // 监听点击事件
        pwdRow.setOnClickListener(this);
        privacyRow.setOnClickListener(this);
        versionRow.setOnClickListener(this);
        feedbackRow.setOnClickListener(this);
        helpRow.setOnClickListener(this);
        testRow.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);
        // 智联用户，隐藏密码修改列并且不显示用户名
        if (MyApplication.instance.userInfo.isLearned()) {
            // MyApplication.instance.userInfo must be non-null here, because isLearned() is called
            // on it directly.
            pwdRow.setVisibility(View.GONE);
            userNameText.setVisibility(View.GONE);
        }
        // 显示App的版本号
        versionText.setText(AppUtils.getVersionName());
    }

    /**
     * 绑定界面
     * 
     * @param activity
     */
    public void bind(Activity activity) {
        this.activity = activity;
        // 初始化界面控件
        initViews();

        UserInfo userInfo = MyApplication.instance.userInfo;
        if (userInfo != null) {
            // The name is set even when the view was hidden above; a null gateway id shows an
            // empty string.
            userNameText.setText(userInfo.getGatewayId() == null ? "" : userInfo.getGatewayId());
        }
    }

    @Override
    public void onClick(View v) {
        // Each row id maps to one action, and clicks on any other view are ignored.
        switch (v.getId()) {
            case R.id.logout_layout:
                confirmLogout();
                break;
            case R.id.pwd_row:
                openChangePwdPage();
                break;
            case R.id.privacy_row:
                openPrivacyPage();
                break;
            case R.id.version_row:
                checkAppVersion();
                break;
            case R.id.feedback_row:
                openFeedbackPage();
                break;
            case R.id.help_row:
                openHelpPage();
                break;
            case R.id.test_row:
                openTestPage();
                break;
            default:
                break;
        }
    }
}
