/*
 * Collects an email address and asks the server to share the current gateway with that account.
 * One onClick routes the views: back finishes, and add runs submit. submit validates the input,
 * builds a ShareObj from the logged-in user's gateway data and the cached current gateway, and
 * posts it to /api/share/add behind a wait dialog. On success it appends the address to
 * ShareListActivity's static list, which that screen redraws in onResume, and then closes this
 * screen.
 */
package com.velvinix.wifi.share;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.ShareObj;
import com.velvinix.util.AppUtils;
import com.velvinix.util.InputValidator;
import com.velvinix.wifi.R;

public class ShareAddActivity extends Activity implements View.OnClickListener {
    private FontTextView backButton;
    private TextView addButton;
    private EditText accountInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_add_activity_new);

        bindViews();
    }

    private void submit() {
        // Trimming first means input made only of spaces counts as empty and fails the first
        // check.
        String account = accountInput.getText().toString().trim();
        if (InputValidator.isEmpty(account)) {
            AppUtils.showToast(this, getString(R.string.ZC_请输入邮箱));
            return;
        }

        if (!InputValidator.isValidEmail(account)) {
            AppUtils.showToast(this, getString(R.string.TS_电子邮箱无效));
            return;
        }

        // The user's gateway id and name, plus the MAC and name of the cached current gateway,
        // identify what is shared; the entered address is the recipient.
        UserInfo userInfo = MyApplication.instance.userInfo;
        Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
        final ShareObj share = new ShareObj();
        share.setUsername(userInfo.getGatewayId());
        share.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
        share.setDevmac(gateway.getMac());
        share.setDevname(gateway.getName());
        share.setSharedusername(account.trim());

        // Both callbacks dismiss this dialog, so either outcome of the request closes it.
        final KProgressHUD progressHud = AppUtils.createWaitDialog(this);
        // 共享
        HttpRequestHelper.request("/api/share/add", share, null, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(Object model, HttpModel httpModel) {
                progressHud.dismiss();
                AppUtils.showToast(ShareAddActivity.this, getString(R.string.FX_分享成功));
                // Appending here lets the list screen show the new entry without querying the
                // server again.
                ShareListActivity.shareUsers.add(account);
                finish();
            }

            @Override
            public void onError(int errorCode) {
                progressHud.dismiss();
                AppUtils.showToast(ShareAddActivity.this, AccountErrorMessages.getAccountErrorMessageOr(errorCode, getString(R.string.FX_分享失败)));
            }
        });
    }

    private void bindViews() {
        backButton = findViewById(R.id.back);
        addButton = findViewById(R.id.add_textView);
        accountInput = findViewById(R.id.account_editText);

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_textView:
                submit();
                break;
            default:
                break;
        }
    }
}
