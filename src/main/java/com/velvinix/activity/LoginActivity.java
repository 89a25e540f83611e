/*
 * Signs a user in, either locally without contacting the server or through an HTTP login that then
 * brings the TCP gateway session online. A tap on login checks the input and fetches the server
 * RSA public key into NetConfig if none is cached. performLogin then encrypts and posts the
 * password. On success it saves the user's choices into the shared UserInfo and starts the
 * handler, which calls waitForOnline every half second until the connection is ready.
 * waitForOnline sends the online frame and opens the main device list. The static active flag and
 * the application's activity list record whether this screen is showing.
 */
package com.velvinix.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.core.net.ConnectionManager;
import com.core.net.NetConfig;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.AesUtil;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.TcpConnection;
import com.core.net.model.ConnectServer;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.activity.setting.TestIpActivity;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.User;
import com.velvinix.util.AppUtils;
import com.velvinix.util.InputValidator;
import com.velvinix.wifi.R;

import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class LoginActivity extends Activity implements View.OnClickListener {
    // 登录页面是否处于活动状态
    public static boolean active = false;
    private EditText usernameEdit;
    private EditText pwdEdit;
    private TextView loginText;
    private TextView forgetPwdView;
    private TextView testIpView;
    private FontTextView pwdStatus;
    private TextView locaLoginText;
    private TextView registerBtn;
    /**
     * Wait dialog created in startLogin and shared by the later asynchronous callbacks; error
     * paths dismiss it and set it to null, so each attempt creates a new one.
     */
    KProgressHUD progressHud = null;
    private CheckBox autoLoginCheck;
    private CheckBox rememberPwdCheck;
    /**
     * Tracks which of the two input types the password field currently has; only
     * togglePasswordVisibility changes it.
     */
    private boolean passwordVisible = false;
    /**
     * Counts handler polls during one online attempt; it is reset to 0 on each successful HTTP
     * login, so the 60-poll limit starts over every time.
     */
    private int waitCount = 0;

    /**
     * Created with no looper, so it runs on the thread that builds the activity, the UI thread,
     * and handleMessage may touch views and dialogs.
     */
    private Handler handler = new Handler() {
        // 在上线
        // 检测是否连接，如果没连接，就等待
        public void handleMessage(Message msg) {
            // Each message 0 is one poll. The first is sent at once and the rest 500 ms apart, so
            // the 60th arrives about 29.5 seconds in (59 × 0.5 s), and polling stops there.
            if (msg.what == 0) {
                waitCount++;
                if (waitCount == 60) {
                    if (progressHud != null) {
                        progressHud.dismiss();
                    }
                    // Clears the locked flag, which only the online success path sets, so a
                    // timed-out attempt leaves it false.
                    MyApplication.instance.userInfo.setLocked(false);
                    AppUtils.showToast(LoginActivity.this, getString(R.string.TS_未知错误));
                } else {
                    waitForOnline();
                }
            }
        }
    };

    // 本地登录
    private void loginLocally() {
        // Skips the server entirely. paired mirrors the auto-login box and learned is set to true,
        // which onCreate reads so the next launch does not start a server login on its own.
        if (autoLoginCheck.isChecked()) {
            MyApplication.instance.userInfo.setPaired(true);
        } else {
            MyApplication.instance.userInfo.setPaired(false);
        }
        MyApplication.instance.userInfo.setLearned(true);
        MyApplication.instance.saveUserInfo();
        openMain();
    }

    /**
     * RSA-encrypts data with the server's public key (Base64 X.509) and returns Base64 text. Also
     * used by RegisterActivity.
     */
    static String rsaEncrypt(String data, String publicKey) throws Exception {
        // PKCS#1 v1.5 padding caps the plaintext at the key size minus 11 bytes, for example 245
        // bytes with a 2048-bit key; longer data makes doFinal throw, and callers catch that.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT))));
        // NO_WRAP keeps the Base64 output on a single line with no inserted newlines, so it goes
        // out as one field value.
        return Base64.encodeToString(cipher.doFinal(data.getBytes("UTF-8")), Base64.NO_WRAP);
    }

    /**
     * 执行登录
     */
    private void performLogin() {
        // Trimmed and lowercased exactly as startLogin validated it, so the checked value and the
        // sent value are the same.
        final String username = usernameEdit.getText().toString().trim().toLowerCase();
        final String password = pwdEdit.getText().toString().trim();

        // Makes a fresh random AES key only while not online; an online session keeps its current
        // key. Whichever key is current is the one bound into the signed password below.
        if (NetConfig.getConfig().onlineState != NetConfig.OnlineState.ONLINE) {
            NetConfig.getConfig().aesKey = AesUtil.randomAlphanumeric();
        }

        String regId = FirebaseInstanceId.getInstance().getToken(); // 获取到token
        FirebaseInstanceId.getInstance().getId();
        User user = new User();
        user.setUsername(username);
        String encryptedPwd = null;
        try {
            // The password is first combined with the AES key by buildSignedParam and then
            // RSA-encrypted with the cached public key; any exception, such as from a malformed
            // key, leaves encryptedPwd null.
            encryptedPwd = rsaEncrypt(AppUtils.buildSignedParam(password, NetConfig.getConfig().aesKey), NetConfig.getConfig().publicKey);
        } catch (Exception e) {
            // encryptedPwd 保持为 null，下面统一提示
        }
        // Single exit for encryption failure: the wait dialog opened in startLogin is closed and a
        // generic error is shown, and no request is sent.
        if (encryptedPwd == null) {
            progressHud.dismiss();
            progressHud = null;
            AppUtils.showToast(LoginActivity.this, getString(R.string.TS_未知错误));
            return;
        }
        user.setPassword(encryptedPwd);

        // A missing or empty push token is replaced by the literal "token", so the field is never
        // blank.
        if (regId != null && !"".equals(regId)) {
            user.setRegSn(regId);
        } else {
            user.setRegSn("token");
        }
        user.setAppVersion(AppUtils.getVersionName());
        user.setAppType("android");
        user.setAppName("wifi-433");
        final Activity context = LoginActivity.this;
        HttpRequestHelper.request("/api/account/login", user, null, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(Object data, HttpModel httpModel) {

                MyApplication.instance.userInfo.setPaired(false);
                // UserInfo keeps the username in gatewayId and the plain password in gatewayName;
                // bindViews reads both back to prefill the form on the next visit.
                MyApplication.instance.userInfo.setGatewayId(username);
                MyApplication.instance.userInfo.setGatewayName(password);
                MyApplication.instance.userInfo.setReachable(true);

                // 如果登录成功，就存
                if (rememberPwdCheck.isChecked() || autoLoginCheck.isChecked()) {
                    MyApplication.instance.userInfo.setEnabled(true);
                } else {
                    // 如果没有选择记住密码，就不保存密码
                    MyApplication.instance.userInfo.setEnabled(false);
                    MyApplication.instance.userInfo.setGatewayName("");
                }

                if (autoLoginCheck.isChecked()) {
                    MyApplication.instance.userInfo.setPaired(true);
                } else {
                    MyApplication.instance.userInfo.setPaired(false);
                }
                // learned false marks this as a server login, so onCreate will log in by itself on
                // the next launch when paired is also set.
                MyApplication.instance.userInfo.setLearned(false);
                MyApplication.instance.saveUserInfo();
                // 本次登录的云请求还要用密码，只留在内存中
                MyApplication.instance.userInfo.setGatewayName(password);

                waitCount = 0;

                // When not online, the old TCP link is dropped and the connection manager
                // restarted, so waitForOnline waits for a fresh connect; when already online the
                // current link is reused.
                if (NetConfig.getConfig().onlineState != NetConfig.OnlineState.ONLINE) {
                    // 如果还没上线，就先断开旧的连接，再重新连接
                    TcpConnection.getInstance().disconnect();
                    ConnectionManager.getInstance().restart();
                }
                // Starts polling immediately; handleMessage counts the message and calls
                // waitForOnline.
                handler.sendEmptyMessage(0);
            }

            @Override
            public void onError(int errCode) {
                // The error code is mapped to an account message, falling back to the
                // wrong-username-or-password text.
                progressHud.dismiss();
                progressHud = null;
                AppUtils.showToast(context, AccountErrorMessages.getAccountErrorMessageOr(errCode, getString(R.string.TS_用户名或密码错误)));
            }
        });
    }

    private void startLogin() {
        // Checks run in order: phone network, then non-empty valid email, then non-empty password.
        // Each failure shows a toast and returns before any dialog exists.
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(LoginActivity.this, getString(R.string.TS_请检查手机网络));
            return;
        }

        String username = usernameEdit.getText().toString().trim().toLowerCase();
        String password = pwdEdit.getText().toString().trim();
        if (InputValidator.isEmpty(username) || !InputValidator.isValidEmail(username)) {
            AppUtils.showToast(LoginActivity.this, getString(R.string.ZC_请输入邮箱));
            return;
        }
        if (InputValidator.isEmpty(password)) {
            AppUtils.showToast(LoginActivity.this, getString(R.string.DL_请输入密码));
            return;
        }

        // Opened here and dismissed by whichever later step ends the attempt.
        progressHud = AppUtils.createWaitDialog(LoginActivity.this);

        // The key is cached in NetConfig, so it is fetched only when no earlier login or
        // registration has stored it.
        final String keyStr = NetConfig.getConfig().publicKey;
        if (keyStr != null && !keyStr.isEmpty()) {
            // 如果有key了，直接登录
            performLogin();
        } else {
            // 没有key，先获取，获取到之后，再执行登录
            HttpRequestHelper.request("/api/key/publickey", new HttpModel(), null, new HttpRequestHelper.ResultCallback() {
                @Override
                public void onError(int errCode) {
                    progressHud.dismiss();
                    progressHud = null;
                    AppUtils.showToast(LoginActivity.this, AccountErrorMessages.getAccountErrorMessageOr(errCode, getString(R.string.TS_登录失败)));
                }

                @Override
                public void onSuccess(Object response, HttpModel result) {
                    if (result.isSuccess()) {
                        JsonObject jsonObject = (JsonObject) response;
                        // Expects a JsonObject with a string "key" field; it is stored before
                        // performLogin reads it from NetConfig.
                        String key = jsonObject.get("key").getAsString();
                        NetConfig.getConfig().publicKey = key;
                        performLogin();
                    } else {
                        AppUtils.showToast(LoginActivity.this, getString(R.string.TS_数据错误));
                    }
                }
            });
        }
    }


    /**
     * Ready only when the connection manager has FINISHED loading and the TCP state is CONNECT. If
     * already online it just opens the main screen; otherwise it sends the online frame.
     */
    private void waitForOnline() {
        // 判断是否连接上
        if (ConnectionManager.getInstance().getState() == ConnectionManager.LoadState.FINISHED && TcpConnection.state == TcpConnection.ConnectionState.CONNECT) {
            if (progressHud != null) {
                progressHud.dismiss();
            }
            if (NetConfig.getConfig().onlineState == NetConfig.OnlineState.ONLINE) {
                openMain();
                return;
            }
            final UserInfo userInfo = MyApplication.instance.userInfo;
            if (userInfo == null) {
                return;
            }
            final KProgressHUD dialog = AppUtils.createWaitDialog(LoginActivity.this);
            // The same sequence number goes into the frame and to sendDefault, so both refer to
            // this one request; the last argument passed is 15.
            short seq = FrameCodec.nextSequence();
            // ONLINEING marks the request in flight until the reply or failure sets ONLINE or
            // NOONLINE.
            NetConfig.getConfig().onlineState = NetConfig.OnlineState.ONLINEING;
            NetSender.sendDefault(ConnectServer.sendOnline(seq, userInfo.getGatewayId()), seq, new ResultCallback() {
                @Override
                public void onResult(Object response, MessageParser.Packet packet) {
                    dialog.dismiss();
                    ConnectServer serverSet = (ConnectServer) response;
                    System.out.println("重新上线");
                    // The reply's key goes into NetConfig.key, a separate field from aesKey and
                    // publicKey.
                    NetConfig.getConfig().key = serverSet.getKey();
                    NetConfig.getConfig().onlineState = NetConfig.OnlineState.ONLINE;
                    MyApplication.instance.userInfo.setLocked(true);
                    System.out.println("重新上线1");
                    // Tells local broadcast listeners that the gateway is online before the main
                    // screen opens.
                    LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent("com.velvinix.gw.online"));
                    openMain();
                }

                @Override
                public void onFailure(Integer code) {
                    Log.e("上线失败", "11111111111111111111   ");
                    // Resets the state to NOONLINE so a later login attempt generates a new AES
                    // key in performLogin.
                    NetConfig.getConfig().onlineState = NetConfig.OnlineState.NOONLINE;
                    dialog.dismiss();
                    TcpConnection.getInstance().disconnect();    // 断开相关设备重连，重新在连接时上线
                    AppUtils.showToast(LoginActivity.this, getString(R.string.TS_登录失败));
                }
            }, 15);
        } else {
            // ERROR ends polling at once. Any other not-ready state schedules another poll in 500
            // ms, which handleMessage counts toward the 60 limit.
            if (ConnectionManager.getInstance().getState() == ConnectionManager.LoadState.ERROR) {
                MyApplication.instance.userInfo.setLocked(false);
                if (progressHud != null) {
                    progressHud.dismiss();
                }
                AppUtils.showToast(LoginActivity.this, getString(R.string.TS_未知错误));
            } else {
                handler.sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    // 显示隐藏密码字符串
    private void togglePasswordVisibility() {
        // Visible mode uses plain text input; hidden mode adds the password variation, which masks
        // the characters.
        if (!passwordVisible) {
            passwordVisible = true;
            pwdStatus.setText(getString(R.string.eyeicn1));
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            passwordVisible = false;
            pwdStatus.setText(getString(R.string.eyecloseicn1));
            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    // 绑定view和以及初始数据
    private void bindViews() {
        registerBtn = findViewById(R.id.register_btn);
        forgetPwdView = findViewById(R.id.forget_pwd);
        testIpView = findViewById(R.id.testip_textView);
        usernameEdit = findViewById(R.id.name_editText);
        pwdEdit = findViewById(R.id.pwd_editText);
        pwdStatus = findViewById(R.id.pwd_status);
        loginText = findViewById(R.id.login_textView);
        locaLoginText = findViewById(R.id.login_loca_textView);
        autoLoginCheck = findViewById(R.id.autoLogin_radioButton);
        rememberPwdCheck = findViewById(R.id.rememerPwd_radioButton);

        registerBtn.setOnClickListener(this);
        loginText.setOnClickListener(this);
        locaLoginText.setOnClickListener(this);
        pwdStatus.setOnClickListener(this);

        // 打开测试IP页面
        testIpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, TestIpActivity.class);
                startActivity(intent);
            }
        });

        // 填入上次登录的用户名，选了记住密码时也填入密码
        usernameEdit.setText(MyApplication.instance.userInfo.getGatewayId());
        if (MyApplication.instance.userInfo.isEnabled()) {
            pwdEdit.setText(MyApplication.instance.userInfo.getGatewayName());
            rememberPwdCheck.setChecked(true);
        }
        // paired is only set to true here; an unchecked box stays unchecked.
        if (MyApplication.instance.userInfo.isPaired()) {
            autoLoginCheck.setChecked(true);
        }

        autoLoginCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 如果点击了自动登录，就一定也要选择记住密码
                if (autoLoginCheck.isChecked()) {
                    // Only checking auto-login forces remember-password on; unchecking it leaves
                    // remember-password as it is.
                    rememberPwdCheck.setChecked(true);
                }
            }
        });

        forgetPwdView.setOnClickListener(this);
    }

    private void openMain() {
        // active is cleared before the switch. finish removes this screen, so back from the main
        // list does not return here.
        LoginActivity.active = false;
        Intent intent = new Intent(LoginActivity.this, DevListMainFragmentActivity.class);
        startActivity(intent);
        LoginActivity.this.finish();
    }

    private void openRegister() {
        Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Routes every click registered with this listener by view id; the test-IP and auto-login
        // views have their own listeners.
        switch (v.getId()) {
            case R.id.login_loca_textView:
                loginLocally();
                break;
            case R.id.login_textView:
                startLogin();
                break;
            case R.id.register_btn:
                openRegister();
                break;
            case R.id.forget_pwd:
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
                break;
            case R.id.pwd_status:
                togglePasswordVisibility();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_new);
        bindViews();
        // Set after bindViews, so the fields are already prefilled when the auto-login below reads
        // them.
        active = true;
        MyApplication.instance.addActivity(this);

        // 选了自动登录且上次不是本地登录时，直接登录
        UserInfo userInfo = MyApplication.instance.userInfo;
        // startLogin reads the prefilled fields; if no password was saved, its empty-password
        // check stops the automatic attempt.
        if (userInfo != null && userInfo.isPaired() && !userInfo.isLearned()) {
            startLogin();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared again here because the screen can close without going through openMain.
        active = false;
        MyApplication.instance.removeActivity(this);
    }
}
