/*
 * Shows the account's WIFI groups in a pull-to-refresh list and runs a group's stored device
 * states on demand. Groups come from the local database in learned mode or from the HTTP endpoint
 * otherwise; both paths replace the groups list that GroupAdapter renders and set dataLoaded so
 * onResume skips reloading. Tapping a group with devices opens GroupActionDialog, which copies
 * each cached gateway and queues one actionHandler message per online gateway. executeAction then
 * sends the control frame and writes the result back into the copy before refreshing the dialog.
 * Groups without devices, and each row's edit area, open WIFIGroupEditActivity with the group as
 * JSON.
 */
package com.velvinix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velvinix.MyApplication;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.WIFIGroup;
import com.velvinix.model.http.WIFIGroupModel;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.List;

public class GroupListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Static, so it is shared by every instance of this fragment. onCreateView clears it, each
     * successful load sets it, and onResume returns early while it is true, so coming back to the
     * screen does not reload unless a new view was created. Pull-to-refresh reloads regardless of
     * it.
     */
    public static boolean dataLoaded = false;

    private SmartRefreshLayout refreshLayout;
    private ListView listView;
    private LinearLayout emptyLayout;

    /**
     * Backing list for GroupAdapter and for onItemClick positions. Each load replaces it instead
     * of changing it in place. A successful fetch can set it to null when the reply has no list,
     * and getCount treats that as empty.
     */
    private List<WIFIGroup> groups = new ArrayList<WIFIGroup>();
    /**
     * Stops fetchGroups from starting a second HTTP request while one is running; it is set before
     * the request and cleared in both callbacks. The local load is synchronous and does not use
     * it.
     */
    private boolean loading = false;

    private GroupAdapter groupAdapter;
    private GroupActionDialog actionDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dev_list_main_wifi_group_activity, container, false);

        initViews(view);

        // Cleared here so the first onResume after a fresh view loads groups, even if an earlier
        // view had already loaded them.
        dataLoaded = false;

        groupAdapter = new GroupAdapter(getActivity());
        listView.setAdapter(groupAdapter);
        listView.setOnItemClickListener(this);

        // One dialog helper per view; its refresh only updates the adapter made by the most recent
        // showAction call.
        actionDialog = new GroupActionDialog(getActivity());

        return view;
    }

    private void initViews(View inflate) {
        listView = inflate.findViewById(R.id.list);
        refreshLayout = inflate.findViewById(R.id.refresh_layout);
        emptyLayout = inflate.findViewById(R.id.kongkong_layout);

        // Only pull-down refresh is used. It picks the same source as onResume, the local database
        // in learned mode and the server otherwise, without checking dataLoaded.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new com.scwang.smart.refresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(com.scwang.smart.refresh.layout.api.RefreshLayout refreshLayout) {
                if (MyApplication.instance.userInfo.isLearned()) {
                    loadGroupsLocal();
                } else {
                    fetchGroups();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes groups directly because GroupAdapter shows one row per list entry,
        // in order.
        WIFIGroup wifiGroup = groups.get(position);

        // A group with no devices has nothing to run, so tapping it opens the editor instead,
        // passing the whole group serialized by Gson under the "obj" extra.
        if (wifiGroup.getDev() == null || wifiGroup.getDev().size() == 0) {

            Gson gson = new Gson();
            Intent intent = new Intent(getContext(), WIFIGroupEditActivity.class);
            intent.putExtra("obj", gson.toJson(wifiGroup));
            startActivity(intent);

        } else {
            actionDialog.showAction(wifiGroup.getDev());
        }
    }

    /**
     * Receives the delayed messages queued by showAction, each carrying one gateway copy, and
     * sends that gateway the target state stored in its groupActionTo.
     */
    Handler actionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Gateway gateway = (Gateway) msg.obj;
            executeAction(gateway.groupActionTo, gateway);
        }
    };

    /**
     * Builds a control frame with a fresh sequence number and sends it by one of two routes. In
     * learned mode the frame goes straight to the gateway's IP on the LAN TCP port; otherwise
     * NetSender sends it with the same sequence. On either route success sets groupActionStatus to
     * 1 and failure sets it to 2, which ActionAdapter shows as the success or error icon.
     */
    private void executeAction(final int status, final Gateway gateway) {
        short seq = FrameCodec.nextSequence();
        byte[] bytes = Gateway.gatewaySwithController(seq, gateway, status);

        if (MyApplication.instance.userInfo.isLearned()) {
            SocketRequester.getInstance().send(gateway.getIp(), Gateway.LAN_TCP_PORT, bytes, new SocketRequester.ResultCallback<MessageParser.Packet>() {
                @Override
                public void onError(Integer reason) {
                    gateway.groupActionStatus = 2;
                    actionDialog.refresh();
                }

                @Override
                public void onSuccess(MessageParser.Packet response) {
                    gateway.groupActionStatus = 1;
                    actionDialog.refresh();
                }
            }, 5);
            // Returning here keeps a learned-mode send from also going out through NetSender.
            return;
        }

        NetSender.sendToGateway(bytes, seq, new ResultCallback() {
            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                gateway.groupActionStatus = 1;
                actionDialog.refresh();
            }

            @Override
            public void onFailure(Integer reason) {
                gateway.groupActionStatus = 2;
                actionDialog.refresh();
            }
        }, 5, gateway);
    }

    /**
     * Renders one row per group with its name, a colored tag, its device count and an edit area.
     * getItem and getItemId are not used by onItemClick, which reads groups itself.
     */
    public class GroupAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public GroupAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            return groups == null ? 0 : groups.size();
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
            GroupHolder holder;

            // Rows are recycled: a new row is inflated, and its child views cached in a
            // GroupHolder tag, only when no convertView is passed in.
            if (convertView == null) {

                convertView = inflater.inflate(R.layout.dev_list_main_wifi_group_activity_list_item, null);

                holder = new GroupHolder();
                holder.nameText = convertView.findViewById(R.id.name);
                holder.tagText = convertView.findViewById(R.id.tag);
                holder.editLayout = convertView.findViewById(R.id.edit);
                holder.numberText = convertView.findViewById(R.id.number);
                convertView.setTag(holder);

            } else {

                holder = (GroupHolder) convertView.getTag();

            }

            final WIFIGroup wifiGroup = groups.get(position);

            // A missing color is written back into the group as 1, so the JSON later sent to the
            // editor carries 1 as well.
            if (wifiGroup.getGroupcolor() == null) {
                wifiGroup.setGroupcolor(1);
            }

            // Colors 1 to 8 each map to their own resource, and any other value falls back to the
            // resource of 1. For example, a color of 9 renders like 1.
            switch (wifiGroup.getGroupcolor()) {
                case 1:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor1));
                    break;
                case 2:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor2));
                    break;
                case 3:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor3));
                    break;
                case 4:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor4));
                    break;
                case 5:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor5));
                    break;
                case 6:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor6));
                    break;
                case 7:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor7));
                    break;
                case 8:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor8));
                    break;
                default:
                    holder.tagText.setTextColor(getResources().getColor(R.color.newGroupColor1));
                    break;
            }

            holder.nameText.setText(wifiGroup.getGroupname());
            // The device count is the size of the dev list, or 0 when that list is null.
            holder.numberText.setText(getString(R.string.GROUP_N个设备, wifiGroup.getDev() == null ? 0 : wifiGroup.getDev().size()));

            // A new listener is set on every bind, so a recycled row opens the editor for the
            // group it now shows and not the one it was first made for.
            holder.editLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Gson gson = new Gson();
                    Intent intent = new Intent(getContext(), WIFIGroupEditActivity.class);
                    intent.putExtra("obj", gson.toJson(wifiGroup));
                    startActivity(intent);
                }
            });

            return convertView;

        }

        public class GroupHolder {
            public TextView nameText;
            public FontTextView tagText;
            public LinearLayout editLayout;
            public TextView numberText;
        }

    }

    /**
     * Builds and shows the progress dialog for running one group, and owns the adapter that
     * executeAction's callbacks refresh.
     */
    public class GroupActionDialog {

        private Activity activity;
        private ActionAdapter listAdapter;

        public GroupActionDialog(Activity activity) {
            this.activity = activity;
        }

        public void showAction(List<WIFIGroup.WIFIGroupDev> devs) {

            // Drops any sends still queued by an earlier showAction, so opening a new group does
            // not go on running the previous group's devices.
            actionHandler.removeMessages(0);

            List<Gateway> gateways = new ArrayList<Gateway>();
            for (WIFIGroup.WIFIGroupDev grouped : devs) {
                // A device whose MAC has no gateway in GatewayCache is skipped and does not appear
                // in the dialog.
                Gateway gateway = GatewayCache.getInstance().getGatewayForMac(grouped.getMac());
                if (gateway == null) {
                    continue;
                }

                // A new Gateway is filled from the cached one, so the per-run fields groupActionTo
                // and groupActionStatus are set on this copy and not on the cache entry.
                Gateway actionGateway = new Gateway();
                actionGateway.setMac(gateway.getMac());
                actionGateway.setIp(gateway.getIp());
                actionGateway.setEncryptKey(gateway.getEncryptKey());
                actionGateway.setName(gateway.getName());
                actionGateway.setType(gateway.getType());
                actionGateway.setTcpOnline(gateway.getTcpOnline());
                actionGateway.setUdpOnline(gateway.getUdpOnline());
                actionGateway.setStatus(gateway.getStatus());
                actionGateway.setStatusParam(gateway.getStatusParam());
                actionGateway.setDev(gateway.getDev());

                actionGateway.groupActionTo = grouped.getStat();

                // Online gateways start as pending (0). Offline ones are marked failed (2) at once
                // and are never sent.
                if (actionGateway.isCheckOnline()) {
                    actionGateway.groupActionStatus = 0;
                } else {
                    actionGateway.groupActionStatus = 2;
                }
                gateways.add(actionGateway);
            }

            // The alert has a title and a single confirm button, and its click handler does
            // nothing.
            AlertView alertView = new AlertView(activity.getString(R.string.GROUP_执行过程), null, null,
                    null, new String[]{activity.getString(R.string.确定)}, activity, AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {

                }
            });

            // The extra view is fixed at 200dp high, converted to pixels for the current display.
            float displayHeight = 200.0F;
            int listHeight = AppUtils.dpToPx(activity, displayHeight);
            View inflate = View.inflate(activity, R.layout.dev_list_main_wifi_group_activity_alert_action, null);
            inflate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight));

            ListView list = inflate.findViewById(R.id.list);
            listAdapter = new ActionAdapter(activity, gateways);
            list.setAdapter(listAdapter);

            alertView.addExtView(inflate);
            alertView.show();

            // 在线的设备依次间隔200ms发送
            for (int i = 0; i < gateways.size(); i++) {
                Gateway gateway = gateways.get(i);

                // The delay uses the index in gateways, which also counts the skipped offline
                // entries. For example, with entry 0 offline and entries 1 and 2 online, messages
                // go out after 200ms and 400ms, and nothing is sent at 0ms.
                if (gateway.groupActionStatus == 2) {
                    continue;
                }

                Message msg = new Message();
                msg.what = 0;
                msg.obj = gateway;
                actionHandler.sendMessageDelayed(msg, i * 200);

            }

        }

        /**
         * Called from executeAction's callbacks after a status changes; it does nothing before the
         * first showAction has made an adapter.
         */
        public void refresh() {
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }

        /**
         * Lists the gateways of one run with their name and a status icon read from
         * groupActionStatus: 0 shows in progress, 1 success, and any other value error.
         */
        public class ActionAdapter extends BaseAdapter {

            private LayoutInflater inflater;
            private List<Gateway> gateways;

            public ActionAdapter(Context context, List<Gateway> gateways) {
                this.inflater = LayoutInflater.from(context);
                this.gateways = gateways;
            }

            @Override
            public int getCount() {
                return gateways == null ? 0 : gateways.size();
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
                ActionHolder holder;

                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.dev_list_main_wifi_group_activity_alert_action_item, null);

                    holder = new ActionHolder();
                    holder.statusImage = convertView.findViewById(R.id.status_img);
                    holder.nameText = convertView.findViewById(R.id.name_text);

                    convertView.setTag(holder);

                } else {

                    holder = (ActionHolder) convertView.getTag();

                }

                final Gateway gateway = gateways.get(position);
                holder.nameText.setText(gateway.getName());

                switch (gateway.groupActionStatus) {
                    case 0:
                        holder.statusImage.setImageDrawable(getResources().getDrawable(R.drawable.doing));
                        break;
                    case 1:
                        holder.statusImage.setImageDrawable(getResources().getDrawable(R.drawable.success));
                        break;
                    default:
                        holder.statusImage.setImageDrawable(getResources().getDrawable(R.drawable.error));
                        break;
                }

                return convertView;
            }

            private class ActionHolder {
                ImageView statusImage;
                TextView nameText;
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        if (MyApplication.instance == null || MyApplication.instance.userInfo == null) {

            MyApplication.instance.startServices();
            MyApplication.instance.userInfo.setLocked(true);

        } else {

            // Nothing happens before onCreateView has made the adapter. After that the list is
            // redrawn first, and groups are loaded only while dataLoaded is false.
            if (groupAdapter != null) {

                groupAdapter.notifyDataSetChanged();

                if (dataLoaded) {
                    return;
                }

                if (MyApplication.instance.userInfo.isLearned()) {
                    loadGroupsLocal();
                } else {
                    fetchGroups();
                }
            }

        }
    }

    /**
     * Requests all groups from the server, sending the gateway id as the username and a token
     * built from the gateway name as the password. The "list" field of the reply is read as a List
     * of WIFIGroup.
     */
    private void fetchGroups() {
        if (loading) {
            return;
        }
        loading = true;

        UserInfo userInfo = MyApplication.instance.userInfo;

        HttpModel httpModel = new WIFIGroupModel();
        httpModel.setUsername(userInfo.getGatewayId());
        httpModel.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));

        HttpRequestHelper.requestField("/api/group/queryall", httpModel,
                new TypeToken<List<WIFIGroup>>() {
                }, "list", new HttpRequestHelper.ResultCallback() {

                    @Override
                    public void onError(int errorCode) {
                        // Both callbacks stop the refresh animation and clear loading; on failure
                        // a toast shows the account error message for the code.
                        refreshLayout.finishRefresh(false);
                        loading = false;

                        AppUtils.showToast(getActivity(), AccountErrorMessages.getAccountErrorMessage(errorCode));
                    }

                    @Override
                    public void onSuccess(Object result, HttpModel response) {
                        refreshLayout.finishRefresh(true);
                        loading = false;

                        // The result replaces groups, and a null or empty list shows the empty
                        // layout instead of rows.
                        groups = (List<WIFIGroup>) result;

                        if (groups == null || groups.size() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                        }

                        groupAdapter.notifyDataSetChanged();

                        dataLoaded = true;
                    }

                });
    }

    /**
     * Builds groups from the rows stored in the local database without any network call, then
     * redraws the list and marks the data loaded.
     */
    private void loadGroupsLocal() {

        List<WIFIGroupModel> localGroups = DBHelper.daoSession.getWIFIGroupModelDao().loadAll();
        // The empty layout is toggled from the number of stored rows before any parsing, so it
        // reflects whether there are groups and not whether they have devices.
        if (localGroups == null || localGroups.isEmpty()) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }

        groups = new ArrayList<WIFIGroup>();
        for (WIFIGroupModel groupModel : localGroups) {
            WIFIGroup group = new WIFIGroup();
            group.setGroupid(groupModel.getGroupid());
            group.setGroupcolor(groupModel.getGroupcolor());
            group.setGroupname(groupModel.getGroupname());
            group.setGroupadddevs(groupModel.getGroupadddevs());

            // 加载组的对应的设备
            group.setDev(new ArrayList<WIFIGroup.WIFIGroupDev>());
            // Each group first gets an empty dev list, so a group with no stored device string
            // shows 0 devices and opens the editor when tapped.
            if (!AppUtils.isEmptyString(group.getGroupadddevs())) {
                String devInfo = group.getGroupadddevs();

                // The stored string holds "mac:stat" entries separated by commas. For example,
                // "mac1:1,mac2:0" yields two devices with targets 1 and 0. The MAC has colons of
                // its own, so the stat follows the last one; an entry without a colon is skipped.
                String[] devs = devInfo.split(",");
                for (String dev : devs) {
                    int colon = dev.lastIndexOf(':');
                    if (colon < 0) {
                        continue;
                    }
                    WIFIGroup.WIFIGroupDev groupDev = new WIFIGroup.WIFIGroupDev();
                    groupDev.setMac(dev.substring(0, colon));
                    // Integer.parseInt throws NumberFormatException when the text after the last
                    // colon is not a whole number, for example an empty stat as in "mac1:".
                    groupDev.setStat(Integer.parseInt(dev.substring(colon + 1)));
                    group.getDev().add(groupDev);
                }
            }

            groups.add(group);
        }

        groupAdapter.notifyDataSetChanged();
        // Ends the pull-to-refresh animation when this load came from a refresh.
        refreshLayout.finishRefresh(true);

        dataLoaded = true;
    }

}
