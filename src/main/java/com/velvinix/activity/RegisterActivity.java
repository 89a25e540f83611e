/*
 * Registers a new account with an email and password. Tapping register checks the fields, then
 * shows a privacy-policy dialog holding a web page. Only the agree choice continues to
 * ensurePublicKey, which fetches the server RSA key into NetConfig when it is missing.
 * sendRegister then posts the lowercased email with the MD5 of the password, encrypted through
 * LoginActivity.rsaEncrypt. Success shows a toast and closes the screen.
 */
package com.velvinix.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetConfig;
import com.google.gson.JsonObject;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.util.AppUtils;
import com.velvinix.util.InputValidator;
import com.velvinix.wifi.R;

public class RegisterActivity extends Activity {
    private EditText emailEdit;
    private EditText pwdEdit;
    private EditText pwdRepeatEdit;
    private FontTextView pwdStatus;
    private FontTextView pwdRepeatStatus;
    private TextView registerText;
    private FontTextView backBtn;

    /**
     * One flag covers both password fields, so either eye icon shows or hides both at once.
     */
    private boolean passwordVisible = false;

    private void checkAndShowPrivacy() {
        if (!AppUtils.isNetworkConnected()) {
            AppUtils.showToast(RegisterActivity.this, getString(R.string.TS_请检查手机网络));
            return;
        }

        // Lowercased the same way as on the login screen, so the registered name matches what
        // login later sends.
        String email = emailEdit.getText().toString().trim().toLowerCase();
        String pwd1 = pwdEdit.getText().toString().trim();
        String pwd2 = pwdRepeatEdit.getText().toString().trim();
        if (InputValidator.isEmpty(email)) {
            AppUtils.showToast(RegisterActivity.this, getString(R.string.ZC_请输入邮箱));
            return;
        }
        if (!InputValidator.isValidEmail(email)) {
            AppUtils.showToast(RegisterActivity.this, getString(R.string.TS_电子邮箱无效));
            return;
        }
        if (InputValidator.isEmpty(pwd1)) {
            AppUtils.showToast(RegisterActivity.this, getString(R.string.DL_请输入密码));
            return;
        }
        if (!InputValidator.isValidPassword(pwd1)) {
            // The numbers 8 and 16 only fill in the message text; isValidPassword alone decides
            // whether the password passes.
            AppUtils.showToast(RegisterActivity.this, getString(R.string.ZC_密码长度为n到n且必须包含英文字母和数字, 8, 16));
            return;
        }
        // Both values are compared after trimming, so trailing spaces alone never cause a
        // mismatch.
        if (!pwd1.equals(pwd2)) {
            AppUtils.showToast(RegisterActivity.this, getString(R.string.TS_两次输入密码不一致));
            return;
        }

        // 显示隐私协议弹框,只有同意之后,才可以注册

        AlertView alert = new AlertView(getString(R.string.ZC_隐私政策), null, getString(R.string.ZC_不同意), null,
                new String[]{getString(R.string.ZC_同意)}, this, AlertView.Style.Alert,
            new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    // Negative positions are ignored, so only the single agree item, at position
                    // 0, moves on to registration.
                    if (position < 0) {
                        return;
                    }
                    // 点击了同意
                    ensurePublicKey();
                }
            });

        // The policy view is 400 dp tall, converted to pixels for this screen's density, and fills
        // the dialog's width.
        int pixelHeight400 = AppUtils.dpToPx(RegisterActivity.this, 400);
        View view = LayoutInflater.from(RegisterActivity.this).inflate(R.layout.privacy_alert_layout, null);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        pixelHeight400);
        view.setLayoutParams(layoutParams);
        WebView webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest url) {
                // Returning false lets the WebView load followed links itself instead of handing
                // them to another app.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
        });


        {
            WebSettings ws = webView.getSettings();
            // JavaScript is enabled for the policy page, and caching is off, so the page is loaded
            // fresh each time the dialog opens.
            ws.setJavaScriptEnabled(true);
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }
        // The app's language code goes into the page query, so the policy is shown in the matching
        // language.
        String languageCode = AppUtils.getLanguageCode(RegisterActivity.this);
        webView.loadUrl("https://iot.vendor.example/pp/app/index.html?company=vendor&lang=" + languageCode);
        // The web view is attached to the alert before show, so it appears inside the dialog.
        alert.addExtView(view);
        alert.show();
    }

    private void ensurePublicKey() {
        final String keyStr = NetConfig.getConfig().publicKey;
        if (keyStr != null && !keyStr.isEmpty()) {
            // 有key了，注册
            sendRegister();
        } else {
            // This dialog exists only on the fetch path; sendRegister opens its own.
            final KProgressHUD dialog = AppUtils.createWaitDialog(RegisterActivity.this);
            // 没有key，先获取，获取到之后，再执行注册
            HttpRequestHelper.request("/api/key/publickey", new HttpModel(), null,
                new HttpRequestHelper.ResultCallback() {
                @Override
                public void onSuccess(Object response, HttpModel result) {
                    // Dismissed first in both callbacks, so it is closed before sendRegister opens
                    // the next dialog.
                    dialog.dismiss();
                    if (result.isSuccess()) {
                        JsonObject jsonObject = (JsonObject) response;
                        // Expects a JsonObject with a string "key" field; it is cached in
                        // NetConfig for both registration and login.
                        String key = jsonObject.get("key").getAsString();
                        NetConfig.getConfig().publicKey = key;
                        sendRegister();
                    } else {
                        AppUtils.showToast(RegisterActivity.this, getString(R.string.TS_数据错误));
                    }

                }

                @Override
                public void onError(int errCode) {
                    dialog.dismiss();
                    AppUtils.showToast(RegisterActivity.this, AccountErrorMessages.getAccountErrorMessageOr(errCode, getString(R.string.TS_数据错误)));
                }
            });
        }
    }

    // 显示隐藏密码字符串
    private void togglePasswordVisibility() {
        if (!passwordVisible) {
            passwordVisible = true;

            pwdStatus.setText(getString(R.string.eyeicn1));
            pwdRepeatStatus.setText(getString(R.string.eyeicn1));

            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            pwdRepeatEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            passwordVisible = false;

            pwdStatus.setText(getString(R.string.eyecloseicn1));
            pwdRepeatStatus.setText(getString(R.string.eyecloseicn1));

            pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            pwdRepeatEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
    }

    /**
     * 发送注册信息
     */
    private void sendRegister() {
        final String email = emailEdit.getText().toString().trim().toLowerCase();
        final String pwd = pwdEdit.getText().toString().trim();

        String encryptPwd;
        try {
            // Unlike login, the MD5 of the password is encrypted directly, with no AES key
            // involved.
            encryptPwd = LoginActivity.rsaEncrypt(AppUtils.md5(pwd), NetConfig.getConfig().publicKey);
        } catch (Exception e) {
            // Encryption failure returns before any dialog is created, so there is nothing to
            // dismiss.
            AppUtils.showToast(RegisterActivity.this, getString(R.string.TS_未知错误));
            return;
        }

        final KProgressHUD dialog = AppUtils.createWaitDialog(RegisterActivity.this);
        HttpModel httpModel = new HttpModel();
        httpModel.setUsername(email);
        httpModel.setPassword(encryptPwd);
        final Activity activity = this;
        HttpRequestHelper.request("/api/account/signup", httpModel, null,
            new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(Object response, HttpModel result) {
                dialog.dismiss();
                AppUtils.showToast(RegisterActivity.this, getString(R.string.ZC_注册成功));
                // On success this screen closes, returning to the one that opened it.
                finish();
            }

            @Override
            public void onError(int errCode) {
                dialog.dismiss();
                // Uses getAccountErrorMessage without a fallback text, unlike the login and
                // key-fetch error paths.
                AppUtils.showToast(activity, AccountErrorMessages.getAccountErrorMessage(errCode));
            }
        });
    }

    private void bindViews() {
        backBtn = findViewById(R.id.back);
        pwdStatus = findViewById(R.id.pwd_status);
        pwdRepeatStatus = findViewById(R.id.pwd_status1);
        emailEdit = findViewById(R.id.email_edit);
        pwdEdit = findViewById(R.id.pwd_edit);
        pwdRepeatEdit = findViewById(R.id.pwd_repeat_edit);
        registerText = findViewById(R.id.register_textView);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndShowPrivacy();
            }
        });

        pwdStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });

        // Both eye icons call the same toggle, which keeps the two fields in the same visibility
        // state.
        pwdRepeatStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                togglePasswordVisibility();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_activity);
        bindViews();
    }
}
