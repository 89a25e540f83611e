/*
 * Settings screen for the current gateway that shows its MAC address and firmware version and can
 * upgrade the firmware or open the server-host screen. Opening it always sends a version query to
 * the gateway, and the success handler of that query asks the HTTP server for the latest firmware.
 * When the server has a newer version, an AlertDialog offers the upgrade, and upgradeFirmware
 * sends the stored GWVersion to the gateway. `version` and `gwVersion` pass these results between
 * the callbacks.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GWVersion;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayInfo;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

public class WiFiSettingActivity extends Activity {

	private ImageView backButton;

	private LinearLayout versionLayout, serverHostLayout;

	private TextView versionText;

	private TextView macText;

	/**
	 * Formatted firmware version. A null or empty value means the gateway query has not succeeded
	 * yet.
	 */
	private String version;
	private GatewayInfo gatewayInfo;

	/**
	 * Set by checkFirmwareVersion just before the upgrade dialog is shown, and read by
	 * upgradeFirmware.
	 */
	private GWVersion gwVersion;

	private void initViews() {
		backButton = findViewById(R.id.setting_back);
		versionLayout = findViewById(R.id.version_linear);
		serverHostLayout = findViewById(R.id.seting_gw_server_host);
		versionText = findViewById(R.id.version_text);
		macText = findViewById(R.id.mac_address_text);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		versionLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no known version, a tap queries the gateway, and that query goes on to the
				// server check by itself.
				if (version == null || version.equals("")) {
					queryGatewayInfo();
					return;
				}

				checkFirmwareVersion();
			}
		});

		serverHostLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				openServerSettings();

			}
		});

	}

	private void openServerSettings() {
		Intent intent = new Intent(this, WiFiSettingGWServerActivity.class);
		startActivity(intent);
	}

	/**
	 * The device type must be a decimal string, zero-padded to two digits, for example 7 becomes
	 * "07".
	 */
	private void checkFirmwareVersion() {
		WiFiDev dev = new WiFiDev();
		dev.setFmversion(version);

		int type = Integer.parseInt(GatewayCache.getInstance().getCurrentGateway().getDev().getDeviceType());
		if (type < 10) {
			dev.setDeviceType("0" + type);
		} else {
			dev.setDeviceType("" + type);
		}
		final KProgressHUD wdialog = AppUtils.createWaitDialog(this);
		HttpRequestHelper.requestField("/api/device/wifi/fmversion", dev, null, null, new HttpRequestHelper.ResultCallback() {

			@Override
			public void onSuccess(Object bo, HttpModel dataModel) {
				wdialog.dismiss();

				JsonObject data = (JsonObject) bo;
				final String versionStr = data.get("fmversion").getAsString();

				final String url = data.get("fmurl").getAsString();

				// The URL is sent as bytes with a 16-bit length, both as a short and as bytes.
				gwVersion = new GWVersion();
				byte[] urlBytes = BitUtil.stringToBytes(url);
				gwVersion.setVersionStr(versionStr);
				gwVersion.setUrlByte(urlBytes);
				gwVersion.setLength((short) urlBytes.length);
				gwVersion.setLengthByte(BitUtil.shortToByte((short) urlBytes.length));

				// The upgrade is offered only when the installed version compares lower than the
				// server's version.
				if (AppUtils.compareVersions(version, versionStr) < 0) {
					showUpgradeDialog();
				} else {
					AppUtils.showToast(WiFiSettingActivity.this, getString(R.string.TS_已是最新版本));
				}
			}

			@Override
			public void onError(int errorCode) {
				wdialog.dismiss();
				AppUtils.showToast(WiFiSettingActivity.this, AccountErrorMessages.getAccountErrorMessage(errorCode));
			}
		});
	}

	/**
	 * The negative button has a null listener, so it just closes the dialog. Only the positive
	 * button starts the upgrade.
	 */
	private void showUpgradeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.提示));
		builder.setMessage(getString(R.string.TS_发现新版本是否升级));
		builder.setPositiveButton(getString(R.string.TS_升级), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				upgradeFirmware();
			}
		});
		builder.setNegativeButton(getString(R.string.取消), null);
		builder.show();
	}

	/**
	 * When the gateway acknowledges, the server's version string becomes the shown version,
	 * without querying the gateway again.
	 */
	private void upgradeFirmware() {
		short sequence = FrameCodec.nextSequence();
		Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		byte[] data = GWVersion.up(sequence, gateway, gwVersion);

		final KProgressHUD wdialog = AppUtils.createWaitDialog(this);
		NetSender.sendToGateway(data, sequence, new ResultCallback() {

			@Override
			public void onFailure(Integer errorCode) {
				wdialog.dismiss();
				AppUtils.showToast(WiFiSettingActivity.this, DeviceErrorMessages.getErrorMessage(errorCode));
			}

			@Override
			public void onResult(Object obj, MessageParser.Packet packet) {
				wdialog.dismiss();
				AppUtils.showToast(WiFiSettingActivity.this, getString(R.string.TS_操作成功));
				version = gwVersion.getVersionStr();
				versionText.setText("V" + version);
			}
		}, 10, gateway);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_setting);

		initViews();

		// The MAC address and the query below both read the current gateway from the cache with no
		// null check.
		macText.setText(GatewayCache.getInstance().getCurrentGateway().getMac());

		// Runs on every open, with no online check. A failure shows the device error toast and
		// leaves the version unknown.
		queryGatewayInfo();
	}

	/**
	 * Hex form of each byte joined by dots, with the trailing dot removed. An empty array gives
	 * "".
	 */
	private String formatVersion(byte[] version) {
		String v = "";
		for (byte b : version) {
			v += BitUtil.byteToHex(b) + ".";
		}

		if (v.length() > 1) {
			return v.substring(0, v.length() - 1);
		}

		return v;
	}

	/**
	 * On reply, it stores the parsed info, shows the version with a "V" prefix and moves straight
	 * on to the server firmware check.
	 */
	private void queryGatewayInfo() {
		short sequence = FrameCodec.nextSequence();
		Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		byte[] data = GatewayInfo.getInfo(sequence, gateway);

		final KProgressHUD progressHUD = AppUtils.createWaitDialog(this);
		NetSender.sendToGateway(data, sequence, new ResultCallback() {

			@Override
			public void onFailure(Integer errorCode) {
				progressHUD.dismiss();
				AppUtils.showToast(WiFiSettingActivity.this, DeviceErrorMessages.getErrorMessage(errorCode));
			}

			@Override
			public void onResult(Object obj, MessageParser.Packet packet) {
				progressHUD.dismiss();
				gatewayInfo = GatewayInfo.getGatewayInfo(packet);
				version = formatVersion(gatewayInfo.getVersion());
				versionText.setText("V" + version);

				checkFirmwareVersion();
			}
		}, 10, GatewayCache.getInstance().getCurrentGateway());
	}
}
