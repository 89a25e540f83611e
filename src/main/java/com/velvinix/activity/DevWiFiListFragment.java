/*
 * Shows Wi-Fi gateways and their RF child devices in a pull-to-refresh list. When
 * userInfo.isLearned() the gateways come from the local database, otherwise from the HTTP Wi-Fi
 * list endpoint; both go into GatewayCache, whose gateway list feeds the shared adapter. After a
 * refreshing load, checkOnlineStatus probes each gateway over TCP, and an online reply leads to
 * checkGatewaySwitchStatus reading its switch status. The probes and four local broadcast
 * receivers write status onto the shared Gateway objects and report it through
 * MyApplication.sendGatewayChange. Tapping a gateway header opens a control screen chosen by type;
 * tapping a type-10 child opens the dimmer screen.
 */
package com.velvinix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.connection.TcpConnection;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.model.PushEvent;
import com.core.net.model.RFDev;
import com.google.gson.reflect.TypeToken;
import com.velvinix.MyApplication;
import com.velvinix.activity.devcontrol.DevNewDimmerControlActivity;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.devicelist.GatewayListAdapter;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.WiFiDev;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.DevLedRGBControllerActivity;
import com.velvinix.wifi.R;
import com.velvinix.wifi.WIFI14DeviceNewMainActivity;
import com.velvinix.wifi.WIFI18DeviceNewMainActivity;
import com.velvinix.wifi.WIFIAlarmDeviceNewMainActivity;
import com.velvinix.wifi.WIFICurtianDeviceNewMainActivity;
import com.velvinix.wifi.WIFIDeviceMainActivity;
import com.velvinix.wifi.WIFIDeviceNewMainActivity;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.List;

