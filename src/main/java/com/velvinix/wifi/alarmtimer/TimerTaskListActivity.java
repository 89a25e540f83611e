/*
 * Shows the current gateway's alarm timer tasks and lets the user switch each one on or off.
 * onCreate sends a task-list request to the current gateway, and the reply replaces the static
 * timerTasks list that the adapter reads. Each row shows the formatted time, the arm or disarm
 * command label, the repeat weekdays and a checkbox that sends an update for that task. The add
 * button opens TimerTaskAddActivity unless 20 tasks already exist, and a row tap opens
 * TimerTaskEditActivity with the row position. onResume redraws the rows when the user comes back
 * from those screens.
 */
package com.velvinix.wifi.alarmtimer;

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
import com.core.net.codec.MessageParser;
import com.core.net.model.AlarmTimerTask;
import com.core.net.model.GatewayCache;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class TimerTaskListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private FontTextView backButton;
    private FontTextView addButton;
    private ListView listView;
    private LinearLayout emptyLayout;

    private TimerTaskAdapter adapter;

    /**
     * Public and static, so it outlives this activity and other classes can reach it. The adapter
     * reads the field on every call, so when a reply swaps in a new list, notifyDataSetChanged is
     * enough to show it. It starts empty, so getCount returns 0 until the first reply arrives.
     */
    public static List<AlarmTimerTask> timerTasks = new ArrayList<>();
    /**
     * Set only once a reply has arrived, even one with a null result. onResume checks it so that
     * the empty view is not shown before the first load finishes.
     */
    private boolean loaded;

    private void openAddTask() {
        // The limit is checked here, before the add screen opens. With 20 tasks the user gets a
        // toast that includes the limit, and no screen is opened.
        if (timerTasks != null && timerTasks.size() >= 20) {
            AppUtils.showToast(this, getString(R.string.TS_最多添加n个定时任务, 20));
            return;
        }
        Intent intent = new Intent(this, TimerTaskAddActivity.class);
        startActivity(intent);
    }

    private void loadTasks() {
        // The sequence number goes both into the request frame and into sendToGateway, so the
        // reply can be matched to this request. The wait argument here is 15, against 5 for the
        // single-task update in setTaskEnabled.
        short id = FrameCodec.nextSequence();
        byte[] request = AlarmTimerTask.getTimerTaskList(id, GatewayCache.getInstance().getCurrentGateway());
        NetSender.sendToGateway(request, id, new ResultCallback() {
            @Override
            public void onFailure(Integer code) {
                System.out.print("111");
                AppUtils.showToast(TimerTaskListActivity.this, getString(R.string.TS_操作失败));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                loaded = true;
                // A null result leaves the current list and the empty view as they are. Loaded has
                // still been set, so onResume will start toggling the empty view.
                if (result != null) {
                    // The reply becomes the shared list by replacing the reference. The old list
                    // is not changed.
                    timerTasks = (List<AlarmTimerTask>) result;
                    adapter.notifyDataSetChanged();
                    if (timerTasks == null || timerTasks.size() == 0) {
                        emptyLayout.setVisibility(View.VISIBLE);
                    } else {
                        emptyLayout.setVisibility(View.GONE);
                    }
                }
            }
        }, 15, GatewayCache.getInstance().getCurrentGateway());
    }

    private void setTaskEnabled(AlarmTimerTask task, boolean enabled) {
        // Bit 7 of flg is written into the in-memory task before the request is sent. A success
        // only shows a toast; a failure also puts bit 7 back, and the checkbox with it.
        task.setFlg(BitUtil.setBit(task.getFlg(), 7, enabled));
        short id = FrameCodec.nextSequence();
        byte[] data = AlarmTimerTask.updateTimer(id, GatewayCache.getInstance().getCurrentGateway(), task);
        ResultCallback callback = new ResultCallback() {
            @Override
            public void onFailure(Integer code) {
                // Inverting enabled puts bit 7 back to the value it had before the click. The
                // redraw that follows sets the checkbox from the task's data again.
                task.setFlg(BitUtil.setBit(task.getFlg(), 7, !enabled));
                adapter.notifyDataSetChanged();
                AppUtils.showToast(TimerTaskListActivity.this, getString(R.string.TS_操作失败));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                AppUtils.showToast(TimerTaskListActivity.this, getString(R.string.TS_操作成功));
            }
        };
        // The wait argument is 5 here, against 15 for the full list request.
        NetSender.sendToGateway(data, id, callback, 5, GatewayCache.getInstance().getCurrentGateway());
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
                openAddTask();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every request on this screen targets the current gateway, so without one the screen
        // closes before any layout is set. The early return leaves adapter null, and onResume
        // checks for that.
        if (GatewayCache.getInstance().getCurrentGateway() == null) {
            finish();
            return;
        }
        setContentView(R.layout.alarm_wifi_timer_task_list);
        initViews();
        // The adapter is set before loadTasks runs, so the reply callback always has an adapter to
        // notify.
        adapter = new TimerTaskAdapter(this);
        listView.setAdapter(adapter);
        loadTasks();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        Intent intent = new Intent(this, TimerTaskEditActivity.class);
        // Only the position is passed. Rows map one-to-one onto timerTasks, so the position is
        // also the task's index in that list.
        intent.putExtra("index", index);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adapter is null when onCreate closed the screen early for lack of a gateway.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Once a load has completed, the empty view is updated again from the list size. This
        // covers a list that changed while another screen was open.
        if (loaded) {
            if (timerTasks == null || timerTasks.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    private class TimerTaskAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public TimerTaskAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return timerTasks.size();
        }

        @Override
        public Object getItem(int index) {
            return null;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder;
            // A fresh row is inflated only when there is no recycled view to reuse. Its ViewHolder
            // is stored in the view's tag, so later binds skip the findViewById lookups.
            if (view == null) {
                view = inflater.inflate(R.layout.alarm_gw_timer_task_list_item_new, null);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.name);
                holder.timeView = view.findViewById(R.id.time);
                holder.checkBox = view.findViewById(R.id.onoff_checkBox);
                holder.cmdView = view.findViewById(R.id.dscmd);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final AlarmTimerTask task = timerTasks.get(index);
            // flg, hours and minutes are combined into one TimeSetting. Its hour and minute become
            // the row title, and its repeat bits drive both the weekday text and the checkbox.
            TimeUtils.TimeSetting setting = TimeUtils.toTimeSetting(task.getFlg(), task.getHours(), task.getMinutes());
            holder.nameView.setText(TimeUtils.formatTime(setting.hour, setting.minute));

            // A cmd of 0 shows the CMD_撤防 label, and any other value shows CMD_布防.
            if (task.getCmd() == 0) {
                holder.cmdView.setText(getString(R.string.CMD_撤防));
            } else {
                holder.cmdView.setText(getString(R.string.CMD_布防));
            }

            String[] dayNames = getResources().getStringArray(R.array.day_of_week);

            holder.timeView.setText(TimeUtils.joinWeekNames(setting.repeat, dayNames));
            // The checkbox is set on every bind, because a recycled row still holds the previous
            // task's state.
            if (BitUtil.isBitSet(setting.repeat, 7)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            // The listener is replaced on every bind so that it captures this row's task and not
            // that of a row the view showed earlier. It is a click listener, so the setChecked
            // calls above never send a request.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When onClick runs, the click has already toggled the box, so isChecked is
                    // the state the user asked for.
                    if (holder.checkBox.isChecked()) {
                        setTaskEnabled(task, true);
                    } else {
                        setTaskEnabled(task, false);
                    }
                }
            });

            return view;
        }

        private class ViewHolder {
            TextView nameView, timeView;
            CheckBox checkBox;
            TextView cmdView;
        }
    }
}
