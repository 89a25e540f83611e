/*
 * Main screen that shows the cloud connection state and switches between a WiFi device list tab
 * and a group list tab. onCreate builds the layout, a left sliding settings menu and a
 * FragmentTabSwitcher over two fragments, then registers connectListener with the shared
 * TcpConnection. Connection changes are turned into message codes for messageHandler, which
 * rewrites the title text on the thread that created it. Back presses go through exit(), which
 * needs a second press within 2 seconds before every activity is finished. The listener is removed
 * and the activity unregistered in onDestroy.
 */
package com.velvinix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.connection.TcpConnection;
import com.core.net.connection.TcpConnection.ConnectionState;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.velvinix.MyApplication;
import com.velvinix.custom.FontTextView;
import com.velvinix.devicelist.FragmentTabSwitcher;
import com.velvinix.activity.setting.SettingsMenu;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.AddWiFiSelectTypeActivity;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class DevListMainFragmentActivity extends FragmentActivity implements
		View.OnClickListener {
	private SlidingMenu slidingMenu;
	private SettingsMenu settingFragment;
	private FontTextView settingsButton, addButton;
	private TextView roomNameView;
	/**
	 * Order matters: index 0 must stay the DevWiFiListFragment, because canSwitchTo casts it, and
	 * index 1 is the group list; the tab views are added in the same order.
	 */
	public List<Fragment> fragments = new ArrayList<Fragment>();
	/**
	 * Static, so it is shared by every instance of this activity; onCreate resets it to 0, and the
	 * handler reads it to choose the title when the connection comes back.
	 */
	public static int tabIndex = 0;
	private LinearLayout tabBarLayout;
	private LinearLayout tab1Layout;
	private LinearLayout tab2Layout;
	private FontTextView font1View;
	private FontTextView font2View;
	private TextView text1View;
	private TextView text2View;
	FragmentTabSwitcher tabSwitcher;

	/**
	 * Message codes: 10 shows the disconnected text, 11 restores the title of the current tab, 12
	 * shows the connecting text, and any other code (exit() posts 0) clears exitPending.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 10) {
				roomNameView.setText(getString(R.string.TS_与云服务器断开连接));
			} else if (msg.what == 11) {
				if (tabIndex == 0)
					roomNameView.setText(getString(R.string.WGLB_WiFi设备));
				else
					roomNameView.setText(getString(R.string.GROUP_分组列表));

			} else if (msg.what == 12)
				roomNameView.setText(getString(R.string.TS_正在连接云服务器));
			else
				exitPending = false;
		}
	};

	/**
	 * Two-step exit: the first press sets the flag, shows a toast and posts message 0 after 2000
	 * ms to clear it. A second press inside that window finishes all activities; a press after it
	 * starts over.
	 */
	private void exit() {
		if (!exitPending) {
			exitPending = true;
			AppUtils.showToast(this, getString(R.string.TS_再按一次退出程序));
			messageHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			MyApplication.instance.finishAllActivities();
		}
	}

	/**
	 * Static, so the pending state is not tied to one activity instance; only message 0 through
	 * messageHandler clears it.
	 */
	private static boolean exitPending;
	/**
	 * Starts as CONNECT, so the first DISCONNECT this activity sees is treated as a dropped
	 * connection.
	 */
	private ConnectionState connectState = ConnectionState.CONNECT;

	private void registerConnectListener() {
		TcpConnection.getInstance().addListenerIfAbsent(connectListener);
		TcpConnection.getInstance().addListener(connectListener);
	}

	/**
	 * Reacts only to a CONNECT to DISCONNECT transition as a drop. Every other change just records
	 * the new state and posts 12 for DOCONNECT or 11 for CONNECT. A repeated DISCONNECT only
	 * records the state again.
	 */
	TcpConnection.StateListener connectListener = new TcpConnection.StateListener() {
		@Override
		public void onStateChanged(ConnectionState newState) {
			if (connectState == ConnectionState.CONNECT
					&& newState == ConnectionState.DISCONNECT) {
				connectState = newState;
				// connectState is already updated before this return, so a later CONNECT is still
				// handled, but for this user type no title change or gateway update happens.
				if (MyApplication.instance.userInfo.isLearned())
					return;
				messageHandler.sendEmptyMessage(10);
				List<Gateway> gatewayList = GatewayCache.getInstance()
						.getGatewayList();
				// Marks each cached gateway as not online over TCP before the application is told
				// about the gateway change.
				for (Gateway gateway : gatewayList)
					gateway.setTcpOnline(0);

				MyApplication.instance.sendGatewayChange(0, 0, "");

			} else {
				connectState = newState;
				if (connectState == ConnectionState.DOCONNECT)
					messageHandler.sendEmptyMessage(12);
				if (connectState == ConnectionState.CONNECT)
					messageHandler.sendEmptyMessage(11);
			}
		}
	};

	/**
	 * Must run after setContentView, since each lookup reads the layout that was just set; only
	 * the add and settings buttons get click handling here.
	 */
	private void initViews() {
		roomNameView = findViewById(R.id.roomName_textView);
		settingsButton = findViewById(R.id.settings);
		addButton = findViewById(R.id.add);
		tabBarLayout = findViewById(R.id.tabBarLayout);
		tab1Layout = findViewById(R.id.tab1);
		tab2Layout = findViewById(R.id.tab2);
		font1View = findViewById(R.id.font1);
		font2View = findViewById(R.id.font2);
		text1View = findViewById(R.id.text1);
		text2View = findViewById(R.id.text2);
		addButton.setOnClickListener(DevListMainFragmentActivity.this);
		settingsButton.setOnClickListener(DevListMainFragmentActivity.this);
	}

	/**
	 * Adding devices needs the phone on WiFi; otherwise only a toast is shown. After the add
	 * screen starts, tab 0 is selected so the device list is showing when the user comes back.
	 */
	private void startAddWiFi() {
		if (!AppUtils.isWifiConnected(this)) {
			AppUtils.showToast(this, getString(R.string.TS_请检查手机网络));
		} else {
			Intent intent = new Intent(this, AddWiFiSelectTypeActivity.class);
			startActivity(intent);
			tabSwitcher.selectTab(0);
		}
	}

	private void startAddGroup() {
		if (!AppUtils.isWifiConnected(this)) {
			AppUtils.showToast(this, getString(R.string.TS_请检查手机网络));
		} else {
			Intent intent = new Intent(this, WIFIGroupEditActivity.class);
			startActivity(intent);
			// Selects the group tab so the user returns to the group list after editing.
			tabSwitcher.selectTab(1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.settings:
			slidingMenu.toggle();
			break;
		case R.id.add:
			// For this user type the tab bar is hidden, so Add goes straight to adding a WiFi
			// device with no choice sheet.
			if (MyApplication.instance.userInfo.isLearned()) {
				this.startAddWiFi();
			} else {
				new AlertView(getString(R.string.GROUP_请选择添加内容), null,
						getString(R.string.取消), null, new String[] {
								getString(R.string.XZWIFI_新增WiFi设备),
								getString(R.string.GROUP_创建分组) }, this,
						AlertView.Style.ActionSheet, new OnItemClickListener() {

							@Override
							public void onItemClick(Object o, int position) {
								// A negative position is treated as no choice and ignored;
								// position 0 adds a device, any other position creates a group.
								if (position < 0)
									return;
								if (position == 0) {
									startAddWiFi();
								} else {
									startAddGroup();
								}
							}

						}).show();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If the app is not ready, setup stops here, so no views, menu, tabs or connection
		// listener are created for this instance.
		if (AppUtils.restartIfNotReady(this)) {
			return;
		}

		setContentView(R.layout.new_dev_list_main_fragment_activity);
		initViews();

		MyApplication.instance.addActivity(this);

		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(SlidingMenu.LEFT);
		slidingMenu.setTouchModeAbove(2);
		slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_behind_offsetres);
		slidingMenu.setMenu(R.layout.setting_new);
		slidingMenu.attachToActivity(this,
				SlidingMenu.SLIDING_CONTENT);

		settingFragment = new SettingsMenu();
		settingFragment.bind(this);

		// Fragments are created afresh on each onCreate, and the static tabIndex is reset to match
		// the first tab.
		fragments.add(new DevWiFiListFragment());
		fragments.add(new GroupListFragment());
		tabIndex = 0;

		// Only the tab bar is hidden; both fragments are still added to the switcher.
		if (MyApplication.instance.userInfo.isLearned())
			tabBarLayout.setVisibility(View.GONE);
		List<View> tabWidgeList = new ArrayList<View>();
		tabWidgeList.add(tab1Layout);
		tabWidgeList.add(tab2Layout);

		tabSwitcher = new FragmentTabSwitcher(this, fragments, R.id.tab_content /* 容器 */, tabWidgeList /* tab的集合 */
		);

		tabSwitcher
				.setOnRgsExtraCheckedChangedListener(new FragmentTabSwitcher.TabListener() {

					@Override
					public void onTabSelected(View v, int index) {
						// Keeps tabIndex in step with the visible tab, so a later message 11
						// restores the right title. For example, with index 1 the title becomes
						// the group list text, tab 2 turns blue and tab 1 turns grey.
						tabIndex = index;

						if (index == 0) {
							roomNameView.setText(getString(R.string.WGLB_WiFi设备));
							font1View.setTextColor(getResources().getColor(R.color.new蓝色文字));
							text1View.setTextColor(getResources().getColor(R.color.new蓝色文字));
						} else {

							font1View.setTextColor(getResources().getColor(R.color.new浅黑色文字));
							text1View.setTextColor(getResources().getColor(R.color.new浅黑色文字));
						}
						if (index == 1) {
							roomNameView.setText(getString(R.string.GROUP_分组列表));
							font2View.setTextColor(getResources().getColor(R.color.new蓝色文字));
							text2View.setTextColor(getResources().getColor(R.color.new蓝色文字));
						} else {
							font2View.setTextColor(getResources().getColor(R.color.new浅黑色文字));
							text2View.setTextColor(getResources().getColor(R.color.new浅黑色文字));
						}
					}

					@Override
					public void onRadioChecked(RadioGroup radioGroup,
											   int checkedId, int index) {
						super.onRadioChecked(radioGroup, checkedId, index);
					}

					@Override
					public boolean canSwitchTo(int index) {
						// With fewer than two fragments there is nothing to guard, so switching is
						// allowed. Otherwise any switch is refused while the device list fragment
						// reports that it is loading.
						if (fragments.size() < 2)
							return true;
						if (((DevWiFiListFragment) fragments.get(0)).isLoading())
							return false;
						else
							return true;
					}

				});

		// Registered last, after the views exist, because its callbacks post messages that write
		// to roomNameView.
		registerConnectListener();

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// The back key never reaches super here, so the default back handling is replaced by the
		// two-press exit.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exit();
			return false;
		} else {
			return super.onKeyDown(keyCode, keyEvent);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// The TcpConnection singleton outlives this activity; removing the listener stops it from
		// posting into a destroyed screen.
		TcpConnection.getInstance().removeListener(connectListener);
		MyApplication.instance.removeActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Checks readiness again each time the activity comes back to the foreground.
		if (AppUtils.restartIfNotReady(this))
			return;
	}

}