public class DevWiFiListFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ListView listView;
	private LinearLayout emptyLayout;
	/**
	 * Static and shared: onCreateView replaces it, and every receiver checks it for null before
	 * use because broadcasts can arrive before it exists.
	 */
	public static GatewayListAdapter adapter;
	/**
	 * Set to true in onCreateView and false in onPause, so the first onResume after the view is
	 * created reloads with an online probe, and later resumes reload without one.
	 */
	public static boolean autoRefresh = true;

	private SmartRefreshLayout refreshLayout;

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Guards only loadWiFiDevices against overlapping HTTP requests; both of its callbacks clear
	 * it, while loadLocalDevices ignores it.
	 */
	private boolean loading = false;

	/**
	 * isCheckGWSwitchStatus marks a request in flight per gateway, so a second call returns early
	 * until a callback clears it. The sequence number is taken before that check, so a skipped
	 * call still uses one.
	 */
	private void checkGatewaySwitchStatus(final Gateway target) {
		short sequence = FrameCodec.nextSequence();
		byte[] bytes = Gateway.gatewaySwithStatus(sequence, target);
		if (target.isCheckGWSwitchStatus)
			return;
		target.isCheckGWSwitchStatus = true;
		// In learned mode the frame goes straight to the gateway's IP on LAN_TCP_PORT; otherwise
		// NetSender routes it by sequence and target. Both paths handle the reply the same way and
		// pass the argument 3.
		if (MyApplication.instance.userInfo.isLearned()) {
			SocketRequester.getInstance().send(target.getIp(), Gateway.LAN_TCP_PORT, bytes, new SocketRequester.ResultCallback<MessageParser.Packet>() {
				@Override
				public void onError(Integer code) {
					target.isCheckGWSwitchStatus = false;
				}

				@Override
				public void onSuccess(MessageParser.Packet response) {
					target.isCheckGWSwitchStatus = false;
					// Type 18 needs at least 3 payload bytes: byte 0 is the status and the payload
					// also yields the status parameter. A shorter reply returns with no update and
					// no broadcast. Other types read only byte 0.
					if (target.getType() == 18) {
						byte[] payload = response.payload;
						if (payload.length < 3)
							return;
						target.setStatus(BitUtil.unsignedByteToInt(payload[0]));
						target.setStatusParam(target.getStatusParamByData(payload));
					} else {
						int status = BitUtil.unsignedByteToInt(response.payload[0]);
						target.setStatus(status);
					}
					// Event 1 reports a status change; gatewayChangeReceiver only redraws the list
					// for it, so no further request follows.
					MyApplication.instance.sendGatewayChange(1, target.getStatus(), target.getMac());
				}
			}, 3);
		} else {
			NetSender.sendToGateway(bytes, sequence, new ResultCallback() {
				@Override
				public void onFailure(Integer code) {
					target.isCheckGWSwitchStatus = false;
				}

				@Override
				public void onResult(Object result, MessageParser.Packet response) {
					target.isCheckGWSwitchStatus = false;
					if (target.getType() == 18) {
						byte[] payload = response.payload;
						if (payload.length < 3)
							return;
						target.setStatus(BitUtil.unsignedByteToInt(payload[0]));
						target.setStatusParam(target.getStatusParamByData(payload));
					} else {
						int status = BitUtil.unsignedByteToInt(response.payload[0]);
						target.setStatus(status);
					}
					MyApplication.instance.sendGatewayChange(1, target.getStatus(), target.getMac());
				}
			}, 3, target);
		}

	}

	/**
	 * Signs in with the gateway id as username and a token built from the gateway name, then asks
	 * for the "list" field parsed as List<WiFiDev>. On success the list replaces the cache's Wi-Fi
	 * devices and the adapter is pointed at the cache's gateway list; with refresh set, online
	 * probing follows.
	 */
	private void loadWiFiDevices(final boolean refresh) {
		if (loading)
			return;
		loading = true;
		UserInfo userInfo = MyApplication.instance.userInfo;
		WiFiDev dev = new WiFiDev();
		dev.setUsername(userInfo.getGatewayId());
		dev.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
		HttpRequestHelper.requestField("/api/device/wifi/list", dev,
				new TypeToken<List<WiFiDev>>() {
				}, "list", new HttpRequestHelper.ResultCallback() {

			@Override
			public void onSuccess(Object data, HttpModel raw) {
				refreshLayout.finishRefresh(true);
				loading = false;
				List<WiFiDev> list = (List<WiFiDev>) data;
				// A null or empty list shows the empty view but is still passed to the cache, so a
				// stale list is replaced.
				if (list == null || list.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
				GatewayCache.getInstance().setGatewayWiFiDevList(list);
				adapter.setGateways(GatewayCache.getInstance().getGatewayList());
				adapter.notifyDataSetChanged();
				// 网关列表加载完成后，去检查网关在线状态
				if (refresh)
					checkOnlineStatus();
			}

			@Override
			public void onError(int code) {
				// On error the refresh ends as failed and the cache and adapter are left
				// untouched, so the previous list stays on screen beside the toast.
				refreshLayout.finishRefresh(false);
				loading = false;
				AppUtils.showToast(getActivity(), AccountErrorMessages.getAccountErrorMessage(code));
			}
		});
	}

	/**
	 * Reads every stored WiFiDev row on the calling thread and updates the cache and adapter just
	 * as the HTTP path does. It has no loading guard, so repeated calls each run in full.
	 */
	private void loadLocalDevices(final boolean refresh) {
		List<WiFiDev> list = DBHelper.daoSession.getWiFiDevDao().loadAll();
		if (list == null || list.size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
		GatewayCache.getInstance().setGatewayWiFiDevList(list);
		adapter.setGateways(GatewayCache.getInstance().getGatewayList());
		adapter.notifyDataSetChanged();
		refreshLayout.finishRefresh(true);
		if (refresh)
			checkOnlineStatus();
	}

	/**
	 * Clears the cached gateways first, so the list is empty until the next load. Unregistering
	 * before registering keeps each receiver registered once if the view is created again on the
	 * same fragment.
	 */
	private void registerReceivers() {
		GatewayCache.getInstance().getGatewayList().clear();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceStatusReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(udpStatusReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onlineReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gatewayChangeReceiver);
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(deviceStatusReceiver, new IntentFilter("com.velvinix.dev.status"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(udpStatusReceiver, new IntentFilter("com.velvinix.dev.status.udp"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(onlineReceiver, new IntentFilter("com.velvinix.gw.online"));
		LocalBroadcastManager.getInstance(getContext()).registerReceiver(gatewayChangeReceiver, new IntentFilter("com.velvinix.gw.change"));
	}

	/**
	 * Every gateway gets udpOnline reset to 0, even in learned mode, where the loop then skips all
	 * TCP probing. A probe is sent only while the TCP connection is CONNECT; otherwise tcpOnline
	 * keeps its old value.
	 */
	private void checkOnlineStatus() {
		for (final Gateway gw : GatewayCache.getInstance().getGatewayList()) {
			gw.setUdpOnline(0);
			if (MyApplication.instance.userInfo.isLearned())
				continue;
			short sequence = FrameCodec.nextSequence();
			byte[] bytes = Gateway.searchGWOnLineTcp(sequence, gw);
			if (gw.isTcpCheckGWStatus)
				continue;
			if (TcpConnection.getInstance().state == TcpConnection.ConnectionState.CONNECT) {
				gw.isTcpCheckGWStatus = true;
				NetSender.sendAuto(bytes, sequence, new ResultCallback() {
					@Override
					public void onFailure(Integer code) {
						gw.isTcpCheckGWStatus = false;
						gw.setTcpOnline(0);
						MyApplication.instance.sendGatewayChange(0, 0, gw.getMac());
					}

					@Override
					public void onResult(Object result, MessageParser.Packet response) {
						gw.isTcpCheckGWStatus = false;
						// Only a zero result byte updates the gateway. Any other code leaves
						// tcpOnline as it was and sends no change broadcast.
						int code = BitUtil.unsignedByteToInt(response.resultBytes[0]);
						int status = 0;
						// Example: result byte 0 with payload[0] = 1 sets tcpOnline to 1, starts a
						// switch-status read and reports (0, 1, mac). If gatewayChangeReceiver
						// then calls checkGatewaySwitchStatus again before the first read
						// finishes, the in-flight flag makes that call return early.
						if (code == 0) {
							status = BitUtil.unsignedByteToInt(response.payload[0]);
							if (status == 1) {
								gw.setTcpOnline(1);
								// 网关在线以后，去获取网关二级属性
								checkGatewaySwitchStatus(gw);
							} else {
								gw.setTcpOnline(0);
							}
							MyApplication.instance.sendGatewayChange(0, gw.getTcpOnline(), gw.getMac());
						}
					}
				}, 3, null, NetSender.Transport.TCP, false);
			}
		}
	}

	/**
	 * Looks up the gateway in the adapter's list by MAC, taking the first match. Event code 1 sets
	 * the TCP state (cmd 1 means online, anything else offline); code 2 copies cmd and bytes in as
	 * status and parameter. Other codes change nothing.
	 */
	private BroadcastReceiver deviceStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (adapter == null)
				return;
			final PushEvent event = intent.getParcelableExtra("event");
			if (adapter.getGateways() == null || adapter.getGateways().size() == 0)
				return;
			Gateway target = null;
			for (Gateway gateway : adapter.getGateways()) {
				if (gateway.getMac().equals(event.getMac())) {
					target = gateway;
					break;
				}
			}
			if (target == null)
				return;
			final Gateway gw = target;
			if (event.getCode() == 1) { // TCP连接状态
				if (event.getCmd() == 1) {
					gw.setTcpOnline(1);
				} else {
					gw.setTcpOnline(0);
				}
				MyApplication.instance.sendGatewayChange(0, gw.getTcpOnline(), gw.getMac());
			}
			if (event.getCode() == 2) {// 设备状态
				gw.setStatus(event.getCmd());
				gw.setStatusParam(event.getBytes());
				MyApplication.instance.sendGatewayChange(1, gw.getStatus(), gw.getMac());
			}
		}
	};

	@SuppressWarnings("unused")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

		}
	};

	// wifi 设备状态，udp
	private BroadcastReceiver udpStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (adapter == null)
				return;
			final PushEvent event = intent.getParcelableExtra("event");
			if (adapter.getGateways() == null || adapter.getGateways().size() == 0)
				return;
			Gateway target = null;
			for (Gateway gateway : adapter.getGateways()) {
				if (gateway.getMac().equals(event.getMac())) {
					target = gateway;
					break;
				}
			}
			if (target == null)
				return;
			final Gateway gw = target;
			// Unlike deviceStatusReceiver, no event code is checked: every event whose MAC matches
			// is applied as a status update.
			gw.setStatus(event.getCmd());
			gw.setStatusParam(event.getBytes());
			MyApplication.instance.sendGatewayChange(1, gw.getStatus(), gw.getMac());
		}
	};

	/**
	 * Reloads with refresh set, so every gateway is probed again. In online mode the reload is
	 * dropped while an earlier request is still loading.
	 */
	private BroadcastReceiver onlineReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context ctx, Intent intent) {
			if (MyApplication.instance.userInfo.isLearned()) {
				loadLocalDevices(true);
			} else {
				loadWiFiDevices(true);
			}
		}
	};

	/**
	 * Every change redraws the list. Only event 0 with status 1 and a MAC found in the cache
	 * starts a switch-status read; missing extras default to -1 and a null MAC.
	 */
	private BroadcastReceiver gatewayChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctx, Intent intent) {
			int event = intent.getIntExtra("event", -1);
			int status = intent.getIntExtra("status", -1);
			String mac = intent.getStringExtra("mac");
			if (adapter != null)
				adapter.notifyDataSetChanged();
			if (event == 0) {
				if (status == 1) {
					Gateway gw = GatewayCache.getInstance().getGatewayForMac(mac);
					if (gw != null) {
						// 网关上线，获取网关二级属性
						checkGatewaySwitchStatus(gw);
					}
				}
			}
		}
	};

	/**
	 * Load-more is disabled. Pull-to-refresh calls the same loader as onResume with refresh set.
	 * If a request is already loading, the pull ends when that request's callback calls
	 * finishRefresh.
	 */
	private void initViews(View view) {
		listView = view.findViewById(R.id.list);
		refreshLayout = view.findViewById(R.id.refresh_layout);
		emptyLayout = view.findViewById(R.id.kongkong_layout);

		refreshLayout.setEnableLoadMore(false);

		refreshLayout.setOnRefreshListener(new com.scwang.smart.refresh.layout.listener.OnRefreshListener() {
			@Override
			public void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
				if (MyApplication.instance.userInfo.isLearned()) {
					loadLocalDevices(true);
				} else {
					loadWiFiDevices(true);
				}
			}

		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.dev_list_main_wifi, container, false);
		initViews(root);
		autoRefresh = true;
		adapter = new GatewayListAdapter(getActivity());
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		registerReceivers();
		return root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		GatewayCache.getInstance().getGatewayList().clear();
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(deviceStatusReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(udpStatusReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(onlineReceiver);
		LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gatewayChangeReceiver);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (adapter.isGroupHeader(position)) {
			int section = adapter.getGroupPosition(position);
			Gateway gateway = GatewayCache.getInstance().getGatewayList().get(section);
			if (GatewayUtil.isNotGWType(gateway.getType())) {
				AppUtils.showToast(getContext(), getString(R.string.TS_未知错误) +
						gateway.getType());
				return;
			}
			// The current gateway is set here for the screen opened below; onResume clears it again.
			GatewayCache.getInstance().setCurrentGateway(gateway);
			// The first match wins. For example, type 33 opens the WIFI14 screen and type 17 the
			// curtain screen. isRGB is tested only after type 18, so a type listed earlier never
			// reaches it.
			if (gateway.getType() == 14 || gateway.getType() == 33 || gateway.getType() == 34
					|| gateway.getType() == 35 || gateway.getType() == 36 || gateway.getType() == 44) {
				Intent intent = new Intent(getActivity(), WIFI14DeviceNewMainActivity.class);
				startActivity(intent);
			} else if (gateway.getType() == 4 || gateway.getType() == 5 || gateway.getType() == 9 || gateway.getType() == 15 || gateway.getType() == 45) {
				// 报警设备
				Intent intent = new Intent(getActivity(), WIFIAlarmDeviceNewMainActivity.class);
				startActivity(intent);
			} else if (gateway.getType() == 18) {
				Intent intent = new Intent(getActivity(), WIFI18DeviceNewMainActivity.class);
				startActivity(intent);
			} else if (GatewayUtil.isRGB(gateway.getType())) {
				Intent intent = new Intent(getActivity(), DevLedRGBControllerActivity.class);
				startActivity(intent);
			} else if (gateway.getType() == 7 || gateway.getType() == 17 || gateway.getType() == 47) {
				// 窗帘设备
				Intent intent = new Intent(getActivity(), WIFICurtianDeviceNewMainActivity.class);
				startActivity(intent);
			} else if (gateway.getType() == 1 || gateway.getType() == 2 || gateway.getType() == 3
					|| gateway.getType() == 6 || gateway.getType() == 8 || gateway.getType() == 11
					|| gateway.getType() == 12 || gateway.getType() == 13 || gateway.getType() == 16
					|| gateway.getType() == 41 || gateway.getType() == 42 || gateway.getType() == 43
					|| gateway.getType() == 46) {
				Intent intent = new Intent(getActivity(), WIFIDeviceNewMainActivity.class);
				startActivity(intent);
			} else {
				// The remaining gateway type (19) gets the gateway menu.
				Intent intent = new Intent(getActivity(), WIFIDeviceMainActivity.class);
				startActivity(intent);
			}
		} else {
			// 网关设备点击事件
			int section = adapter.getGroupPosition(position);
			// For a child row, the child position indexes the gateway's rfDevs. Only a type-10
			// device opens a screen, and it receives section and poi so that screen can find the
			// device. Other device types do nothing.
			int poi = adapter.getChildPosition(position);
			Gateway gateway = adapter.getGateways().get(section);
			if (gateway.getRfDevs() != null && gateway.getRfDevs().size() != 0) {
				RFDev dev = gateway.getRfDevs().get(poi);
				if (dev.getTypeInt() == 10) {
					// 调光灯
					Intent intent = new Intent(getActivity(), DevNewDimmerControlActivity.class);
					intent.putExtra("section", section);
					intent.putExtra("poi", poi);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		autoRefresh = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the gateway that onItemClick set for the screen just left. If restartIfNotReady
		// reports a restart, the method returns before loading anything.
		GatewayCache.getInstance().setCurrentGateway(null);
		if (AppUtils.restartIfNotReady(getContext()))
			return;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			if (MyApplication.instance.userInfo.isLearned()) {
				loadLocalDevices(autoRefresh);
			} else {
				loadWiFiDevices(autoRefresh);
			}
		}
	}
}
