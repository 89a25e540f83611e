/*
 * Lists the current gateway's timers, each row showing when the timer fires, its repeat pattern,
 * the target device with its command, and a checkbox bound to bit 7 of the timer flag. onCreate
 * requests the timer list. A successful reply stores the parsed list both in this class's static
 * timerList and in TimeTaskListFragment.timerList, so both fields point to the same list. Clicking
 * a checkbox flips bit 7 locally, sends an edit frame, and shows a success toast, or on failure
 * reverts the checkbox and the bit. onResume redraws the rows and, after the first successful
 * load, toggles the empty placeholder.
 */
package com.velvinix.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser.Packet;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.core.net.model.RFTimer;
import com.core.net.model.RFTimerUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.device.RfDataCache;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class TimeTaskListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Public static and replaced, not changed in place, by each successful load; the adapter reads
	 * this field on every call instead of holding a copy.
	 */
	public static List<RFTimer> timerList = new ArrayList<>();

	private View backButton, addButton;
	private ListView listView;
	private LinearLayout emptyLayout;
	private TimeTaskAdapter adapter;
	/**
	 * True until the first successful reply; until then onResume does not touch the empty
	 * placeholder.
	 */
	boolean isFirst = true;

	/**
	 * Only devices from getTypeZeroDevs are required here; with none, a toast is shown and the add
	 * screen is not opened.
	 */
	private void openAddTask() {
		if (RfDataCache.getInstance().getTypeZeroDevs().size() == 0) {
			AppUtils.showToast(this, getString(R.string.TS_无设备));
			return;
		}

		Intent intent = new Intent(this, TimeTaskAddActivity.class);
		startActivity(intent);
	}

	private void setupAdapter() {
		adapter = new TimeTaskAdapter(this);
		listView.setAdapter(adapter);
	}

	/**
	 * A failed request only dismisses the dialog, which leaves isFirst true and the previous list
	 * in place.
	 */
	private void loadTimerList() {
		Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		short seq = FrameCodec.nextSequence();
		byte[] frame = RFTimer.getTimerList(seq, gateway);
		final KProgressHUD dialog = AppUtils.createWaitDialog(this);

		NetSender.sendToGateway(frame, seq, new ResultCallback() {

			@Override
			public void onResult(Object result, Packet packet) {
				dialog.dismiss();
				isFirst = false;
				// The adapter is attached before timerList is reassigned; because it reads the
				// static field on each call, later redraws use the new list.
				setupAdapter();
				// TimeTaskAddActivity reads and changes TimeTaskListFragment.timerList, so both
				// share it.
				timerList = TimeTaskListFragment.timerList = RFTimer.getRFTimerList(packet);
				if(timerList.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onFailure(Integer errorCode) {
				dialog.dismiss();
			}
		}, 10, GatewayCache.getInstance().getCurrentGateway());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_task_list_new);
		initViews();
		loadTimerList();
	}

	private void initViews() {
		backButton = findViewById(R.id.back);
		addButton = findViewById(R.id.add);
		listView = findViewById(R.id.list);
		emptyLayout = findViewById(R.id.kongkong_layout);

		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;

		case R.id.add:
			// The limit is 50 timers, and the same value fills the toast's format argument.
			if(timerList != null && timerList.size() >= 50){
				AppUtils.showToast(this,getResources().getString(R.string.TS_最多添加n个定时任务,50));
			}else {
				openAddTask();
			}
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(this, TimeTaskAddActivity.class);
		// The row position is passed as "index"; positions map directly onto timerList indexes.
		intent.putExtra("index", position);
		startActivity(intent);
	}

	/**
	 * The CheckBox has already toggled by the time its click listener runs, so isChecked gives the
	 * new state that bit 7 is set to.
	 */
	private void toggleTimerFlag(View v, final int index) {
		final CheckBox checkBox = (CheckBox)v;

		RFTimer rfTimer = timerList.get(index);
		if (checkBox.isChecked()) {
			rfTimer.setFlge(BitUtil.setBit(rfTimer.getFlge(), 7, true));
		} else {
			rfTimer.setFlge(BitUtil.setBit(rfTimer.getFlge(), 7, false));
		}

		final Activity activity = this;
		// The sequence number is both encoded into the frame and passed to sendToGateway.
		final short seq = FrameCodec.nextSequence();
		byte[] bytes = RFTimer.eidtRFTimer(seq, GatewayCache.getInstance().getCurrentGateway(), rfTimer);
		final KProgressHUD dialog = AppUtils.createWaitDialog(this);

		NetSender.sendToGateway(bytes, seq, new ResultCallback() {
			@Override
			public void onResult(Object result, Packet packet) {
				dialog.dismiss();
				AppUtils.showToast(activity, activity.getString(R.string.TS_操作成功));
			}

			@Override
			public void onFailure(Integer errorCode) {
				dialog.dismiss();
				AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
				// Puts the checkbox and the timer's bit 7 back to their state before the click.
				checkBox.setChecked(!checkBox.isChecked());
				rfTimer.setFlge(BitUtil.setBit(rfTimer.getFlge(), 7, checkBox.isChecked()));
			}
		}, 10, GatewayCache.getInstance().getCurrentGateway());
	}

	private class TimeTaskAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public TimeTaskAdapter(Activity activity) {
			this.inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			if (timerList == null) {
				return 0;
			}
			return timerList.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int id) {
			return 0;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			TimeTaskHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.time_task_list_item_new, null);
				holder = new TimeTaskHolder();
				holder.timeText = view.findViewById(R.id.time_type);
				holder.dateText = view.findViewById(R.id.date_text);
				holder.deviceName = view.findViewById(R.id.dsname);
				holder.commandText = view.findViewById(R.id.dscmd);
				holder.checkBox = view.findViewById(R.id.onoff_checkBox);
				view.setTag(holder);
			} else {
				holder = (TimeTaskHolder) view.getTag();
			}

			final RFTimer rfTimer = timerList.get(position);
			// A ONCE timer shows its full time through getTimer; every other type shows only the
			// local hour and minute through getTimerHMLocal.
			if(rfTimer.getType()== RFTimerUtil.ONCE){
				holder.dateText.setText(RFTimerUtil.getTimer(rfTimer.getTime()));
			}else{
				holder.dateText.setText(RFTimerUtil.getTimerHMLocal(rfTimer.getTime()));
			}
			// ONCE shows no repeat label and EVERYDAY shows its type name. Any other type is
			// treated as a weekly repeat whose day names come from the flag byte.
			if(rfTimer.getType()== RFTimerUtil.ONCE){
				holder.timeText.setText("");
			} else if(rfTimer.getType()== RFTimerUtil.EVERYDAY){
				holder.timeText.setText(RFTimerUtil.getTimeType(rfTimer.getType()));
			}else {
				// Weekly text needs an 8-byte time array; bytes 6 and 7 are read unsigned as hour
				// and minute, so 0x08 and 0x1E give 8:30. These are passed with the flag to
				// toTimeSetting, whose repeat is joined against the day_of_week names.
				if(rfTimer.getTime() == null || rfTimer.getTime().length != 8){
					holder.timeText.setText("");
				} else {
					String weeks []=getResources().getStringArray(R.array.day_of_week);
					int hour = BitUtil.unsignedByteToInt(rfTimer.getTime()[6]);
					int min = BitUtil.unsignedByteToInt(rfTimer.getTime()[7]);
					String weekStr = TimeUtils.joinWeekNames(TimeUtils.toTimeSetting(rfTimer.getFlge(), hour, min).repeat, weeks);
					holder.timeText.setText(weekStr);
				}
			}

			// If the timer's device is no longer cached, the name and command are left blank.
			RFDev rfDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(rfTimer.getDevId()));
			if(rfDev != null) {
				holder.deviceName.setText(rfDev.getName());
				int cmd = rfTimer.getCmd();
				// The command parameter is the first byte of the timer's other array read as
				// unsigned.
				int para = BitUtil.unsignedByteToInt(rfTimer.getOther()[0]);
				String cmdStr=RFDevUtil.getCMDString(cmd, para, rfDev.getTypeInt());
				holder.commandText.setText(cmdStr);
			} else {
				holder.deviceName.setText("");
				holder.commandText.setText("");
			}

			// The checkbox is reset from bit 7 on every bind so that recycled rows do not keep
			// stale state.
			boolean isEnable= BitUtil.isBitSet(rfTimer.getFlge(), 7);
			if(isEnable){
				holder.checkBox.setChecked(true);

			}else{
				holder.checkBox.setChecked(false);
			}

			// The listener is rebound with the current position each time, so a recycled checkbox
			// always edits the timer it now shows.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleTimerFlag(v, position);
				}
			});

			return view;
		}

		private class TimeTaskHolder {
			TextView timeText;
			TextView dateText;
			TextView deviceName;
			TextView commandText;
			CheckBox checkBox;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
		if(!isFirst){
			if(timerList.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		}
	}

}
