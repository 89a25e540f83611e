/*
 * Lists the alarm log of the gateway selected in GatewayCache in pages. Pull-to-refresh empties
 * the list and reloads from the start, and load-more asks for the entries after those already
 * held. onCreate has RfDataCache load the device list before the first load starts, because each
 * entry tied to a device is matched against that cache for its name and type. The logs list is the
 * one store shared by the loaders, the delete handler and LogAdapter, and every change to it is
 * followed by notifyDataSetChanged. Deleting everything goes through a confirmation dialog.
 */
package com.velvinix.activity.alarm;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.ResultCallback;
import com.core.net.NetSender;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.AlarmLog;
import com.core.net.model.AlarmLogUtil;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 报警记录列表,下拉刷新，上拉加载更多
 */
public class AlarmLogActivity extends Activity implements View.OnClickListener {

    private FontTextView backText;

    private FontTextView delAllText;

    private ListView listView;

    private SmartRefreshLayout refreshLayout;

    private LogAdapter adapter;

    /**
     * Never reassigned, only cleared and appended to, so the adapter and the callbacks always work
     * on the same list.
     */
    private List<AlarmLog> logs = new ArrayList<>();

    /**
     * Asks the gateway to delete every alarm log. The local list is emptied only after the gateway
     * confirms, so a failed delete leaves the rows on screen.
     */
    private void deleteAllLogs() {
        final short seq = FrameCodec.nextSequence();
        byte[] bytes = AlarmLog.del(seq, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD hud = AppUtils.createWaitDialog(AlarmLogActivity.this);
        final Activity activity = AlarmLogActivity.this;
        NetSender.sendToGateway(bytes, seq, new ResultCallback() {

            @Override
            public void onResult(Object resultObject, MessageParser.Packet packet) {
                hud.dismiss();
                logs.clear();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Integer errorCode) {
                hud.dismiss();
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void confirmDelete() {
        AlertView alertView = new AlertView(getString(R.string.提示),
                getString(R.string.TS_确定要删除吗), getString(R.string.取消), null,
                new String[] {
                    getString(R.string.确定)
                }, this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Only a non-negative position, which the single confirm button supplies,
                        // starts the delete.
                        if (position >= 0) {
                            deleteAllLogs();
                        }
                    }
                });
        alertView.show();
    }

    /**
     * refresh is true for pull-to-refresh and the first load, and false for load-more. The list is
     * cleared before the request is built, so its size, used as the starting offset, is 0 for a
     * refresh. With 20 entries shown, load-more asks from offset 20.
     */
    private void loadLogs(final boolean refresh) {
        if (refresh) {
            logs.clear();
            adapter.notifyDataSetChanged();
        }
        final short seq = FrameCodec.nextSequence();
        byte[] bytes = AlarmLog.getAll(seq, GatewayCache.getInstance().getCurrentGateway(),
                logs.size());
        final KProgressHUD hud = AppUtils.createWaitDialog(AlarmLogActivity.this);
        final Activity activity = AlarmLogActivity.this;
        NetSender.sendToGateway(bytes, seq, new ResultCallback() {

            @Override
            public void onResult(Object resultObject, MessageParser.Packet packet) {
                // The indicator for refresh or load-more is closed before the empty check, so it
                // stops spinning even when the gateway returns no entries.
                hud.dismiss();
                if (refresh) {
                    refreshLayout.finishRefresh(true);
                } else {
                    refreshLayout.finishLoadMore(true);
                }
                List<AlarmLog> list = AlarmLog.getAlarmLogList(packet);
                if (list == null || list.size() == 0)
                    return;
                
                // Entries are appended after the ones already held, in the order the gateway
                // returned them.
                for(AlarmLog log : list){
                    // these events are not tied to a device and are always shown
                    if (log.getEvent() == AlarmLogUtil.XTCQ
                            || log.getEvent() == AlarmLogUtil.BF
                            || log.getEvent() == AlarmLogUtil.CF) {
                        logs.add(log);
                    }else{
                        // The rfId bytes become the device id looked up in RfDataCache, and
                        // entries whose device is not in the cache are left out. Name and type are
                        // copied onto the entry so getView can show them without another lookup.
                        RFDev dev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(log.getRfId()));
                        if(dev != null){
                            log.setDevType(dev.getTypeInt());
                            log.setDevName(dev.getName());
                            logs.add(log);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Integer errorCode) {
                hud.dismiss();
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
                // Passing false tells the layout the load failed, which closes the indicator the
                // gesture started. The list keeps what it held, which is nothing after a failed
                // refresh.
                if (refresh) {
                    refreshLayout.finishRefresh(false);
                } else {
                    refreshLayout.finishLoadMore(false);
                }
                adapter.notifyDataSetChanged();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    private void bindViews() {
        backText = findViewById(R.id.back);
        delAllText = findViewById(R.id.delAll);
        listView = findViewById(R.id.list);
        refreshLayout = findViewById(R.id.refresh_layout);

        delAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        backText.setOnClickListener(this);
        
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadLogs(true);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                loadLogs(false);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_log_list_new);
        bindViews();
        adapter = new LogAdapter(this);
        listView.setAdapter(adapter);
        // The first load waits for the device cache to report loaded. Until it does, no logs are
        // requested unless the user pulls to refresh.
        RfDataCache.getInstance().loadData(new RfDataCache.LoadCallback() {
            
            @Override
            public void onLoaded() {
                loadLogs(true);
            }
            
            @Override
            public void onFinished() {
            }
        },this,RfDataCache.DataType.DEV);
    }

    /**
     * Renders one row for each entry of logs and reuses row views through a holder stored as the
     * view's tag.
     */
    private class LogAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public LogAdapter(AlarmLogActivity activity) {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            if (logs == null)
                return 0;
            return logs.size();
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
            LogViewHolder holder;
            // A new row view gets its holder stored as the tag and a recycled one gets it back, so
            // each view looks up its child views only once.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alarm_log_list_item, null);
                holder = new LogViewHolder();
                holder.iconText = convertView.findViewById(R.id.pic_iconFont);
                holder.nameText = convertView.findViewById(R.id.name);
                holder.timeText = convertView.findViewById(R.id.time);
                holder.desText = convertView.findViewById(R.id.des);
                convertView.setTag(holder);
            } else {
                holder = (LogViewHolder) convertView.getTag();
            }
            AlarmLog log = logs.get(position);
            if (log != null) {
                // An rfId of 0 marks an entry that has no device, so the device name is hidden.
                // Otherwise the name is made visible again, because a recycled row may have had it
                // hidden.
                if (BitUtil.bytesToInt(log.getRfId()) == 0) {
                    holder.iconText.setVisibility(View.GONE);
                    holder.nameText.setVisibility(View.GONE);
                } else {
                    holder.nameText.setVisibility(View.VISIBLE);
                    holder.iconText.setText(RFDevUtil.devTypeToIconFont(log.getDevType()));
                    holder.nameText.setText(log.getDevName());
                }
                // The time is formatted from the entry's timestamp, and the description text comes
                // from its event code.
                holder.timeText.setText(TimeUtils.formatTimestamp(log.getTime()));
                holder.desText.setText(AlarmLogUtil.getLogtypeToSting(log.getEvent()));
            }
            holder.iconText.setVisibility(View.GONE);
            return convertView;
        }

        private class LogViewHolder {
            FontTextView iconText;

            TextView nameText;

            TextView timeText;

            TextView desText;
        }

    }
}
