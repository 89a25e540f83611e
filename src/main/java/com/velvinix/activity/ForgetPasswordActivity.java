/*
 * Password reset screen that sends a lowercased, trimmed email to the account service. The OK
 * button runs submitForgetPassword, which first checks the network and the email format, then
 * shows a wait dialog while the request runs. Success shows a confirmation toast and closes the
 * screen; errors show a message mapped from the error code and leave the screen open.
 */
package com.velvinix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.util.InputValidator;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.User;
import com.velvinix.wifi.R;

public class ForgetPasswordActivity extends Activity {
	private FontTextView backButton;
	private EditText emailEdit;
	private TextView okButton;

	private void initViews() {
		backButton = findViewById(R.id.back);
		emailEdit = findViewById(R.id.email_edit);
		okButton = findViewById(R.id.ok_textView);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitForgetPassword();
			}
		});
	}

	/**
	 * Each early return happens before the wait dialog is created, so there is nothing to dismiss
	 * on those paths.
	 */
	private void submitForgetPassword() {

		if (!AppUtils.isNetworkConnected()) {
			AppUtils.showToast(this, getString(R.string.TS_请检查手机网络));
			return;
		}

		String email = emailEdit.getText().toString().trim().toLowerCase();

		if (InputValidator.isInvalidEmail(email)) {
			AppUtils.showToast(this, getString(R.string.ZC_请输入邮箱));
			return;
		}

		final KProgressHUD progressDialog = AppUtils
				.createWaitDialog(ForgetPasswordActivity.this);
		HttpModel httpModel = new User();
		httpModel.setUsername(email);

		final Activity activity = this;
		HttpRequestHelper.request("/api/account/password/forget", httpModel,
				null, new HttpRequestHelper.ResultCallback() {

					@Override
					public void onError(int errorCode) {
						progressDialog.dismiss();
						AppUtils.showToast(activity, AccountErrorMessages
								.getAccountErrorMessageOr(errorCode,
										getString(R.string.TS_电子邮箱无效)));

					}

					@Override
					public void onSuccess(Object resultModel,
										  HttpModel httpModel) {
						progressDialog.dismiss();
						AppUtils.showToast(activity,
								getString(R.string.ZC_修改密码申请已发送至您邮箱));
						finish();
					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		initViews();
	}

}
