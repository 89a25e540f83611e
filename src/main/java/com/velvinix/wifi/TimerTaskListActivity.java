/*
 * Fetches the current gateway's timer tasks and shows them in a ListView, with a placeholder
 * layout when the list is empty. The tasks live in a public static list that TimerTaskEditActivity
 * reads by position and changes in place. Each row decodes a task into its time, command text and
 * weekday names. A row's switch flips bit 7 of the task's flag byte and sends an update, and a
 * failed send reverts the bit. Tapping a row opens the editor with that row's position. The add
 * button opens the add screen unless the list has already reached 50 tasks.
 */
package com.velvinix.wifi;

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
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.model.TimerTask;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;

public class TimerTaskListActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener
{
    /**
     * Shared with TimerTaskEditActivity, which indexes it by the row position. loadTasks replaces
     * the whole list with each result.
     */
    public static List<com.core.net.model.TimerTask> timerTasks = new ArrayList<>();
    private FontTextView backButton;
    private FontTextView addButton;
    private ListView listView;
    private LinearLayout emptyLayout;
    /**
     * Stays false until the first response arrives. Until then onResume leaves the empty
     * placeholder alone, so it does not flash during loading.
     */
    private boolean dataLoaded;
    private TimerTaskAdapter adapter;

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without a current gateway nothing can be loaded, so the screen closes before any layout
        // is set.
        if (GatewayCache.getInstance().getCurrentGateway() == null)
        {
            finish();
            return;
        }
        setContentView(R.layout.wifi_timer_task_list);
        bindViews();
        adapter = new TimerTaskAdapter(this);
        listView.setAdapter(adapter);
        loadTasks();
    }

    private void bindViews()
    {
        backButton = findViewById(R.id.back);
        addButton = findViewById(R.id.add);
        listView = findViewById(R.id.list);
        emptyLayout = findViewById(R.id.kongkong_layout);
        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    protected void onResume()
    {
        super.onResume();
        // Redraws the rows on return from the edit or add screens, which change the shared list.
        // It also resets the placeholder once data has been loaded.
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
        }
        if (dataLoaded)
        {
            if (timerTasks != null && timerTasks.size() != 0)
            {
                emptyLayout.setVisibility(View.GONE);
            }
            else
            {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadTasks()
    {
        short sequence = FrameCodec.nextSequence();
        byte[] packet = TimerTask.getTimerTaskList(sequence, GatewayCache.getInstance().getCurrentGateway());
        NetSender.sendToGateway(packet, sequence, new ResultCallback()
        {
            @Override
            public void onFailure(Integer errorCode)
            {
                System.out.print("111");
                AppUtils.showToast(TimerTaskListActivity.this, TimerTaskListActivity.this.getString(R.string.TS_操作失败));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet)
            {
                // Set even when result is null. In that case the previous list and placeholder
                // state are kept.
                dataLoaded = true;
                if (result != null)
                {
                    // Replaces the shared list object, so an editor opened earlier holds a
                    // reference to an entry from the old list.
                    timerTasks = (List) result;
                    adapter.notifyDataSetChanged();
                    if (timerTasks == null || timerTasks.size() == 0)
                    {
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        emptyLayout.setVisibility(View.GONE);
                    }
                }
            }
        }, 15, GatewayCache.getInstance().getCurrentGateway());
    }

    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.back:
                finish();
                return;
            case R.id.add:
                openAddTask();
        }
    }

    private void openAddTask()
    {
        // Caps the list at 50 tasks. At 50 or more a toast names the limit and the add screen is
        // not opened.
        if (timerTasks != null && timerTasks.size() >= 50)
        {
            AppUtils.showToast(this, getString(R.string.TS_最多添加n个定时任务, 50));
        }
        else
        {
            startActivity(new Intent(this, TimerTaskAddActivity.class));
        }
    }

    private class TimerTaskAdapter extends BaseAdapter
    {
        private Activity activity;
        private LayoutInflater inflater;

        public TimerTaskAdapter(Activity activity)
        {
            this.activity = activity;
            inflater = LayoutInflater.from(activity);
        }

        /**
         * Counts straight from the static list. getItem and getItemId return fixed placeholders
         * because row clicks use the position instead.
         */
        public int getCount()
        {
            return timerTasks.size();
        }

        public Object getItem(int position)
        {
            return null;
        }

        public long getItemId(int position)
        {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated only when there is no recycled view. Its child views are
            // cached in a ViewHolder tag so reused rows skip the lookups.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.gw_timer_task_list_item_new, null);
                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(R.id.name);
                holder.timeText = convertView.findViewById(R.id.time);
                holder.switchBox = convertView.findViewById(R.id.onoff_checkBox);
                holder.cmdText = convertView.findViewById(R.id.dscmd);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            final com.core.net.model.TimerTask task = timerTasks.get(position);
            final TimeUtils.TimeSetting setting = TimeUtils
                    .toTimeSetting(task.getFlg(), task.getHours(), task.getMinutes());
            holder.nameText.setText(TimeUtils.formatTime(setting.hour, setting.minute));
            holder.cmdText.setText(
                    GatewayUtil.getCmdToString(activity, task.getCmd(), task.getBytes(), GatewayCache.getInstance()
                            .getCurrentGateway().getType()));
            // Builds the weekday text from the repeat mask and the day_of_week string array.
            String[] dayNames = getResources().getStringArray(R.array.day_of_week);
            holder.timeText.setText(TimeUtils.joinWeekNames(setting.repeat, dayNames));
            // Bit 7 of the decoded repeat value drives the switch, matching the enabled bit that
            // setTaskEnabled writes into the flag byte.
            if (BitUtil.isBitSet(setting.repeat, 7))
            {
                holder.switchBox.setChecked(true);
            }
            else
            {
                holder.switchBox.setChecked(false);
            }
            // The listener is replaced on every bind, so a recycled row acts on the task it now
            // shows. isChecked already holds the new state when the click arrives.
            holder.switchBox.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    if (holder.switchBox.isChecked())
                    {
                        setTaskEnabled(task, true);
                    }
                    else
                    {
                        setTaskEnabled(task, false);
                    }
                }
            });
            return convertView;
        }

        private class ViewHolder
        {
            TextView nameText;
            TextView timeText;
            TextView cmdText;
            CheckBox switchBox;
        }
    }

    private void setTaskEnabled(com.core.net.model.TimerTask task, boolean enabled)
    {
        // bit 7 of the flag byte holds the enabled state
        task.setFlg(BitUtil.setBit(task.getFlg(), 7, enabled));
        // The bit was changed locally before sending. Success only shows a toast because the task
        // already holds the new state.
        short sequence = FrameCodec.nextSequence();
        byte[] packet = TimerTask.updateTimer(sequence, GatewayCache.getInstance().getCurrentGateway(), task);
        NetSender.sendToGateway(packet, sequence, new ResultCallback()
        {
            @Override
            public void onFailure(Integer errorCode)
            {
                // the gateway kept the old state, so the task and its switch go back to it
                task.setFlg(BitUtil.setBit(task.getFlg(), 7, !enabled));
                adapter.notifyDataSetChanged();
                AppUtils.showToast(TimerTaskListActivity.this, TimerTaskListActivity.this.getString(R.string.TS_操作失败));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet)
            {
                AppUtils.showToast(TimerTaskListActivity.this, TimerTaskListActivity.this.getString(R.string.TS_操作成功));
            }
        }, 5, GatewayCache.getInstance().getCurrentGateway());
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        Intent intent = new Intent(this, TimerTaskEditActivity.class);
        // The position doubles as an index into timerTasks, which the editor reads directly.
        intent.putExtra("index", position);
        startActivity(intent);
    }
}
