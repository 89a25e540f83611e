/*
 * Shows the gateway currently held in GatewayCache and lets the user rename it, delete it, reset
 * it to defaults, open help pages and check or install firmware. The firmware path is a chain:
 * queryGatewayInfo asks the gateway for its info over NetSender and stores the formatted version
 * in `version`, then checkFirmwareVersion asks the HTTP server for the latest firmware and stores
 * it in `gwVersion`, and after the user confirms, upgradeFirmware sends that to the gateway.
 * Rename and delete change only the local database when the user is in learned mode, and otherwise
 * go through the server. Result code 1 reports a rename to the caller, and result code 2 reports a
 * removal.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GWVersion;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayInfo;
import com.core.net.model.GatewayUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.activity.GroupListFragment;
import com.velvinix.activity.WebViewActivity;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.share.ShareListActivity;

public class WIFIInfoActivity extends Activity implements View.OnClickListener {
	private FontTextView backButton, editButton, deleteButton, devicePicText;
	private ImageView devicePicImage;
	private TextView titleText, nameText, macText, versionText;
	private LinearLayout versionLayout;

	private LinearLayout serverHostLayout;

	/**
	 * Firmware version as formatted by formatVersion. A null or empty value means the gateway has
	 * not been queried yet, so a tap on the version row queries it first.
	 */
	private String version;

	/**
	 * Latest firmware from the server. checkFirmwareVersion sets it just before it shows the
	 * upgrade dialog, and upgradeFirmware reads it.
	 */
	private GWVersion gwVersion;

	private GatewayInfo gatewayInfo;

	private LinearLayout setDefaultLayout;

	// google layout, amazon layout, options section
	private LinearLayout googleLayout, amazonLayout, optsTitleLayout, optsLayout;

	private LinearLayout shareDeviceLayout, shareFromLayout;
	private TextView shareFromText;

	/**
	 * Looks up views in the layout, so it must run after setContentView. The views that dispatch
	 * through this activity's onClick are registered here.
	 */
	private void initViews() {
		backButton = findViewById(R.id.back);
		editButton = findViewById(R.id.wifi_edit);
		deleteButton = findViewById(R.id.wifi_del);
		devicePicText = findViewById(R.id.wifi_pic_img);

		devicePicImage = findViewById(R.id.wifi_pic_img_img);

		titleText = findViewById(R.id.page_title_text);
		nameText = findViewById(R.id.wifi_name_text);
		macText = findViewById(R.id.wifi_mac_text);
		versionText = findViewById(R.id.wifi_version_text);
		versionLayout = findViewById(R.id.wifi_version_layout);

		setDefaultLayout = findViewById(R.id.wifi_set_def_layout);
		googleLayout = findViewById(R.id.google_layout);
		amazonLayout = findViewById(R.id.amazon_layout);
		optsTitleLayout = findViewById(R.id.opts_title);
		optsLayout = findViewById(R.id.opts_layout);

		serverHostLayout = findViewById(R.id.wifi_set_server_host);

		// shareFrom
		shareDeviceLayout = findViewById(R.id.share_device);
		shareFromLayout = findViewById(R.id.share_from);
		shareFromText = findViewById(R.id.share_from_text);

		backButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		versionLayout.setOnClickListener(this);
		setDefaultLayout.setOnClickListener(this);
		googleLayout.setOnClickListener(this);
		amazonLayout.setOnClickListener(this);

		// The server host row opens its own settings screen and does not use the shared onClick
		// switch.
		serverHostLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(WIFIInfoActivity.this, WiFiSettingGWServerActivity.class);
				startActivity(intent);
			}
		});

		// 分享列表
		shareDeviceLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(WIFIInfoActivity.this, ShareListActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * The page key is turned into a full help URL by AppUtils.buildHelpUrl, and WebViewActivity
	 * receives it together with a localized title through the "url" and "title" extras.
	 */
	private void openWebPage(String page) {
		String url = AppUtils.buildHelpUrl(this, page);
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		intent.putExtra("title", getString(R.string.查看帮助));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.wifi_version_layout:
			Gateway gateway = GatewayCache.getInstance().getCurrentGateway();

			// An offline gateway cannot answer a version query, so the user gets a toast and no
			// request is sent.
			if (!gateway.isCheckOnline()) {
				AppUtils.showToast(this, getString(R.string.TS_请检查网关状态));
				break;
			}

			// If the version is unknown (the gateway was offline in onCreate, or the query
			// failed), the gateway is queried first. Its success handler calls
			// checkFirmwareVersion, so one tap still ends in a server check.
			if (version == null || version.equals("")) {
				queryGatewayInfo();
				break;
			}

			checkFirmwareVersion();
			break;
		case R.id.wifi_set_def_layout:
			confirmReset();
			break;
		case R.id.google_layout:
			openWebPage("home");
			break;
		case R.id.amazon_layout:
			openWebPage("alexa");
			break;
		case R.id.wifi_edit:
			showEditNameDialog();
			break;
		case R.id.wifi_del:
			confirmDelete();
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation before a factory reset. A negative position from the dialog returns
	 * without doing anything, and only the single confirm button goes on to setDefaultSettings.
	 */
	private void confirmReset() {
		final AlertView alertView = new AlertView(getString(R.string.提示), getString(R.string.WGXQ_相关设置以及设备上的数据会被清除), getString(R.string.取消), null,
				new String[] { getString(R.string.恢复) }, WIFIInfoActivity.this, AlertView.Style.Alert, new OnItemClickListener() {

					@Override
					public void onItemClick(Object obj, int position) {

						if (position < 0) {
							return;
						}

						setDefaultSettings();
					}
				});
		alertView.show();
	}

	/**
	 * A fresh sequence number ties the gateway's reply to this request. On success the reset
	 * gateway is removed through deleteDevice(true), so the local removal happens even if the
	 * server delete then fails.
	 */
	private void setDefaultSettings() {
		short sequence = FrameCodec.nextSequence();
		Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		byte[] data = Gateway.setGWSetDef(sequence, gateway);
		final KProgressHUD defSettingWaitDialog = AppUtils.createWaitDialog(this);
		NetSender.sendToGateway(data, sequence, new ResultCallback() {

			@Override
			public void onFailure(Integer errorCode) {
				defSettingWaitDialog.dismiss();
				AppUtils.showToast(WIFIInfoActivity.this, DeviceErrorMessages.getErrorMessage(errorCode));
			}

			@Override
			public void onResult(Object obj, MessageParser.Packet packet) {
				defSettingWaitDialog.dismiss();
				deleteDevice(true);
			}
		}, 10, gateway);
	}

	/**
	 * Sends the installed version and device type to the server and gets back the latest firmware
	 * version and download URL.
	 */
	private void checkFirmwareVersion() {
		WiFiDev dev = new WiFiDev();
		dev.setFmversion(version);

		// The device type must be a decimal string. It is zero-padded to two digits: type 5 is
		// sent as "05", and type 12 as "12".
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

				// Packs the server reply into the form that GWVersion.up encodes. The URL is
				// stored as bytes, and its byte count is stored both as a short and as bytes from
				// BitUtil.shortToByte, so the length is limited to 16 bits.
				gwVersion = new GWVersion();
				byte[] urlBytes = BitUtil.stringToBytes(url);
				gwVersion.setVersionStr(versionStr);
				gwVersion.setUrlByte(urlBytes);
				gwVersion.setLength((short) urlBytes.length);
				gwVersion.setLengthByte(BitUtil.shortToByte((short) urlBytes.length));

				// Offers the upgrade only when compareVersions(installed, latest) is negative.
				// Equal or newer installed firmware just shows the up-to-date toast.
				if (AppUtils.compareVersions(version, versionStr) < 0) {
					showUpgradeDialog();
				} else {
					AppUtils.showToast(WIFIInfoActivity.this, getString(R.string.TS_已是最新版本));
				}
			}

			@Override
			public void onError(int errorCode) {
				wdialog.dismiss();
				AppUtils.showToast(WIFIInfoActivity.this, AccountErrorMessages.getAccountErrorMessage(errorCode));
			}
		});
	}

	/**
	 * Only reached from checkFirmwareVersion's success handler, so gwVersion is already filled in
	 * when the confirm button calls upgradeFirmware.
	 */
	private void showUpgradeDialog() {
		final AlertView alertView = new AlertView(getString(R.string.提示), getString(R.string.TS_发现新版本是否升级), getString(R.string.取消), null,
				new String[] { getString(R.string.TS_升级) }, WIFIInfoActivity.this, AlertView.Style.Alert, new OnItemClickListener() {

					@Override
					public void onItemClick(Object obj, int position) {

						if (position < 0) {
							return;
						}

						upgradeFirmware();
					}
				});
		alertView.show();
	}

	/**
	 * Sends the firmware URL to the gateway. When the gateway acknowledges, the shown version is
	 * set to the server's version string, without a new query to the gateway.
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
				AppUtils.showToast(WIFIInfoActivity.this, DeviceErrorMessages.getErrorMessage(errorCode));
			}

			@Override
			public void onResult(Object obj, MessageParser.Packet packet) {
				wdialog.dismiss();
				AppUtils.showToast(WIFIInfoActivity.this, getString(R.string.TS_操作成功));
				version = gwVersion.getVersionStr();
				versionText.setText("V" + version);
			}
		}, 10, gateway);
	}

	/**
	 * Joins the hex form of each version byte with dots, and the trailing dot is removed. For
	 * example, three bytes give three dot-separated hex parts. An empty array returns "", which
	 * leaves the version counted as unknown.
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
	 * Parses the gateway's reply into gatewayInfo and shows the version with a "V" prefix. It then
	 * calls checkFirmwareVersion at once, so an online gateway can bring up the upgrade prompt as
	 * soon as the screen opens.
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
				AppUtils.showToast(WIFIInfoActivity.this, DeviceErrorMessages.getErrorMessage(errorCode));
			}

			@Override
			public void onResult(Object obj, MessageParser.Packet packet) {
				progressHUD.dismiss();
				gatewayInfo = GatewayInfo.getGatewayInfo(packet);
				version = formatVersion(gatewayInfo.getVersion());
				versionText.setText("V" + version);

				checkFirmwareVersion();
			}
		}, 10, gateway);
	}

	/**
	 * In learned mode the name is written to the local DAO and the UI right away. Otherwise a
	 * clone carries the credentials and new name to the server, so the cached device keeps its old
	 * name unless the server accepts the change.
	 */
	private void renameDevice(final WiFiDev dev, final String name) {
		UserInfo userInfo = MyApplication.instance.userInfo;

		if (userInfo.isLearned()) {
			dev.setDeviceName(name);
			DBHelper.daoSession.getWiFiDevDao().update(dev);

			titleText.setText(name);
			nameText.setText(name);

			setResult(1);
			return;
		}

		WiFiDev clonedDev = null;
		try {
			clonedDev = (WiFiDev) dev.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		// If cloning fails, the method returns silently with no toast and no name change.
		if (clonedDev == null) {
			return;
		}

		clonedDev.setUsername(userInfo.getGatewayId());
		clonedDev.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
		clonedDev.setDeviceName(name);
		// Last-operation time is sent in whole seconds since the epoch.
		clonedDev.setLastOperation(System.currentTimeMillis() / 1000);

		final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
		final Activity activity = this;
		HttpRequestHelper.request("/api/device/wifi/edit", clonedDev, null, new HttpRequestHelper.ResultCallback() {

			@Override
			public void onSuccess(Object data, HttpModel httpModel) {
				waitDialog.dismiss();
				// Only the name is copied back to the cached device. The credentials set on the
				// clone stay off it.
				dev.setDeviceName(name);

				titleText.setText(name);
				nameText.setText(name);

				setResult(1);
			}

			@Override
			public void onError(int errorCode) {
				waitDialog.dismiss();
				AppUtils.showToast(activity, AccountErrorMessages.getAccountErrorMessage(errorCode));
			}
		});
	}

	/**
	 * Learned mode deletes the device from the local database by MAC address and from the cache,
	 * then finishes. Otherwise it asks the server to delete first. GroupListFragment.dataLoaded is
	 * set to false on every removal path.
	 */
	private void deleteDevice(final boolean localOnly) {
		final Gateway gateway = GatewayCache.getInstance().getCurrentGateway();

		UserInfo userInfo = MyApplication.instance.userInfo;

		if (userInfo.isLearned()) {
			WiFiDev dev = gateway.getDev();
			DBHelper.daoSession.getWiFiDevDao().deleteByKey(dev.getMacAddress());
			GatewayCache.getInstance().getGatewayList().remove(gateway);
			GroupListFragment.dataLoaded = false;
			setResult(2);
			finish();
			return;
		}

		WiFiDev dev = gateway.getDev();
		// Unlike renameDevice, the credentials here are written straight onto the cached device
		// object.
		dev.setUsername(userInfo.getGatewayId());
		dev.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));

		final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
		final Activity activity = this;
		HttpRequestHelper.request("/api/device/wifi/delete", dev, null, new HttpRequestHelper.ResultCallback() {

			@Override
			public void onSuccess(Object data, HttpModel httpModel) {
				waitDialog.dismiss();
				GatewayCache.getInstance().getGatewayList().remove(gateway);
				GroupListFragment.dataLoaded = false;
				setResult(2);
				finish();
			}

			@Override
			public void onError(int errorCode) {
				waitDialog.dismiss();

				// On the reset path (localOnly), a failed server delete still removes the gateway
				// locally and closes the screen. A plain delete shows the error and stays.
				if (localOnly) {
					GatewayCache.getInstance().getGatewayList().remove(gateway);
					GroupListFragment.dataLoaded = false;
					setResult(2);
					finish();
					return;
				}

				AppUtils.showToast(activity, AccountErrorMessages.getAccountErrorMessage(errorCode));
			}
		});
	}

	private void confirmDelete() {
		final AlertView alertView = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null, new String[] { getString(R.string.确定) },
				WIFIInfoActivity.this, AlertView.Style.Alert, new OnItemClickListener() {

					@Override
					public void onItemClick(Object obj, int position) {

						if (position < 0) {
							return;
						}

						deleteDevice(false);
					}
				});
		alertView.show();
	}

	/**
	 * Prefills the current name with the cursor at the end. A null name puts the cursor at 0.
	 */
	private void showEditNameDialog() {
		final Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		final WiFiDev dev = gateway.getDev();

		View contentView = LayoutInflater.from(this).inflate(R.layout.dev_edit_alert_new, null);

		final EditText nameEdit = contentView.findViewById(R.id.devname_edit);
		nameEdit.setText(dev.getDeviceName());
		nameEdit.setSelection(dev.getDeviceName() == null ? 0 : dev.getDeviceName().length());

		nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME actions arrive without a key event
				return (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER);
			}
		});

		final Activity activity = this;
		final AlertView alert = new AlertView(getString(R.string.XZRFSB_设备名字), null, getString(R.string.取消), null, new String[] { getString(R.string.确定) }, activity,
				AlertView.Style.Alert, new OnItemClickListener() {
					@Override
					public void onItemClick(Object obj, int position) {

						if (position < 0) {
							return;
						}

						String name = nameEdit.getText().toString();

						// Rejects an empty name. A name of exactly 16 characters is accepted, and
						// 17 or more is rejected with a toast that shows the limit.
						if (name == null || "".equals(name)) {
							AppUtils.showToast(activity, getString(R.string.XZRFSB_请输入设备名字));
							return;
						}

						if (name.length() > 16) {
							AppUtils.showToast(activity, getString(R.string.TS_设备名称不能超过n个字符, 16));
							return;
						}

						renameDevice(dev, name);
					}
				});

		alert.addExtView(contentView);
		alert.show();
	}

	/**
	 * Views are bound before the null check, so finishing early on a missing gateway is still safe
	 * for the click handlers already set.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_wifi_info_activity);

		initViews();

		Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		if (gateway == null) {
			finish();
			return;
		}

		// 分享
		if (gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag().intValue() == 2) {
			shareDeviceLayout.setVisibility(View.GONE);
			shareFromLayout.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			setDefaultLayout.setVisibility(View.GONE);
			shareFromText.setText(gateway.getDev().getShareFrom() == null ? "" : gateway.getDev().getShareFrom());
		} else {
			shareDeviceLayout.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.VISIBLE);
			shareFromLayout.setVisibility(View.GONE);
			setDefaultLayout.setVisibility(View.VISIBLE);
		}
		// Learned mode hides every share row. This check must follow the share block, because it
		// overrides the visibility that block set.
		if (MyApplication.instance.userInfo.isLearned()) {
			findViewById(R.id.other_title).setVisibility(View.GONE);
			shareDeviceLayout.setVisibility(View.GONE);
			shareFromLayout.setVisibility(View.GONE);
		}
		// Hide the options section for these gateway types
		if (gateway.getType() == 7 || gateway.getType() == 17 || gateway.getType() == 18) {
			optsLayout.setVisibility(View.GONE);
			optsTitleLayout.setVisibility(View.GONE);
		}

		titleText.setText(gateway.getDev().getDeviceName());
		nameText.setText(gateway.getDev().getDeviceName());
		macText.setText(gateway.getMac());

		// Type 20 draws its picture in the ImageView. All other types use the font-icon text view.
		if (gateway.getType() == 20) {
			devicePicImage.setVisibility(View.VISIBLE);
			devicePicText.setVisibility(View.GONE);

			GatewayUtil.gatewayDevicePic(gateway.getType(), true, this, null, devicePicImage);
		} else {
			devicePicImage.setVisibility(View.GONE);
			devicePicText.setVisibility(View.VISIBLE);

			GatewayUtil.gatewayDevicePic(gateway.getType(), true, this, devicePicText, null);
		}

		// The version is queried only when the gateway is online. Otherwise it stays null until
		// the user taps the version row.
		if (gateway.isCheckOnline()) {
			queryGatewayInfo();
		}
	}

}
