/*
 * Lists the run log of the gateway selected in GatewayCache in pages. Pull-to-refresh empties the
 * list and reloads from the start, load-more asks for the entries after those already held, and a
 * confirmed delete clears the gateway's run log. Every returned entry is kept and none is matched
 * to a device, so the first load starts directly from onCreate. runLogs is the one store shared by
 * the loaders, the delete handler and RunLogAdapter. The adapter turns each entry's command into
 * text for the current gateway's type.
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
import com.core.net.model.AlarmRunLog;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行记录列表,下拉刷新，上拉加载更多
 */
public class AlarmRunLogActivity extends Activity {

    private FontTextView backText;

    private FontTextView delAllText;

    private ListView listView;
    
    private SmartRefreshLayout refreshLayout;
    
    private RunLogAdapter adapter;
    
    /**
     * Only cleared and appended to, never replaced, so the adapter keeps reading the same list
     * that the callbacks change.
     */
    private List<AlarmRunLog> runLogs = new ArrayList<>();
    
    /**
     * The local list is emptied only after the gateway confirms the delete. On failure the rows
     * stay and a toast shows the error.
     */
    private void deleteAllRunLogs() {
        final short seq = FrameCodec.nextSequence();
        byte[] bytes = AlarmRunLog.delAll(seq, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD hud = AppUtils.createWaitDialog(AlarmRunLogActivity.this);
        final Activity activity = AlarmRunLogActivity.this;
        NetSender.sendToGateway(bytes,seq, new ResultCallback() {
            
            @Override
            public void onResult(Object resultObject, MessageParser.Packet packet) {
                hud.dismiss();
                runLogs.clear();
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
        AlertView alertView = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗),
                getString(R.string.取消), null, new String[] {
                    getString(R.string.确定)
                },
                this, AlertView.Style.Alert, new OnItemClickListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        // Only a non-negative position, which the single confirm button supplies,
                        // starts the delete.
                        if (position >= 0) {
                            deleteAllRunLogs();
                        }
                    }
                });
        alertView.show();
    }
    
    /**
     * Clearing first makes runLogs.size() 0, so a refresh asks from the start; with 15 entries
     * shown, load-more asks from offset 15. Both paths share one callback, which uses refresh to
     * pick the indicator to close.
     */
    private void loadRunLogs(final boolean refresh) {
        if(refresh){
            runLogs.clear();
            adapter.notifyDataSetChanged();
        }
        final short seq = FrameCodec.nextSequence();
        byte[] bytes = AlarmRunLog.getRunLogs(seq, GatewayCache.getInstance().getCurrentGateway(),runLogs.size());
        final KProgressHUD hud = AppUtils.createWaitDialog(AlarmRunLogActivity.this);
        final Activity activity = AlarmRunLogActivity.this;
        NetSender.sendToGateway(bytes,seq, new ResultCallback() {
            
            @Override
            public void onResult(Object resultObject, MessageParser.Packet packet) {
                hud.dismiss();
                if (refresh) {
                    // Closed before the empty check, so the indicator stops even when no more
                    // entries come back.
                    refreshLayout.finishRefresh(true);
                } else {
                    refreshLayout.finishLoadMore(true);
                }
                List<AlarmRunLog> logs = AlarmRunLog.getAlarmRunLogList(packet);
                if(logs == null || logs.size() == 0)
                    return;
                // Every returned entry is appended, in the order received, after the ones already
                // held.
                runLogs.addAll(logs);
                adapter.notifyDataSetChanged();
            }
            
            @Override
            public void onFailure(Integer errorCode) {
                hud.dismiss();
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
                // Passing false tells the layout the load failed. The list keeps what it had,
                // which is nothing after a failed refresh.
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

        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            
            @Override
            public void onRefresh(RefreshLayout refreshlayout) {
                loadRunLogs(true);
            }
        });
        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            /**
             * 加载更多监听器
             *
             * @param refreshlayout RefreshLayout
             */
            @Override
            public void onLoadMore(RefreshLayout refreshlayout) {
                loadRunLogs(false);
            }
        });
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.alarm_run_log_list_new);
        
        bindViews();
        
        adapter = new RunLogAdapter(this);
        listView.setAdapter(adapter);
        // The adapter is attached before the first load because the load's callbacks notify it.
        loadRunLogs(true);
    }
    
    private class RunLogAdapter extends BaseAdapter {
        
        private LayoutInflater inflater;
        
        /**
         * Kept as the context that GatewayUtil needs to build the command text.
         */
        private Activity activity;

        public RunLogAdapter(AlarmRunLogActivity activity) {
            inflater = LayoutInflater.from(activity);
            this.activity = activity;
        }

        @Override
        public int getCount() {
            if(runLogs == null)
                return 0;
            return runLogs.size();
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
            RunLogViewHolder holder;
            // A new row view gets its holder stored as the tag and a recycled one gets it back, so
            // the two text views are looked up once per view.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.alarm_run_log_list_item, null);
                holder = new RunLogViewHolder();
                holder.cmdText = convertView.findViewById(R.id.cmd);
                holder.timeText = convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            }else {
                holder = (RunLogViewHolder) convertView.getTag();
            }
            // The command text depends on the entry's command, its raw bytes and the type of the
            // gateway that is current when the row is drawn.
            AlarmRunLog log = runLogs.get(position);
            holder.timeText.setText(TimeUtils.formatTimestamp(log.getTime()));
            holder.cmdText.setText(GatewayUtil.getCmdToString(activity,
                    log.getCmd(), log.getBytes(), GatewayCache.getInstance().getCurrentGateway().getType()));
            return convertView;
        }
        
        private class RunLogViewHolder {
            TextView cmdText;
            
            TextView timeText;
        }
        
    }
}
