/*
 * Drives AP-mode provisioning of a gateway through four steps shown by statusImg0 to statusImg3:
 * connect, link, cloud and register. Nothing runs at create; a bottom-area tap starts
 * searchGateway. The search sends the Wi-Fi name and password to the AP host, then Handler
 * messages poll checkConnection until a timeout. queryOnline then asks whether the gateway is
 * online, and addDevices registers new gateways over HTTP. Every step setter records its step in
 * stepProgress, which onClick reads to choose an action. The screen returns result 1 or 2 to its
 * caller.
 */
package com.velvinix.wifi.apmode;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetConfig;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.connection.TcpConnection;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.udp.UdpService;
import com.example.smartlinklib.ModuleInfo;
import com.example.smartlinklib.SmartLinkManipulator;
import com.velvinix.MyApplication;
import com.velvinix.activity.DevWiFiListFragment;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

public class AddWiFiApModeStep4Activity extends Activity implements
		View.OnClickListener, SmartLinkManipulator.ConnectCallBack {

	private final static int MSG_WHAT_QUERY = 0; // 查询
	private final static int MSG_WHAT_SEARCH = 2; // 检查连接
	/**
	 * Queued 30 s after a successful search, or 15 s after the retry dialog's confirm. When it
	 * fires, it stops link polling and marks the link step failed.
	 */
	private final static int MSG_WHAT_TIMEOUT = 3;

	private FontTextView backButton;
	private GifImageView connectingGif;
	private GifImageView statusImg0;
	private GifImageView statusImg1;
	private GifImageView statusImg2;
	private GifImageView statusImg3;
	private TextView statusText;
	private LinearLayout bottomLayout;
	private String ssid;
	private String pwd;
	/**
	 * Built from the search reply and then used by queryOnline. searchGateway resets it to null on
	 * every new attempt.
	 */
	private Gateway gateway;

	public enum StepStatus {
		DOING, OK, ERROR;
	}

	/**
	 * The index is -1 before any attempt, then 0 to 3 for connect, link, cloud and register. The
	 * status is that step's latest state.
	 */
	public class StepProgress {
		public int index;
		public StepStatus status;

		public StepProgress(int index, StepStatus state) {
			this.index = index;
			this.status = state;
		}

		public void update(int index, StepStatus status) {
			this.index = index;
			this.status = status;
		}
	}

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_WHAT_QUERY:
				queryOnline();
				break;
			case MSG_WHAT_SEARCH:
				// Index 0 means the connect step is still current. So the first poll after a
				// search or a retry confirm marks connect done and link in progress; later polls
				// skip this.
				if (stepProgress.index == 0) {
					// 第一步完成,开始第二步
					setConnectState(StepStatus.OK);
					setLinkState(StepStatus.DOING);
				}
				checkConnection();
				break;
			case MSG_WHAT_TIMEOUT:
				handler.removeMessages(MSG_WHAT_SEARCH);
				handler.removeMessages(MSG_WHAT_TIMEOUT);
				setLinkState(StepStatus.ERROR);
				break;
			}
		}
	};

	/**
	 * Counts queryOnline attempts. It is reset by searchGateway, by a successful checkConnection
	 * and by the retry dialog's confirm.
	 */
	private int retryCount = 0; // 重试查询
	private List<Gateway> gateways = new ArrayList<Gateway>();
	private StepProgress stepProgress = new StepProgress(-1, StepStatus.OK);

	private void finishWithCancel() {
		setResult(2);
		finish();
	}

	// 注册设备
	private void addDevices() {
		// Reached only after queryOnline has added the gateway. An empty list means there is
		// nothing to register.
		if (gateways.size() <= 0) {
			setCloudState(StepStatus.ERROR);
			return;
		}
		List<WiFiDev> devices = buildDevices(gateways);
		if (devices != null && devices.size() > 0) {
			setCloudState(StepStatus.OK);
			
			setRegisterState(StepStatus.DOING);
			// One request is sent per device. Responses can arrive in any order, but only the
			// callback for the last-index device acts, and success or error both set result 1.
			for (int i = 0;i < devices.size();i++) {
				final int index = i;
				HttpRequestHelper.request("/api/device/wifi/edit", devices.get(i), null,
						new HttpRequestHelper.ResultCallback() {

							@Override
							public void onSuccess(Object response, HttpModel model) {
								if(index == devices.size() - 1) {
									setRegisterState(StepStatus.OK);
									DevWiFiListFragment.autoRefresh = true;
									finishWithSuccess();
								}
								
							}

							@Override
							public void onError(int errorCode) {
								if(index == devices.size() - 1) {
									setRegisterState(StepStatus.ERROR);
									DevWiFiListFragment.autoRefresh = true;
									finishWithSuccess();
								}
							}
						});
			}
		} else {
			setCloudState(StepStatus.ERROR);
		}
	}

	// 寻找WiFi网关
	private void searchGateway() {
		// Clears the counter, the gateway list and the current gateway, so a repeated search
		// starts from an empty state.
		retryCount = 0;
		setConnectState(StepStatus.DOING);
		// onClick compares statusText with this same string to tell whether a search has already
		// run.
		statusText.setText(getString(R.string.XZWIFI_在试一次));
		gateways.clear();
		gateway = null;
		byte[] frame = Gateway.searchGWAPModalUDP(FrameCodec.nextSequence(), 1,
				ssid, pwd);
		SocketRequester.getInstance().send(NetConfig.getConfig().apHost, Gateway.LAN_TCP_PORT, frame,
				new SocketRequester.ResultCallback<MessageParser.Packet>() {

					@Override
					public void onError(Integer code) {
						setConnectState(StepStatus.ERROR);
					}

					@Override
					public void onSuccess(MessageParser.Packet response) {
						gateway = new Gateway();
						// The MAC comes from the reply's destMac and the type from its first
						// status byte, read as unsigned 0 to 255.
						gateway.setMac(BitUtil
								.bytesToMac(response.destMac));
						gateway.setType(BitUtil
								.unsignedByteToInt(response.status[0]));
						if (gateway.getMac() == null
								|| gateway.getMac().isEmpty()) {
							setConnectState(StepStatus.ERROR);
						} else {
							// The first connection check runs after 3 s, then every 1 s, until the
							// 30 s timeout. That gives about 27 checks.
							handler.sendEmptyMessageDelayed(MSG_WHAT_SEARCH, 3000);
							handler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT,
									30000);
						}
					}

				}, 15);

	}

	// 检查是否连接上
	private void checkConnection() {
		// Both the TCP connection and the online state must be up. Either alone keeps the 1 s
		// polling going.
		if (TcpConnection.state == TcpConnection.ConnectionState.CONNECT
				&& NetConfig.getConfig().onlineState == NetConfig.OnlineState.ONLINE) {
			// Removing both pending messages stops the timeout from marking the link failed after
			// this success.
			handler.removeMessages(MSG_WHAT_TIMEOUT);
			handler.removeMessages(MSG_WHAT_SEARCH);
			setLinkState(StepStatus.OK);
			setCloudState(StepStatus.DOING);
			retryCount = 0;
			queryOnline();
		} else {
			handler.sendEmptyMessageDelayed(MSG_WHAT_SEARCH, 1000);
		}
	}

	private List<WiFiDev> buildDevices(List<Gateway> gateways) {
		List<WiFiDev> newDevices = new ArrayList<WiFiDev>();
		WiFiDev newDevice;
		UserInfo userInfo = MyApplication.instance.userInfo;
		Gateway gateway;
		for (int i = 0; i < gateways.size(); i++) {
			gateway = gateways.get(i);
			// A gateway whose MAC is already in GatewayCache is left out. If every gateway is
			// cached, addDevices gets an empty list and marks the cloud step failed.
			if (GatewayCache.getInstance().getGatewayForMac(gateway.getMac()) != null) {
				continue; // Skip the added device
			}
			newDevice = new WiFiDev();
			// Username and password are filled only for users whose isLearned flag is false.
			if (!MyApplication.instance.userInfo.isLearned()) {
				newDevice.setUsername(userInfo.getGatewayId());
				newDevice.setPassword(AppUtils
						.encryptSignedToken(userInfo.getGatewayName()));
			}
			newDevice.setDeviceName(GatewayUtil.getDefName(gateway.getType()));
			newDevice.setMacAddress(gateway.getMac());
			newDevice.setImageName("2.png");
			newDevice.setOrderNumber(1);
			newDevice
					.setAuthCode(NetConfig.getConfig().authCode
							+ "");
			newDevice.setDeviceType(gateway.getType() + "");
			// The timestamp is in seconds, by integer division. For example, 1234567 ms becomes
			// 1234.
			newDevice.setLastOperation(System.currentTimeMillis() / 1000);
			newDevices.add(newDevice);
		}
		return newDevices;
	}

	private void showRetryDialog() {
		AlertView alertView = new AlertView(
				getString(R.string.提示),
				getString(R.string.XZWIFI_设备link灯是否常亮),
				getString(R.string.否),
				null,
				new String[] { getString(R.string.是) },
				AddWiFiApModeStep4Activity.this,
				AlertView.Style.Alert,
				new OnItemClickListener() {

					@Override
					public void onItemClick(Object o, int position) {
						// Any position of 0 or more continues; a negative position cancels.
						// Confirming marks connect OK, which sets the index to 0. The immediate
						// search message then marks link in progress, with a 15 s timeout.
						if (position >= 0) {
							setConnectState(StepStatus.OK);
							retryCount = 0;
							handler.sendEmptyMessage(MSG_WHAT_SEARCH);
							handler.sendEmptyMessageDelayed(MSG_WHAT_TIMEOUT,
									15000);
						} else {
							finishWithCancel();
						}
					}
				});

		alertView.show();
	}

	private void initViews() {
		backButton = findViewById(R.id.back);
		connectingGif = findViewById(R.id.connecting_gif);

		statusImg0 = findViewById(R.id.status0_img);
		statusImg1 = findViewById(R.id.status1_img);
		statusImg2 = findViewById(R.id.status2_img);
		statusImg3 = findViewById(R.id.status3_img);
		bottomLayout = findViewById(R.id.bottom_layout);
		statusText = findViewById(R.id.login_loca_textView);

		backButton.setOnClickListener(this);
		bottomLayout.setOnClickListener(this);

	}

	/**
	 * Each DOING case resets the icons of later steps to normal. Each ERROR case switches the GIF
	 * and the status text colour.
	 */
	private void setConnectState(StepStatus status) {
		switch (status) {
		case DOING:
			stepProgress.update(0, StepStatus.DOING);
			statusText.setTextColor(getResources().getColor(R.color.new灰色文字));
			connectingGif
					.setImageResource(R.drawable.new_wifi_add_connecting);
			statusImg0.setImageResource(R.drawable.new_check_doing);
			statusImg1.setImageResource(R.drawable.new_check_normal);
			statusImg2.setImageResource(R.drawable.new_check_normal);
			statusImg3.setImageResource(R.drawable.new_check_normal);
			break;
		case OK:
			stepProgress.update(0, StepStatus.OK);
			statusImg0.setImageResource(R.drawable.new_check_right);
			statusImg1.setImageResource(R.drawable.new_check_normal);
			statusImg2.setImageResource(R.drawable.new_check_normal);
			statusImg3.setImageResource(R.drawable.new_check_normal);
			break;
		case ERROR:
			stepProgress.update(0, StepStatus.ERROR);
			statusText.setTextColor(getResources().getColor(R.color.new蓝色文字));
			connectingGif
					.setImageResource(R.drawable.new_wifi_add_connect_step3);
			statusImg0.setImageResource(R.drawable.new_check_error);
			break;
		}
	}

	private void setLinkState(StepStatus status) {
		switch (status) {
		case DOING:
			stepProgress.update(1, StepStatus.DOING);
			statusImg1.setImageResource(R.drawable.new_check_doing);
			statusImg2.setImageResource(R.drawable.new_check_normal);
			statusImg3.setImageResource(R.drawable.new_check_normal);
			break;
		case OK:
			stepProgress.update(1, StepStatus.OK);
			statusImg1.setImageResource(R.drawable.new_check_right);
			break;
		case ERROR:
			stepProgress.update(1, StepStatus.ERROR);
			statusText.setTextColor(getResources().getColor(R.color.new蓝色文字));
			connectingGif
					.setImageResource(R.drawable.new_wifi_add_connect_step3);
			statusImg1.setImageResource(R.drawable.new_check_error);
			break;
		}
	}

	private void setCloudState(StepStatus status) {
		switch (status) {
		case DOING:
			stepProgress.update(2, StepStatus.DOING);
			statusImg2.setImageResource(R.drawable.new_check_doing);
			statusImg3.setImageResource(R.drawable.new_check_normal);
			break;
		case OK:
			stepProgress.update(2, StepStatus.OK);
			statusImg2.setImageResource(R.drawable.new_check_right);
			break;
		case ERROR:
			stepProgress.update(2, StepStatus.ERROR);
			statusText.setTextColor(getResources().getColor(R.color.new蓝色文字));
			connectingGif
					.setImageResource(R.drawable.new_wifi_add_connect_step3);
			statusImg2.setImageResource(R.drawable.new_check_error);
			break;
		}
	}

	private void setRegisterState(StepStatus status) {
		switch (status) {
		case DOING:
			stepProgress.update(3, StepStatus.DOING);
			statusImg3.setImageResource(R.drawable.new_check_normal);
			break;
		case OK:
			stepProgress.update(3, StepStatus.OK);
			statusImg3.setImageResource(R.drawable.new_check_right);
			break;
		case ERROR:
			stepProgress.update(3, StepStatus.ERROR);
			statusText.setTextColor(getResources().getColor(R.color.new蓝色文字));
			connectingGif
					.setImageResource(R.drawable.new_wifi_add_connect_step3);
			statusImg3.setImageResource(R.drawable.new_check_error);
			break;
		}
	}

	/**
	 * retryCount is incremented before sending, so attempts 1 to 5 are made. The fifth non-online
	 * answer or failure marks the cloud step failed instead of queueing another query 3 s later.
	 */
	private void queryOnline() {
		retryCount++;

		short seq = FrameCodec.nextSequence();
		byte[] content = Gateway.searchGWOnLineTcp(seq, gateway);
		NetSender.sendDefault(content, seq, new ResultCallback() {

			@Override
			public void onResult(Object o, MessageParser.Packet packet) {
				// Only result 0 is handled; any other result schedules no retry.
				int result = BitUtil.unsignedByteToInt(packet.resultBytes[0]);
				if (result == 0) {
					int flag = BitUtil.unsignedByteToInt(packet.payload[0]);
					if (flag == 1) {
						gateway.setTcpOnline(1);
						// A gateway already cached by MAC ends with success at once and skips
						// cloud registration.
						if (GatewayCache.getInstance().getGatewayForMac(gateway.getMac()) != null) {
							finishWithSuccess();
						} else {
							gateways.add(gateway);
							// 添加至云端
							addDevices();
						}
					} else {
						if (retryCount >= 5) {
							setCloudState(StepStatus.ERROR);
						} else {
							handler.sendEmptyMessageDelayed(MSG_WHAT_QUERY, 3000);
						}
					}
				}
			}

			@Override
			public void onFailure(Integer errorCode) {
				if (retryCount >= 5) {
					setCloudState(StepStatus.ERROR);
				} else {
					handler.sendEmptyMessageDelayed(MSG_WHAT_QUERY, 3000);
				}
			}
		}, 3);
	}

	private void finishWithSuccess() {
		setResult(1);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bottom_layout:
			// While a step is in progress or has finished without error, taps on the bottom area
			// are ignored.
			if (stepProgress.index > -1
					&& stepProgress.status != StepStatus.ERROR) {
				break;
			}
			// Link, cloud or register failures lead to the retry dialog. The dialog skips a new
			// search and resumes connection polling.
			if (stepProgress.index >= 1) {
				showRetryDialog();
			} else {
				// At index -1 or a connect failure: if a search has already set this text, the tap
				// cancels with result 2; otherwise a new search starts.
				if (statusText.getText().toString()
						.equals(getString(R.string.XZWIFI_在试一次))) {
					finishWithCancel();
				} else {
					
					searchGateway();
				}
			}
			break;
		case R.id.back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_add_wifi_appmode_step4_activity);
		initViews();
		ssid = getIntent().getStringExtra("ssid");
		pwd = getIntent().getStringExtra("pwd");
		// Missing or empty extras end the screen without setResult, so the caller gets the default
		// cancel code, which it does not treat as 1 or 2.
		if (ssid == null || ssid.isEmpty() || pwd == null || pwd.isEmpty()) {
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		UdpService.getInstance().getListeners().remove(this);
		// Drops every pending query, poll and timeout message, so none runs after the activity is
		// destroyed.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onConnect(ModuleInfo info) {
		System.out.print(info);
	}

	@Override
	public void onConnectOk() {
		System.out.println("ok");
	}

	@Override
	public void onConnectTimeOut() {
		System.out.println("超时");

	}
}
