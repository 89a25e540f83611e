/*
 * Shows the current gateway's timer tasks as a list and lets the user add, open or switch them on
 * and off. When the view is created, loadTimers asks the gateway for its timers and the reply
 * replaces the static timerList. The reply also creates the adapter, which reads that field
 * directly for every row. Switching a row's checkbox flips bit 7 of that timer's flag in place and
 * sends an edit, undoing the flip if the send fails. onResume refreshes the rows and the
 * empty-state view, using loaded so the empty layout is not decided before the first reply.
 */
package com.velvinix.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.core.net.model.RFTimer;
import com.core.net.model.RFTimerUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class TimeTaskListFragment extends Fragment implements OnClickListener, OnItemClickListener {

    private FontTextView backButton;
    private FontTextView addButton;
    private ListView listView;
    private TimerAdapter adapter;
    private LinearLayout emptyLayout;
    /**
     * Replaced as a whole by each list reply rather than filled in. Because it is static, it
     * outlives this fragment instance, and the row position passed as the "index" extra is an
     * index into it.
     */
    public static List<RFTimer> timerList = new ArrayList<RFTimer>();

    /**
     * Becomes true only after a successful list reply. A failed request leaves it false, so
     * onResume leaves the empty layout as inflated.
     */
    boolean loaded = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_task_list_new, container, false);
        bindViews(view);
        // Runs after bindViews because the reply callback uses listView and emptyLayout. It runs
        // on every view creation, so returning to a recreated view fetches again.
        loadTimers();
        return view;
    }

    private void addTask() {
        // Only the type-zero devices from the cache count here. With none, a toast is shown and
        // the add screen is not opened.
        List<RFDev> remoteDevices = RfDataCache.getInstance().getTypeZeroDevs();
        if (remoteDevices.size() == 0) {
            AppUtils.showToast(getActivity(), getString(R.string.TS_无设备));
        } else {
            Intent intent = new Intent(getContext(), TimeTaskAddActivity.class);
            startActivity(intent);
        }
    }

    private void setupAdapter() {
        adapter = new TimerAdapter(getActivity());
        listView.setAdapter(adapter);
    }

    private void loadTimers() {
        // The same sequence number goes into the request bytes and to the sender, which lets the
        // reply be matched to this request.
        short sn = FrameCodec.nextSequence();
        byte[] data = RFTimer.getTimerList(sn, GatewayCache.getInstance().getCurrentGateway());
        KProgressHUD dialog = AppUtils.createWaitDialog(getActivity());
        NetSender.sendToGateway(data, sn, new ResultCallback() {
            @Override
            public void onResult(Object userData, MessageParser.Packet packet) {
                dialog.dismiss();
                loaded = true;
                // The adapter exists only after a reply. It reads the timerList field on each call
                // instead of holding a copy, so assigning timerList right after setAdapter still
                // reaches the rows.
                setupAdapter();
                timerList = RFTimer.getRFTimerList(packet);
                if (timerList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                // On failure no adapter is set, so the list stays blank and loaded stays false.
                AppUtils.showToast(getActivity(), DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void bindViews(View v) {
        backButton = v.findViewById(R.id.back);
        addButton = v.findViewById(R.id.add);
        listView = v.findViewById(R.id.list);
        emptyLayout = v.findViewById(R.id.kongkong_layout);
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
                // Caps the list at 50 timers: with 49 the add screen can open, but with 50 or more
                // a toast naming 50 is shown instead.
                if (timerList != null && timerList.size() >= 50) {
                    AppUtils.showToast(getActivity(), getString(R.string.TS_最多添加n个定时任务, 50));
                    return;
                }
                addTask();
                break;
            default:
                break;
        }
    }

    private class TimerAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public TimerAdapter(Activity context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // Returns zero rows for a null list instead of throwing.
            if (timerList == null) {
                return 0;
            }
            return timerList.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Recycles row views; the ViewHolder stored in the tag saves repeated findViewById
            // calls on reused rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.time_task_list_item_new, null);
                viewHolder = new ViewHolder();
                viewHolder.typeText = convertView.findViewById(R.id.time_type);
                viewHolder.dateText = convertView.findViewById(R.id.date_text);
                viewHolder.deviceNameText = convertView.findViewById(R.id.dsname);
                viewHolder.commandText = convertView.findViewById(R.id.dscmd);
                viewHolder.checkBox = convertView.findViewById(R.id.onoff_checkBox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            RFTimer rfTimer = timerList.get(position);
            // Resets visibility on every bind, because a recycled row may have had typeText hidden
            // by an earlier one-time timer.
            viewHolder.typeText.setVisibility(View.VISIBLE);

            // One-time timers show the full stored time, while repeating ones show only a local
            // hour-and-minute form.
            if (rfTimer.getType() == RFTimerUtil.ONCE) {
                viewHolder.dateText.setText(RFTimerUtil.getTimer(rfTimer.getTime()));
            } else {
                viewHolder.dateText.setText(RFTimerUtil.getTimerHMLocal(rfTimer.getTime()));
            }

            if (rfTimer.getType() == RFTimerUtil.ONCE) {
                viewHolder.typeText.setText("");
                viewHolder.typeText.setVisibility(View.GONE);
            } else if (rfTimer.getType() == RFTimerUtil.EVERYDAY) {
                viewHolder.typeText.setText(getString(R.string.RFDSRW_每天));
            } else if (rfTimer.getTime() != null && rfTimer.getTime().length == 8) {
                String[] day_of_week = getResources().getStringArray(R.array.day_of_week);
                int h = BitUtil.unsignedByteToInt(rfTimer.getTime()[6]);
                int m = BitUtil.unsignedByteToInt(rfTimer.getTime()[7]);
                String weekStr = TimeUtils.joinWeekNames(TimeUtils.toTimeSetting(rfTimer.getFlge(), h, m).repeat, day_of_week);
                viewHolder.typeText.setText(weekStr);
            } else {
                viewHolder.typeText.setText("");
                viewHolder.typeText.setVisibility(View.GONE);
            }
            // The device id bytes are turned into an int for the cache lookup. When no device
            // matches, both the name and the command show "***".
            RFDev rfDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(rfTimer.getDevId()));
            if (rfDev != null) {
                viewHolder.deviceNameText.setText(rfDev.getName());
            } else {
                viewHolder.deviceNameText.setText("***");
            }
            if (rfDev != null) {
                viewHolder.commandText.setText(RFDevUtil.getCMDString(rfTimer.getCmd(),
                        BitUtil.unsignedByteToInt(rfTimer.getOther()[0]), rfDev.getTypeInt()));
            } else {
                viewHolder.commandText.setText("***");
            }
            // Bit 7 of the flag is the timer's enabled state shown on the checkbox.
            if (BitUtil.isBitSet(rfTimer.getFlge(), 7)) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }
            // The listener is set on each bind so a recycled checkbox acts on its current
            // position. It uses click rather than checked-change, so the setChecked calls above do
            // not send anything.
            viewHolder.checkBox.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleTimer(view, position);
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView typeText;
            TextView dateText;
            TextView deviceNameText;
            TextView commandText;
            CheckBox checkBox;
        }
    }

    /**
     * By the time the click arrives, the checkbox already shows its new state. Bit 7 is set to
     * match on the shared list entry before sending, so the edit request carries the new flag.
     */
    private void toggleTimer(View view, final int position) {
        final CheckBox checkBox = (CheckBox) view;
        RFTimer rfTimer = timerList.get(position);
        if (checkBox.isChecked()) {
            rfTimer.setFlge(BitUtil.setBit(rfTimer.getFlge(), 7, true));
        } else {
            rfTimer.setFlge(BitUtil.setBit(rfTimer.getFlge(), 7, false));
        }
        short sn = FrameCodec.nextSequence();

        byte[] data = RFTimer.eidtRFTimer(sn, GatewayCache.getInstance().getCurrentGateway(), rfTimer);
        final KProgressHUD dialog = AppUtils.createWaitDialog(getActivity());
        NetSender.sendToGateway(data, sn, new ResultCallback() {
            @Override
            public void onResult(Object userData, MessageParser.Packet packet) {
                // Success only closes the wait dialog; the list is not fetched again, and the
                // changed entry in timerList stands as the local state.
                dialog.dismiss();
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(getActivity(), DeviceErrorMessages.getErrorMessage(errorCode));
                // Puts the box and the timer's bit 7 back to how they were before the click.
                checkBox.setChecked(!checkBox.isChecked());
                rfTimer.setFlge(BitUtil.setBit(rfTimer.getFlge(), 7, checkBox.isChecked()));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getContext(), TimeTaskAddActivity.class);
        // Opens the same add screen as the add button, with the row position as "index" to select
        // the entry in timerList.
        intent.putExtra("index", position);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first list reply. Refreshing here picks up changes made to
        // timerList while another screen was in front.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (loaded) {
            if (timerList.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }
}
