/*
 * Shows a fixed menu for the current gateway from GatewayCache and opens a screen for each
 * tappable row. onCreate closes the screen at once when no gateway is selected. Otherwise it sets
 * the layout, wires the header views, titles the page with the gateway's device name, installs
 * DeviceMenuAdapter and asks RfDataCache to load DEV data. The adapter's row count, getView and
 * onItemClick each branch on the same test, whether the gateway type equals 3: that gives 9 rows
 * in that case and 5 otherwise. Labels and click targets are chosen in separate switches, so the
 * row positions in getView and onItemClick must stay aligned.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.net.model.GatewayCache;
import com.velvinix.a433.DevList433Activity;
import com.velvinix.activity.SceneGridActivity;
import com.velvinix.activity.alarm.AlarmInfiWifiActivity;
import com.velvinix.activity.task.TimeTaskListActivity;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;

public class WIFIDeviceMainActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ListView listView;

	private DeviceMenuAdapter adapter;

	private ImageView backButton;

	private TextView titleText;

	private TextView lockText;

	/**
	 * Must run after setContentView in onCreate, since every lookup here reads the inflated
	 * layout. The lock label is hidden here and nothing in this class shows it again, so its
	 * alarm-info click handler does not fire from this screen as laid out.
	 */
	private void initViews() {
		backButton = findViewById(R.id.select_item_back);
		listView = this.findViewById(R.id.list);
		titleText = findViewById(R.id.title_textView);
		lockText = findViewById(R.id.lock);
		lockText.setVisibility(View.GONE);
		lockText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openAlarmInfo();
			}
		});

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void openAlarmInfo() {
		Intent intent = new Intent(this, AlarmInfiWifiActivity.class);
		startActivity(intent);
	}

	/**
	 * Each open helper starts its target activity with a plain explicit intent that carries no
	 * extras and requests no result.
	 */
	private void openAntiThiefAdd() {
		Intent intent = new Intent(this, AntiThiefAddActivity.class);
		startActivity(intent);
	}

	private void openCountdownTaskAdd() {
		Intent intent = new Intent(this, CountdownTimeTaskAddActivity.class);
		startActivity(intent);
	}

	private void openDeviceList() {
		Intent intent = new Intent(this, DevList433Activity.class);
		startActivity(intent);
	}

	private void openTimeTaskList() {
		Intent intent = new Intent(this, TimeTaskListActivity.class);
		startActivity(intent);
	}

	private void openSceneList() {
		Intent intent = new Intent(this, SceneGridActivity.class);
		startActivity(intent);
	}

	private void openTimerTaskList() { // 定时任务列表
		Intent intent = new Intent(this, TimerTaskListActivity.class);
		startActivity(intent);
	}

	private void openWifiSetting() {
		Intent intent = new Intent(this, WiFiSettingActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every later step reads the current gateway (the title, the adapter count, the click
		// routing), so without one the screen closes before any layout is set.
		if (GatewayCache.getInstance().getCurrentGateway() == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_list_main_wifi);
		initViews();
		// getDev() is dereferenced directly, so a cached gateway is expected to carry a device
		// record by the time this screen opens.
		titleText.setText(GatewayCache.getInstance().getCurrentGateway()
				.getDev().getDeviceName());
		adapter = new DeviceMenuAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		// Requests DEV data from RfDataCache; both callbacks are empty, so the menu neither waits
		// for nor reacts to this load.
		RfDataCache.getInstance().loadData(new RfDataCache.LoadCallback() {
			@Override
			public void onLoaded() {

			}

			@Override
			public void onFinished() {

			}
		}, this, RfDataCache.DataType.DEV);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds rows with no backing data list: getItem and getItemId return fixed placeholders, and
	 * each row's text, icon, indent and arrow come only from its position and the gateway type.
	 */
	private class DeviceMenuAdapter extends BaseAdapter {

		private class ViewHolder {
			public RelativeLayout layout;
			public FontTextView iconText;
			public TextView titleText;
			public LinearLayout alarmLayout;
			public ImageView arrowImage;
		}

		@Override
		public int getCount() {
			// Example: a type-3 gateway gets 9 rows (positions 0 to 8), and any other type gets 5
			// rows (positions 0 to 4).
			if (GatewayCache.getInstance().getCurrentGateway().getType() != 3) {
				return 5;
			} else {
				return 9;
			}
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			ViewHolder holder = null;
			// View-holder pattern: a new row is inflated and its child views are cached in the tag
			// once, and a recycled row reuses the cached holder instead of repeating the lookups.
			if (convertView == null) {
				view = getLayoutInflater().inflate(
						R.layout.activity_list_main_item, null);
				holder = new ViewHolder();
				holder.layout = view
						.findViewById(R.id.relative_layout);
				holder.iconText = view
						.findViewById(R.id.pic_TextView);
				holder.titleText = view.findViewById(R.id.title);
				holder.alarmLayout = view
						.findViewById(R.id.alarm_linear);
				holder.arrowImage = view
						.findViewById(R.id.arrow_imageView);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}
			// Both values come from AppUtils.pxToDp. paddingTop is the uniform padding used on
			// every side, and paddingLeft, built from 160, is the wider left inset that indents
			// rows beneath an unindented label row.
			int paddingTop = AppUtils.pxToDp(WIFIDeviceMainActivity.this, 30.0F);
			int paddingLeft = AppUtils.pxToDp(WIFIDeviceMainActivity.this, 160.0F);
			// Padding and visibility are reset on every call before the switch because rows are
			// recycled. A view last used for an indented row, or for a label row with its icon and
			// arrow hidden, would otherwise keep those settings at its new position.
			holder.layout.setPadding(paddingTop, paddingTop, paddingTop,
					paddingTop);
			holder.alarmLayout.setVisibility(View.GONE);
			holder.iconText.setVisibility(View.VISIBLE);
			holder.arrowImage.setVisibility(View.VISIBLE);
			// Non-type-3 layout: row 0 is an unindented label row, rows 1 to 3 are indented, and
			// row 4 is unindented with the WGXQ_设置 text and an icon.
			if (GatewayCache.getInstance().getCurrentGateway().getType() != 3) {
				switch (position) {
					case 4:
						holder.titleText
								.setText(getString(R.string.WGXQ_设置));
						holder.iconText
								.setText(getString(R.string.配置管理icn));
						break;
					case 3:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_防盗任务));
						holder.iconText.setText(getString(R.string.密码icn));
						break;
					case 2:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_定时任务));
						holder.iconText
								.setText(getString(R.string.定时任务icn));
						break;
					case 1:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_倒计时任务));
						holder.iconText.setText(getString(R.string.messageicn));
						break;
					// Label row: the icon and arrow are hidden, and onItemClick has no case for
					// position 0, so tapping it does nothing.
					case 0:
						holder.titleText.setText(getString(R.string.WGXQ_任务));
						holder.iconText
								.setVisibility(View.GONE);
						holder.arrowImage.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			} else {
				// Type-3 layout: rows 0 to 3 match the other layout, row 4 is a second label row,
				// rows 5 to 7 are indented beneath it, and row 8 takes the WGXQ_设置 row.
				switch (position) {
					case 8:
						holder.titleText
								.setText(getString(R.string.WGXQ_设置));
						holder.iconText
								.setText(getString(R.string.配置管理icn));
						break;
					case 7:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_定时任务));
						holder.iconText
								.setText(getString(R.string.定时任务icn));
						break;
					case 6:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_情景));
						holder.iconText
								.setText(getString(R.string.情景模式icn));
						break;
					case 5:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_设备));
						holder.iconText
								.setText(getString(R.string.设备管理icn));
						break;
					// Second label row, styled like row 0; onItemClick has no case for position 4
					// in this layout, so it does not react to taps.
					case 4:
						holder.titleText
								.setText(getString(R.string.WGXQ_RF设备));
						holder.iconText
								.setVisibility(View.GONE);
						holder.arrowImage.setVisibility(View.GONE);
						break;
					case 3:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_防盗任务));
						holder.iconText.setText(getString(R.string.密码icn));
						break;
					case 2:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_定时任务));
						holder.iconText
								.setText(getString(R.string.定时任务icn));
						break;
					case 1:
						holder.layout.setPadding(paddingLeft, paddingTop,
								paddingTop, paddingTop);
						holder.titleText
								.setText(getString(R.string.WGXQ_倒计时任务));
						holder.iconText.setText(getString(R.string.messageicn));
						break;

					case 0:
						holder.titleText.setText(getString(R.string.WGXQ_任务));
						holder.iconText
								.setVisibility(View.GONE);
						holder.arrowImage.setVisibility(View.GONE);
						break;
					default:
						break;
				}
			}
			return view;
		}

	}

	/**
	 * Routes a tap by position using the same type test as the adapter, and positions with no case
	 * (0, plus 4 for type 3) fall through with no action. In the type-3 branch, position 7 opens
	 * TimeTaskListActivity while position 2 opens TimerTaskListActivity, which are different
	 * classes.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
		if (GatewayCache.getInstance().getCurrentGateway().getType() != 3) {
			switch (position) {
				case 4:
					openWifiSetting();
					break;
				case 3:
					openAntiThiefAdd();
					break;
				case 2:
					openTimerTaskList();
					break;
				case 1:
					openCountdownTaskAdd();
					break;
			}
		} else {
			switch (position) {
				case 8:
					openWifiSetting();
					break;
				case 7:
					openTimeTaskList();
					break;
				case 6:
					openSceneList();
					break;
				case 5:
					openDeviceList();
					break;
				case 3:
					openAntiThiefAdd();
					break;
				case 2:
					openTimerTaskList();
					break;
				case 1:
					openCountdownTaskAdd();
					break;
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}


}
