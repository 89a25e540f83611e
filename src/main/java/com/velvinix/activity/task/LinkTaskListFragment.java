/*
 * Lists the current gateway's link tasks, each row showing a trigger device and an execute device
 * with their command strings and a checkbox bound to bit 7 of the task flag. Each time the view is
 * created, the fragment asks the gateway for the task list. A successful reply replaces the static
 * linkTaskList and builds a fresh adapter that reads that field on every call. Clicking a checkbox
 * first changes the task's bit 7 locally and then sends an edit frame; if the send fails, both the
 * checkbox and the bit are put back. onResume redraws the rows and, once a load has succeeded,
 * toggles the empty placeholder.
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

import androidx.fragment.app.Fragment;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser.Packet;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.core.net.model.RFLinkTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.device.RfDataCache;
import com.velvinix.custom.FontTextView;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class LinkTaskListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Public static, so it outlives any one fragment instance. A successful load replaces the
	 * whole list rather than changing it in place, and the adapter reads this field directly in
	 * getCount and getView.
	 */
	public static List<RFLinkTask> linkTaskList = new ArrayList<>();

	private FontTextView backButton, addButton;
	private ListView listView;
	private LinearLayout emptyLayout;
	private LinkTaskAdapter adapter;

	/**
	 * Stays true until the first successful reply, so onResume leaves the placeholder alone while
	 * the list may still be the initial empty one.
	 */
	boolean isFirst = true;

	/**
	 * Opening the add screen needs at least one device from getTypeZeroDevs and one from
	 * getTypeOneDevs; the first empty group found gets its own toast and stops the call.
	 */
	private void openAddTask() {
		if (RfDataCache.getInstance().getTypeZeroDevs().size() == 0) {
			AppUtils.showToast(getActivity(), getString(R.string.TS_无设备));
			return;
		}

		if (RfDataCache.getInstance().getTypeOneDevs().size() == 0) {
			AppUtils.showToast(getActivity(), getString(R.string.TS_没有发射器));
			return;
		}

		Intent intent = new Intent(getContext(), LinkTaskAddActivity.class);
		startActivity(intent);
	}

	/**
	 * A new adapter is built after each load; it keeps no copy of the list, so it simply reads
	 * whatever linkTaskList holds at draw time.
	 */
	private void setupAdapter() {
		adapter = new LinkTaskAdapter(getActivity());
		listView.setAdapter(adapter);
	}

	/**
	 * CompoundButton toggles itself before its click listener runs, so isChecked already gives the
	 * new state and bit 7 is set to match it before the frame is built.
	 */
	private void toggleTaskFlag(View v, final int index) {
		final CheckBox checkBox = (CheckBox)v;

		RFLinkTask task = linkTaskList.get(index);
		if (checkBox.isChecked()) {
			task.setFlag(BitUtil.setBit(task.getFlag(), 7, true));
		} else {
			task.setFlag(BitUtil.setBit(task.getFlag(), 7, false));
		}

		// The same sequence number is encoded into the frame and passed to sendToGateway alongside
		// it.
		final short seq = FrameCodec.nextSequence();
		byte[] bytes = RFLinkTask.eidtRFTimer(seq, GatewayCache.getInstance().getCurrentGateway(), task);
		final KProgressHUD dialog = AppUtils.createWaitDialog(getActivity());

		final Fragment fragment = this;
		NetSender.sendToGateway(bytes, seq, new ResultCallback() {
			@Override
			public void onResult(Object result, Packet packet) {
				// On success the locally changed flag is kept as it is, and no message is shown.
				dialog.dismiss();
			}

			@Override
			public void onFailure(Integer errorCode) {
				dialog.dismiss();
				AppUtils.showToast(fragment.getActivity(), DeviceErrorMessages.getErrorMessage(errorCode));
				// Puts the checkbox and the task's bit 7 back to their state before the click.
				checkBox.setChecked(!checkBox.isChecked());
				task.setFlag(BitUtil.setBit(task.getFlag(), 7, checkBox.isChecked()));
			}
		}, 10, GatewayCache.getInstance().getCurrentGateway());
	}

	/**
	 * If the request fails, only the dialog is dismissed: isFirst stays true and linkTaskList
	 * keeps its old contents.
	 */
	private void loadLinkTasks() {
		Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		short seq = FrameCodec.nextSequence();
		byte[] frame = RFLinkTask.getLinkTaskList(seq, gateway);
		final KProgressHUD dialog = AppUtils.createWaitDialog(getActivity());

		NetSender.sendToGateway(frame, seq, new ResultCallback() {

			@Override
			public void onResult(Object result, Packet packet) {
				dialog.dismiss();
				isFirst = false;
				// The field is reassigned before setupAdapter runs, so the new adapter's first
				// getCount sees the fresh list.
				linkTaskList = RFLinkTask.getLinkTasks(packet);
				setupAdapter();

				if(linkTaskList.size() == 0) {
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

	private void initViews(View view) {
		backButton = view.findViewById(R.id.back);
		addButton = view.findViewById(R.id.add);
		listView = view.findViewById(R.id.list);
		emptyLayout = view.findViewById(R.id.kongkong_layout);

		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			getActivity().finish();
			break;

		case R.id.add:
			// The cap is 50 tasks; the same 50 is passed as the format argument of the toast
			// string.
			if(linkTaskList != null && linkTaskList.size() >= 50){
				AppUtils.showToast(getActivity(),getResources().getString(R.string.TS_最多添加n个联动任务,50));
			}else {
				openAddTask();
			}

			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v =inflater.inflate(R.layout.link_task_list_new, container, false);
    	initViews(v);
		// The list is fetched on every view creation, so recreating the view always reloads from
		// the gateway.
		loadLinkTasks();
		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent(getContext(), LinkTaskAddActivity.class);
		// Adapter positions map one to one onto linkTaskList indexes, so the row position doubles
		// as the task index.
		intent.putExtra("index", position);
		startActivity(intent);
	}

	@Override
	public void onResume() {
		super.onResume();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		if(!isFirst) {
			if(linkTaskList.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		}
	}

	private class LinkTaskAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public LinkTaskAdapter(Activity activity) {
			this.inflater = LayoutInflater.from(activity);
		}

		@Override
		public int getCount() {
			if (linkTaskList == null) {
				return 0;
			}
			return linkTaskList.size();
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
			LinkTaskHolder holder = null;
			if (view == null) {
				view = inflater.inflate(R.layout.link_task_list_item_new, null);
				holder = new LinkTaskHolder();
				holder.checkBox = view.findViewById(R.id.onoff_checkBox);
				holder.transName = view.findViewById(R.id.trans_name);
				holder.transStatus = view.findViewById(R.id.trans_status);
				holder.devName = view.findViewById(R.id.dev_name);
				holder.devStatus = view.findViewById(R.id.dev_status);
				view.setTag(holder);
			} else {
				holder = (LinkTaskHolder) view.getTag();
			}

			RFLinkTask linkTask = linkTaskList.get(position);
			RFDev triggerDev = RfDataCache.getInstance().findRfDevById(
					BitUtil.bytesToInt(linkTask.getTriggerDevId()));

			if(triggerDev != null) {
				holder.transName.setText(triggerDev.getName());
				// The parameter is the first trigger-other byte read as unsigned, so a byte of
				// 0xC8 becomes 200 rather than -56.
				String triggerCmd = RFDevUtil.getCMDString(linkTask.getTriggerCmd(), BitUtil.unsignedByteToInt(linkTask.getTriggerOther()[0])
						,triggerDev.getTypeInt());
				holder.transStatus.setText(triggerCmd);
			} else {
				holder.transName.setText("***");
				holder.transStatus.setText("***");
			}

			RFDev executeDev = RfDataCache.getInstance().findRfDevById(
					BitUtil.bytesToInt(linkTask.getExecuteDevId()));
			if(executeDev != null) {
				holder.devName.setText(executeDev.getName());
				int cmd = linkTask.getExecuteCmd();
				int para = BitUtil.unsignedByteToInt(linkTask.getExecuteOther()[0]);
				String executeCmd = RFDevUtil.getCMDString(cmd,para,executeDev.getTypeInt());
				holder.devStatus.setText(executeCmd);
			} else {
				holder.devName.setText("***");
				holder.devStatus.setText("***");
			}



			// The checkbox is set from bit 7 on every bind, because a recycled row would otherwise
			// keep the previous task's state.
			boolean isEnable = BitUtil.isBitSet(linkTask.getFlag(), 7);
			if(isEnable){
				holder.checkBox.setChecked(true);

			}else{
				holder.checkBox.setChecked(false);
			}

			// The listener is replaced on every bind so that a recycled checkbox toggles the task
			// at its current position.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggleTaskFlag(v, position);
				}
			});

			return view;
		}

		private class LinkTaskHolder {
			CheckBox checkBox;
			TextView transName;
			TextView transStatus;
			TextView devName;
			TextView devStatus;
		}
	}

	}
