/*
 * Lists the linkage tasks stored on the current gateway and lets the user enable, disable, delete,
 * edit or add them. onCreate wires the buttons and sends a list request. Only a successful reply
 * builds the adapter and the swipe-to-delete menu, and stores the parsed tasks in the static
 * taskList, which is shared with LinkTaskListFragment.linkTaskList. The enable switch and the
 * delete action each send a gateway request behind a wait dialog. The local data changes only on
 * success, except the switch, which is set first and reverted on failure. Adding and row clicks
 * open LinkTaskAddActivity, and onResume redraws the rows when the user comes back.
 */
package com.velvinix.activity.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.core.net.model.RFLinkTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.swipemenulistview.MenuCreator;
import com.velvinix.custom.swipemenulistview.SwipeMenu;
import com.velvinix.custom.swipemenulistview.SwipeMenuItem;
import com.velvinix.custom.swipemenulistview.SwipeMenuListView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class LinkTaskListActivity extends Activity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private View back, add;
    private SwipeMenuListView listView;

    /**
     * Static and public, so every instance and other screens see the same list. It starts empty
     * and its reference is replaced on each successful load. Row positions, the "index" extra and
     * deletions all index into it.
     */
    public static List<RFLinkTask> taskList = new ArrayList<RFLinkTask>();
    private TaskAdapter adapter;

    private void initViews() {
        back = findViewById(R.id.back);
        add = findViewById(R.id.add);
        listView = findViewById(R.id.list);

        back.setOnClickListener(this);
        add.setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    /**
     * Checks run in order: no type-zero devices gives one toast, then no type-one devices gives
     * another. The add screen opens only when both cache lists are non-empty.
     */
    private void checkAndAddTask() {
        if (RfDataCache.getInstance().getTypeZeroDevs().isEmpty()) {
            AppUtils.showToast(this, getString(R.string.TS_无设备));
        } else if (RfDataCache.getInstance().getTypeOneDevs().isEmpty()) {// 没有发射器
            AppUtils.showToast(this, getString(R.string.TS_没有发射器));
        } else {
            Intent intent = new Intent(this, LinkTaskAddActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Shown only after a load returns zero tasks. Confirming goes straight to the device checks,
     * because the 50-task limit cannot apply to an empty list.
     */
    private void showNoTaskDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.提示));
        builder.setMessage(getString(R.string.TS_没有任务是否添加));
        builder.setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                checkAndAddTask();
            }
        });
        builder.setNegativeButton(getString(R.string.取消), null);
        builder.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:// 返回
                finish();
                break;
            case R.id.add:// 添加任务
                // Caps the list at 50 tasks. With 49 tasks the device checks run; with 50 a toast
                // shows the limit and nothing opens.
                if (taskList != null && taskList.size() >= 50) {
                    AppUtils.showToast(this, getString(R.string.TS_最多添加n个联动任务, 50));
                } else {
                    checkAndAddTask();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.link_task_list_new);
        initViews();
        // The load is asynchronous, so the adapter and swipe menu stay null until the gateway
        // replies.
        loadTaskList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Intent intent = new Intent(LinkTaskListActivity.this, LinkTaskAddActivity.class);
        // The row position doubles as the task index, because getView builds each row from
        // taskList by the same position.
        intent.putExtra("index", position);
        startActivity(intent);
    }

    /**
     * Runs from the load's success callback, so the list has no adapter or menu before the first
     * successful reply. Each row's menu gets exactly one item, the delete item.
     */
    private void initSwipeMenu() {

        adapter = new TaskAdapter(this);
        listView.setAdapter(adapter);

        MenuCreator creator = new MenuCreator() {

            @Override
            public void create(SwipeMenu menu) {
                // delete
                SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
                deleteItem.setWidth(120);
                deleteItem.setTitle(getString(R.string.deleteicn));
                deleteItem.setTitleFont("iconfont.ttf");
                deleteItem.setTitleColor(Color.WHITE);
                deleteItem.setTitleSize(35);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);
        listView.setSwipeDirection(1);
        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(final int position, SwipeMenu menu, int index) {
                // Index 0 is the only menu item added in create, the delete item.
                if (index == 0) {
                    confirmDelete(position);
                }
                return false;
            }
        });
    }

    /**
     * The position is captured as final so the dialog's button callback deletes the row that was
     * swiped.
     */
    private void confirmDelete(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.提示));
        builder.setMessage(getString(R.string.TS_确定要删除吗));
        builder.setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                deleteTask(position);
            }
        });
        builder.setNegativeButton(getString(R.string.取消), null);
        builder.show();
    }

    /**
     * Builds a delete frame from a fresh sequence number, the current gateway and the task's id,
     * and sends it with that same sequence. The row is removed from taskList only in onResult; on
     * failure the list is left as it was and an error toast shows.
     */
    private void deleteTask(final int position) {
        RFLinkTask task = taskList.get(position);
        short sequence = FrameCodec.nextSequence();
        byte[] data = RFLinkTask.delRFTimer(sequence, GatewayCache.getInstance()
                .getCurrentGateway(), task.getId());
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        NetSender.sendToGateway(data, sequence, new ResultCallback() {

            @Override
            public void onResult(Object o, MessageParser.Packet packet) {
                dialog.dismiss();
                taskList.remove(position);// 删除任务
                // Redraws the rows so the removed task disappears and later rows move up one
                // position.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(LinkTaskListActivity.this, DeviceErrorMessages.getErrorMessage(errorCode));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Runs after the CheckBox has already toggled on click, so isChecked is the new state. That
     * state is written into bit 7 of the task's flag before the whole task is sent in an edit
     * frame. Example: an unchecked box clicked becomes checked and bit 7 is set; if the gateway
     * then fails, the failure callback unchecks the box and clears the bit again.
     */
    private void toggleTaskEnabled(View v, int position) {
        final CheckBox box = (CheckBox) v;
        final RFLinkTask task = taskList.get(position);
        if (box.isChecked()) {
            task.setFlag(BitUtil.setBit(task.getFlag(), 7, true));
        } else {
            task.setFlag(BitUtil.setBit(task.getFlag(), 7, false));
        }
        short sequence = FrameCodec.nextSequence();
        byte[] data = RFLinkTask.eidtRFTimer(sequence, GatewayCache.getInstance()
                .getCurrentGateway(), task);
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        NetSender.sendToGateway(data, sequence, new ResultCallback() {

            @Override
            public void onResult(Object o, MessageParser.Packet packet) {
                dialog.dismiss();
                // Nothing else is updated here, since the flag already holds the new bit 7.
                AppUtils.showToast(LinkTaskListActivity.this, getString(R.string.TS_操作成功));
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
                AppUtils.showToast(LinkTaskListActivity.this, DeviceErrorMessages.getErrorMessage(errorCode));
                // revert the switch and the task's bit 7 to their state before the click
                box.setChecked(!box.isChecked());
                task.setFlag(BitUtil.setBit(task.getFlag(), 7, box.isChecked()));
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * 载入联动列表
     */
    private void loadTaskList() {
        // Requests the full task list from the current gateway. On failure only the wait dialog
        // closes, so the adapter stays null and onResume skips its refresh.
        short sequence = FrameCodec.nextSequence();
        byte[] data = RFLinkTask.getLinkTaskList(sequence, GatewayCache.getInstance()
                .getCurrentGateway());
        final KProgressHUD dialog = AppUtils.createWaitDialog(this);
        NetSender.sendToGateway(data, sequence, new ResultCallback() {

            @Override
            public void onResult(Object o, MessageParser.Packet packet) {
                dialog.dismiss();
                initSwipeMenu();
                // Assigned after setAdapter. This works because getCount and getView read taskList
                // directly.
                // LinkTaskAddActivity reads and changes LinkTaskListFragment.linkTaskList, so both
                // share it.
                taskList = LinkTaskListFragment.linkTaskList = RFLinkTask.getLinkTasks(packet);
                // An empty reply prompts the user to add a first task.
                if (taskList.size() == 0) {
                    showNoTaskDialog();
                }
            }

            @Override
            public void onFailure(Integer errorCode) {
                dialog.dismiss();
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Reads the outer taskList directly rather than a copy. Row count and contents therefore
     * follow whichever list taskList currently refers to.
     */
    private class TaskAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public TaskAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            // A null list shows zero rows instead of throwing.
            return taskList == null ? 0 : taskList.size();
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
            ViewHolder holder;
            // New row views are inflated once and their child views cached in the tag. Recycled
            // views reuse that holder and skip the findViewById calls.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.link_task_list_item_new, null);
                holder = new ViewHolder();
                holder.nameView = convertView.findViewById(R.id.name);
                holder.onOffBox = convertView.findViewById(R.id.onoff_checkBox);

                holder.transNameView = convertView.findViewById(R.id.trans_name);
                holder.transStatusView = convertView.findViewById(R.id.trans_status);
                holder.devNameView = convertView.findViewById(R.id.dev_name);
                holder.devStatusView = convertView.findViewById(R.id.dev_status);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RFLinkTask linkTask = taskList.get(position);
            // 任务名
            holder.nameView.setText("");
            // 触发器
            RFDev triggerDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(linkTask.getTriggerDevId()));
            if (triggerDev != null) {
                holder.transNameView.setText(triggerDev.getName());
                // The status text comes from the command, the first extra byte read as unsigned
                // and the device type. A stored byte of -1 is passed as 255, not -1.
                holder.transStatusView.setText(RFDevUtil.getCMDString(linkTask.getTriggerCmd(),
                        BitUtil.unsignedByteToInt(linkTask.getTriggerOther()[0]), triggerDev.getTypeInt()));
            }

            // 执行器
            holder.devNameView.setTextColor(getResources().getColor(R.color.主题绿));
            holder.devNameView.getPaint().setFakeBoldText(true);
            RFDev executeDev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(linkTask.getExecuteDevId()));
            if (executeDev != null) {
                holder.devNameView.setText(executeDev.getName());
                holder.devStatusView.setText(RFDevUtil.getCMDString(linkTask.getExecuteCmd(),
                        BitUtil.unsignedByteToInt(linkTask.getExecuteOther()[0]), executeDev.getTypeInt()));
            }

            // 开关
            if (BitUtil.isBitSet(linkTask.getFlag(), 7)) {
                holder.onOffBox.setChecked(true);
            } else {
                holder.onOffBox.setChecked(false);
            }
            // A new listener is set on every bind, so a recycled view's switch acts on its current
            // row's position, not the one it was first built for.
            holder.onOffBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The clicked view is the CheckBox itself, which toggleTaskEnabled casts back.
                    toggleTaskEnabled(v, position);
                }
            });
            return convertView;
        }

        private class ViewHolder {

            TextView nameView; // 任务名
            CheckBox onOffBox; // 开关
            TextView transNameView, transStatusView, devNameView, devStatusView;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Returns early if no successful load has built the adapter yet. Otherwise the redraw
        // shows changes made to the shared list while another screen was open.
        if (adapter == null) {
            return;
        }
        adapter.notifyDataSetChanged();
    }
}
