/*
 * Lets a user change the login password. Three inputs are checked on the device in a fixed order.
 * The old and new values are then passed through AppUtils.encryptSignedToken and posted to
 * "/api/account/password/change". On success the app opens LoginActivity and finishes the other
 * activities. Two eye buttons share one pwdVisible flag, so tapping either one shows or hides both
 * new-password fields together. onCreate finishes at once, before any layout is set, for users
 * whose isLearned() is true.
 */
package com.velvinix.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.activity.LoginActivity;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.util.AppUtils;
import com.velvinix.util.InputValidator;
import com.velvinix.wifi.R;

/**
 * 修改登录密码界面
 */
public class SettingUpdatePwdActivity extends Activity implements View.OnClickListener {

    private FontTextView backButton;// 返回按钮
    private TextView okButton;// 确定按钮
    private EditText oldPwdInput;// 原密码文本框
    private EditText newPwdInput;// 新密码文本框
    private EditText confirmPwdInput;// 确认密码文本框
    private FontTextView pwdToggle2;// 显示/隐藏密码按钮2
    private FontTextView pwdToggle3;// 显示/隐藏密码按钮3
    /**
     * Starts as false, so the first tap on either eye button shows the text and the next tap hides
     * it again.
     */
    private boolean pwdVisible = false;

    /**
     * 切换密码显示状态
     */
    private void togglePwdVisible() {
        if (pwdVisible == false) {
            pwdVisible = true;
            pwdToggle2.setText(getString(R.string.eyeicn1));
            pwdToggle3.setText(getString(R.string.eyeicn1));
            // TYPE_CLASS_TEXT without the password variation shows the characters; oldPwdInput is
            // never changed here and keeps its layout input type.
            newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT);
            confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT);
        } else {
            pwdVisible = false;
            pwdToggle2.setText(getString(R.string.eyecloseicn1));
            pwdToggle3.setText(getString(R.string.eyecloseicn1));
            // The password variation only applies within the text class, so both flags are
            // combined to hide the characters.
            newPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            confirmPwdInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }

    }

    /**
     * 提交修改密码
     */
    private void submitPwdChange() {
        UserInfo userInfo = MyApplication.instance.userInfo;
        // Trimming removes leading and trailing spaces, so an input of "  abc " is checked and
        // sent as "abc".
        String oldPwdString = oldPwdInput.getText().toString().trim();
        String newPwdString = newPwdInput.getText().toString().trim();
        String confirmPwdString = confirmPwdInput.getText().toString().trim();
        // Each check returns after its toast, so only the first failure is reported, in this
        // order: old password, new present, new differs, format, confirmation.
        if (null == oldPwdString || "".equals(oldPwdString)) {
            AppUtils.showToast(this, getString(R.string.TS_原始密码错误));
            return;
        }
        // The old password is compared on the device with userInfo.getGatewayName() before any
        // request; userInfo must be non-null here because it is dereferenced without a check.
        if (!oldPwdString.equals(userInfo.getGatewayName())) {
            AppUtils.showToast(this, getString(R.string.TS_原始密码错误));
            return;
        }
        if (null == newPwdString || "".equals(newPwdString)) {
            AppUtils.showToast(this, getString(R.string.SZ_请输入新密码));
            return;
        }
        // A new password equal to that stored value gets the same toast as an empty one.
        if (newPwdString.equals(MyApplication.instance.userInfo.getGatewayName())) {
            AppUtils.showToast(this, getString(R.string.SZ_请输入新密码));
            return;
        }
        // The numbers 8 and 16 only fill in the message text; the rule itself is decided by
        // InputValidator.isValidPassword.
        if (!InputValidator.isValidPassword(newPwdString)) {
            AppUtils.showToast(this,
                    getString(R.string.ZC_密码长度为n到n且必须包含英文字母和数字, Integer.valueOf(8), Integer.valueOf(16)));
            return;
        }
        // The comparison is made after trimming, so "abc12345 " and "abc12345" count as a match.
        if (!newPwdString.equals(confirmPwdString)) {
            AppUtils.showToast(this, getString(R.string.TS_两次输入密码不一致));
            return;
        }

        HttpModel httpModel = new HttpModel();
        // The account is identified by getGatewayId(), while the old password was checked against
        // getGatewayName().
        httpModel.setUsername(userInfo.getGatewayId());
        httpModel.setOld_password(AppUtils.encryptSignedToken(oldPwdString));
        httpModel.setNew_password(AppUtils.encryptSignedToken(newPwdString));

        // 显示加载框
        KProgressHUD hud = AppUtils.createWaitDialog(this);
        // Keeps a reference to the activity for toasts and strings inside the anonymous callback,
        // where this would mean the callback object.
        final SettingUpdatePwdActivity pwdActivity = this;
        HttpRequestHelper.request("/api/account/password/change", httpModel, null,
                new HttpRequestHelper.ResultCallback() {
                    @Override
                    public void onError(int errorCode) {
                        // 隐藏加载框
                        hud.dismiss();
                        // Turns the server error code into a message through AccountErrorMessages.
                        AppUtils.showToast(pwdActivity, AccountErrorMessages.getAccountErrorMessage(errorCode));
                    }

                    // After a successful change the user has to log in again, so navigateToLogin
                    // closes this screen and the others.
                    @Override
                    public void onSuccess(Object result, HttpModel model) {
                        // 隐藏加载框
                        hud.dismiss();
                        // 提示修改成功
                        AppUtils.showToast(pwdActivity, pwdActivity.getString(R.string.TS_操作成功));
                        // 跳转到登录界面
                        navigateToLogin();
                    }
                });
    }

    /**
     * 初始化界面控件
     */
    private void initViews() {
        backButton = findViewById(R.id.changep_back2imageView);
        okButton = findViewById(R.id.ok_textView);
        oldPwdInput = findViewById(R.id.oldPwd_editText);
        newPwdInput = findViewById(R.id.newPwd_editText);
        confirmPwdInput = findViewById(R.id.newPwd2_editText);
        pwdToggle2 = findViewById(R.id.pwd_status2);
        pwdToggle3 = findViewById(R.id.pwd_status3);
        // 设置按钮事件
        backButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        pwdToggle2.setOnClickListener(this);
        pwdToggle3.setOnClickListener(this);
    }

    /**
     * 跳转到登录界面
     */
    private void navigateToLogin() {
        // 跳转到登录界面
        Intent intent = new Intent(this, LoginActivity.class);
        // LoginActivity is started before this screen and the others are finished, so the user
        // ends up on the login screen.
        this.startActivity(intent);
        this.finish();
        MyApplication.instance.finishAllActivities();
    }

    @Override
    public void onClick(View view) {
        // Both eye buttons go to the same toggle, so the two fields always change together.
        switch (view.getId()) {
            case R.id.changep_back2imageView:
                finish();
                break;
            case R.id.ok_textView:
                submitPwdChange();
                break;
            case R.id.pwd_status2:
                togglePwdVisible();
                break;
            case R.id.pwd_status3:
                togglePwdVisible();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 智联用户，不能修改密码
        if (MyApplication.instance.userInfo.isLearned()) {
            finish();
            return;
        }
        setContentView(R.layout.setting_changepwd_new);

        // 初始化界面控件
        initViews();

        // 清空输入文本框
        oldPwdInput.setText("");
        newPwdInput.setText("");
        confirmPwdInput.setText("");
    }
}
