/*
 * Binds a two-level pinned-header list in which each group row is one Gateway from the gateways
 * list and its child rows are controls for that gateway. getGroupViewType sorts each gateway by
 * type into one of four group layouts; getChildrenCount shows children only for group indexes held
 * in selectedPositions, either one RGB control row or one row per cached RFDev. Taps in any row
 * build a frame with FrameCodec.nextSequence and a Gateway or RFDev builder, then send it through
 * NetSender, or through SocketRequester over LAN TCP when the user info reports learned. Reply
 * callbacks dismiss wait dialogs, write status back into the Gateway or RFDev objects and call
 * notifyDataSetChanged so the rows rebind from that model. The adapter's own state is the
 * expanded-index list, the gateway list and the garage command timestamp, all read and changed
 * from click and network callbacks.
 */
package com.velvinix.devicelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.connection.SocketRequester;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayUtil;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.custom.pinnedheaderlistview.PinnedHeaderAdapter;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the group, child and view-type callbacks of PinnedHeaderAdapter; group and child view
 * types must stay within the counts returned by getGroupTypeCount and getChildTypeCount.
 */
public class GatewayListAdapter extends PinnedHeaderAdapter {

    /**
     * Group indexes that are currently expanded. They are positions in gateways, not gateway
     * identities, so they refer to whatever gateway sits at that index after the list changes.
     * They are Integer objects, so removal must use the object overload.
     */
    private List<Integer> selectedPositions = new ArrayList<Integer>();

    /**
     * Source of the inflater, resources, strings, toasts and wait dialogs used throughout the
     * adapter.
     */
    private Activity activity;

    private LayoutInflater inflater;

    /**
     * Group data, one entry per group row. getGroupCount tolerates null here, but every other
     * method indexes it directly.
     */
    private List<Gateway> gateways = new ArrayList<>();

    /**
     * Wall-clock milliseconds of the last garage command that was let through; 0 means none has
     * been sent yet, which lets the first tap pass the throttle.
     */
    private long lastCommandTime=0;

    public GatewayListAdapter(Activity activity) {
        super();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Returns the live list held by the adapter, so changes made through it show up at the next
     * rebind.
     */
    public List<Gateway> getGateways() {
        return gateways;
    }

    /**
     * Replaces the list reference without calling notifyDataSetChanged; the caller must trigger
     * the redraw. Entries in selectedPositions are kept and now point at the new list's indexes.
     */
    public void setGateways(List<Gateway> gateways) {
        this.gateways = gateways;
    }

    /**
     * Fetches the RF device list of an RF gateway on its first expansion. On success the list is
     * stored on the gateway, the group index is marked expanded and the list redraws, so the
     * children come from the cached list and later expansions skip this request.
     */
    private void loadRfDevs(final int position, final Gateway gateway) {
        // The same sequence number is written into the frame and passed to the sender, which lets
        // the reply be matched to this request.
        short seq = FrameCodec.nextSequence();
        byte[] data = RFDev.searchRFList(seq, gateway);
        final KProgressHUD progressHud = AppUtils.createWaitDialog(activity);
        NetSender.sendToGateway(data, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer errorCode) {
                progressHud.dismiss();
                // Only negative error codes produce a toast; any other failure just closes the
                // dialog and leaves the group collapsed.
                if (errorCode < 0) {
                    AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessage(errorCode));
                }
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                progressHud.dismiss();
                // The result object is cast to a list of RFDev without checking; getChildrenCount
                // then returns that list's size for this group.
                gateway.setRfDevs((List<RFDev>) result);
                selectedPositions.add(position);
                notifyDataSetChanged();
            }
        },10,gateway);
    }

    /**
     * Sends a command code to one RF device through NetSender.sendAuto with Transport.AUTO.
     * Callers have already changed the device's status before calling, and nothing here restores
     * it on failure; success only closes the dialog.
     */
    private void sendRfDevCommand(int commnad, final RFDev rfDev, final Gateway gateway) {
        short seq = FrameCodec.nextSequence();
        byte[] data = RFDev.getSendDevController(rfDev.getId(), commnad, seq, gateway);
        final KProgressHUD progressHud = AppUtils.createWaitDialog(activity);
        NetSender.sendAuto(data, seq, new ResultCallback() {

            @Override
            public void onFailure(Integer errorCode) {
                progressHud.dismiss();
                // Uses the message mapped from the error code when one exists, and falls back to
                // the no-response string otherwise.
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessageOr(errorCode, activity.getString(R.string.TS_设备无应答)));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                progressHud.dismiss();
            }
        },5, gateway, NetSender.Transport.AUTO,false);
    }

    /**
     * Sends an on/off or up/down code to a gateway. With learned user info it goes straight to the
     * gateway IP on LAN_TCP_PORT; otherwise it goes through NetSender. No dialog is shown and both
     * paths ignore the reply, so the status and icon the caller set stay in place even after a
     * failure toast.
     */
    private void sendSwitchCommand(int onOff, final Gateway gateway) {
        short seq = FrameCodec.nextSequence();
        byte[] data = Gateway.gatewaySwithController(seq, gateway, onOff);

        if (MyApplication.instance.userInfo.isLearned()) {
            SocketRequester.getInstance().send(gateway.getIp(), Gateway.LAN_TCP_PORT, data, new SocketRequester.ResultCallback<MessageParser.Packet>() {
                @Override
                public void onSuccess(MessageParser.Packet packet) {

                }

                @Override
                public void onError(Integer error) {
                    AppUtils.showToast(activity, activity.getString(R.string.TS_设备无应答));
                }
            }, 5);
        } else {
            NetSender.sendToGateway(data, seq, new ResultCallback() {

                @Override
                public void onFailure(Integer errorCode) {
                    AppUtils.showToast(activity, activity.getString(R.string.TS_设备无应答));
                }

                @Override
                public void onResult(Object result, MessageParser.Packet packet) {

                }
            }, 5, gateway);
        }
    }



    /**
     * Sends the garage gateway's GW_PARAMS frame at most once per 5000 ms and refreshes its status
     * from the reply. Example: with lastCommandTime 10000, a tap at 13000 has a gap of 3000 and is
     * dropped silently, while a tap at 15000 has a gap of 5000, which is not below the limit, so
     * it is sent.
     */
    private void sendGarageCommand(final Gateway gateway) {
        long current=System.currentTimeMillis();
        long last=this.lastCommandTime;

        // The last>0 test lets the very first command through, whatever the current time is.
        if(last>0 && current-last<5*1000){
            return;
        }

        // The timestamp is stored before anything is sent, so a request that fails still blocks
        // taps for the next five seconds.
        this.lastCommandTime=System.currentTimeMillis();
        short seq = FrameCodec.nextSequence();
        // Sent as a GW_PARAMS control with a two-byte zero parameter through the same builder used
        // for RGB commands.
        byte[] data = Gateway.gatewayRGBController(seq, gateway, GatewayUtil.GW_PARAMS, new byte[]{0x00,0x00});

        if (MyApplication.instance.userInfo.isLearned()) {
            SocketRequester.getInstance().send(gateway.getIp(), Gateway.LAN_TCP_PORT, data, new SocketRequester.ResultCallback<MessageParser.Packet>() {
                @Override
                public void onSuccess(MessageParser.Packet packet) {
                    // Replies with fewer than 3 payload bytes are ignored, which leaves the
                    // gateway's status unchanged.
                    byte[] ret=packet.payload;
                    if(ret.length<3)
                        return;

                    // The first payload byte, read unsigned, becomes the status, and
                    // getStatusParamByData builds the parameter array whose first byte the garage
                    // row uses to pick its icon.
                    gateway.setStatus(BitUtil.unsignedByteToInt(ret[0]));
                    gateway.setStatusParam(gateway.getStatusParamByData(ret));
                    notifyDataSetChanged();
                }

                @Override
                public void onError(Integer error) {
                    AppUtils.showToast(activity, activity.getString(R.string.TS_设备无应答));
                }
            }, 5);
        } else {
            NetSender.sendToGateway(data, seq, new ResultCallback() {

                @Override
                public void onFailure(Integer errorCode) {
                    AppUtils.showToast(activity, activity.getString(R.string.TS_设备无应答));
                }

                @Override
                public void onResult(Object result, MessageParser.Packet packet) {
                    // Same reply handling as the LAN branch, so the row looks the same whichever
                    // route carried the command.
                    byte[] ret=packet.payload;
                    if(ret.length<3)
                        return;

                    gateway.setStatus(BitUtil.unsignedByteToInt(ret[0]));
                    gateway.setStatusParam(gateway.getStatusParamByData(ret));
                    notifyDataSetChanged();
                }
            }, 5, gateway);
        }
    }

    /**
     * Sends an RGB control type with its parameter bytes, always through NetSender, behind a
     * progress dialog that either callback closes. The gateway model is not changed on success or
     * failure.
     */
    private void sendRgbCommand(int controlType, byte[] param, final Gateway gateway) {
        short seq = FrameCodec.nextSequence();
        byte[] data = Gateway.gatewayRGBController(seq, gateway, controlType, param);

        final KProgressHUD progressHud = AppUtils.createProgressDialog(activity, activity.getString(R.string.TS_请稍后));
        NetSender.sendToGateway(data, seq, new ResultCallback() {

            @Override
            public void onFailure(Integer errorCode) {
                progressHud.dismiss();
                AppUtils.showToast(activity, activity.getString(R.string.TS_设备无应答));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                progressHud.dismiss();
            }
        }, 5, gateway);

    }

    /**
     * Sets a device's on/off state from its checkbox. The checkbox has already toggled by the time
     * this runs, so a failure flips it back and shows a toast; success writes 1 or 0 into the
     * device so later rebinds show the same state.
     */
    protected void sendTransOnOff(final RFDev rfDev, final boolean onOrOff, final CheckBox checkBox,final Gateway gateway) {
        short seq = FrameCodec.nextSequence();
        byte[] data = RFDev.getSendTransOnOrOff(rfDev.getId(), (onOrOff ? 0x01 : 0x00), seq, gateway);
        final KProgressHUD progressHud = AppUtils.createWaitDialog(activity);
        NetSender.sendToGateway(data, seq, new ResultCallback() {

            @Override
            public void onFailure(Integer errorCode) {
                progressHud.dismiss();
                // Flipping the current checked state undoes the toggle made by the tap, so the box
                // again matches the device's onOrOff value.
                checkBox.setChecked(!checkBox.isChecked());
                AppUtils.showToast(activity, DeviceErrorMessages.getErrorMessageOr(errorCode, activity.getString(R.string.TS_设备无应答)));
            }

            @Override
            public void onResult(Object result, MessageParser.Packet packet) {
                progressHud.dismiss();

                if(onOrOff){
                    rfDev.setOnOrOff(1);
                }else{
                    rfDev.setOnOrOff(0);
                }

            }
        },5, gateway);
    }

    /**
     * Builds a group row in one of four layouts chosen by getGroupViewType. Each branch inflates
     * its own layout only when no view is passed in and stores a holder in the tag. The cast of
     * the tag assumes a recycled view comes from the same branch, which needs reuse to be keyed by
     * the group view type.
     */
    @Override
    public View getGroupView(final int position, View view, ViewGroup viewGroup) {

        // The gateway is final so the click listeners below capture this row's gateway and not
        // whatever the recycled view showed before.
        final Gateway gateway = gateways.get(position);
        /**
         * RF总控及RGB网关视图
         */
        if (getGroupViewType(position) == 0) {

            GatewayViewHolder viewHolder;
            final View mView;
            if (view == null) {
                // Inflated with no parent; the list attaches the returned view itself.
                mView = inflater
                        .inflate(R.layout.dev_list_main_wifi_item,
                                null);

                viewHolder = new GatewayViewHolder();
                viewHolder.itemLayout = mView.findViewById(R.id.list_item_layout);


                viewHolder.picImage = mView.findViewById(R.id.pic_imageView_img);
                viewHolder.picIcon = mView.findViewById(R.id.pic_imageView);
                viewHolder.nameText = mView.findViewById(R.id.dev_name_text);

                viewHolder.switchImage = mView.findViewById(R.id.switch_on_off_img);

                viewHolder.bottomLayout = mView.findViewById(R.id.bottom_layout);
                viewHolder.arrowFont = mView.findViewById(R.id.arrow_font);
                viewHolder.shareTag=mView.findViewById(R.id.share_tag);
                mView.setTag(viewHolder);
            } else {
                mView = view;
                viewHolder = (GatewayViewHolder) mView.getTag();
            }

            // The null test comes first because getShareFlag returns an object that is unboxed by
            // the comparison. Flag 1 shows share_to, flag 2 shows share_from, and any other value
            // hides the tag; the hide branch is needed because a recycled row may still show a
            // tag.
            if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==1) {
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_to));
            }else if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==2){
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_from));
            }else{
                viewHolder.shareTag.setVisibility(View.GONE);
            }
            // Final copy of the holder so the switch listener can swap the icon without a rebind.
            final GatewayViewHolder holderCopy=viewHolder;
            // Online state is read once and used for the background, the switch icon and whether a
            // listener is attached.
            final boolean onLine=gateway.isCheckOnline();

            // The arrow text shows whether this group index is in selectedPositions, that is,
            // expanded.
            if(selectedPositions.contains(position)){
                viewHolder.arrowFont.setText(activity.getString(R.string.doubleright1icn1));
            }else{
                viewHolder.arrowFont.setText(activity.getString(R.string.doublerighticn1));
            }

            if(onLine){
                viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_online_zf));
            }else{
               viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_offline_zf));
            }

            /***
             * 部分类型隐藏切换按钮。
             */

            if(gateway.getType() == 4||gateway.getType() == 5||gateway.getType() == 9||gateway.getType() == 15
                    ||gateway.getType() == 45){
                // Visibility is set both ways on every bind because recycled rows keep their last
                // value. In this branch an offline row of a hidden type keeps its switch hidden.
                viewHolder.switchImage.setVisibility(View.GONE);
            }else{
                viewHolder.switchImage.setVisibility(View.VISIBLE);
            }

            if(!onLine){
                viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_offline));
            }else {
                if (gateway.getStatus() == 0) {
                    viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_off));
                } else {
                    viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_on));
                }
            }
            if(!onLine){
                // Clearing the listener stops a recycled row from keeping an online gateway's
                // toggle after it is bound to an offline gateway.
                viewHolder.switchImage.setOnClickListener(null);
            }else {
                viewHolder.switchImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only status 1 counts as on here: it becomes 0 and sends GW_OFF, and any
                        // other value becomes 1 and sends GW_ON. The model and icon change before
                        // the command is sent.
                        if (gateway.getStatus() == 1) {
                            gateway.setStatus(0);
                            holderCopy.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_off));
                            sendSwitchCommand(GatewayUtil.GW_OFF, gateway);
                        } else {
                            gateway.setStatus(1);
                            holderCopy.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_on));
                            sendSwitchCommand(GatewayUtil.GW_ON, gateway);
                        }

                    }
                });
            }

            viewHolder.nameText.setText(gateway.getDev().getDeviceName());

            // RGB gateways show their picture in picImage and the others in picIcon;
            // gatewayDevicePic gets null for whichever target is hidden.
            if (GatewayUtil.isRGB(gateway.getType())) {
                viewHolder.picIcon.setVisibility(View.GONE);
                viewHolder.picImage.setVisibility(View.VISIBLE);
                GatewayUtil.gatewayDevicePic(gateway.getType(),onLine,activity,null,viewHolder.picImage);
            } else {
                viewHolder.picIcon.setVisibility(View.VISIBLE);
                viewHolder.picImage.setVisibility(View.GONE);
                GatewayUtil.gatewayDevicePic(gateway.getType(),onLine,activity,viewHolder.picIcon,null);
            }

            // Tapping the bottom bar toggles expansion. Expanded groups collapse at once; RGB
            // groups expand at once because their single child needs no data; RF groups must be
            // online and expand either from their cached device list or after loadRfDevs succeeds.
            viewHolder.bottomLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPositions.contains(position)) {
                        // Wrapping in Integer removes by value: with selectedPositions holding [3]
                        // and position 3, remove(3) would look for a fourth element, while
                        // remove(Integer 3) removes the stored 3.
                        selectedPositions.remove(new Integer(position));
                        notifyDataSetChanged();
                    } else {
                        if (GatewayUtil.isRGB(gateway.getType())) {
                            selectedPositions.add(position);
                            notifyDataSetChanged();
                        } else {
                           // This reads the gateway's current online state, not the value captured
                           // when the row was bound.
                           if(!gateway.isCheckOnline()){
                               AppUtils.showToast(activity, activity.getString(R.string.TS_连接网关失败请检查网络设置));
                               return;
                           }

                            if (gateway.getRfDevs() != null) {
                                selectedPositions.add(position);
                                notifyDataSetChanged();
                            } else {
                                // Expansion is left to the reply; if the request fails the group
                                // stays collapsed.
                                loadRfDevs(position, gateway);
                            }
                        }
                    }

                }
            });
            return mView;

        }else if(getGroupViewType(position)==2){
            // Rows for type 2 have up and down buttons instead of a switch, and these buttons do
            // not change any status.
            CurtainGatewayViewHolder viewHolder;
            final View mView;
            if(view==null){
                mView=inflater.inflate(R.layout.dev_list_main_wifi_item_curtain,null);
                viewHolder=new CurtainGatewayViewHolder();
                viewHolder.itemLayout=mView.findViewById(R.id.list_item_layout);
                viewHolder.picIcon=mView.findViewById(R.id.pic_imageView);
                viewHolder.nameText=mView.findViewById(R.id.dev_name_text);
                viewHolder.offlineImage = mView.findViewById(R.id.switch_offline_img);
                viewHolder.upImage=mView.findViewById(R.id.up_img);
                viewHolder.downImage=mView.findViewById(R.id.down_img);
                viewHolder.upDownLayout=mView.findViewById(R.id.up_down_layout);
                viewHolder.shareTag=mView.findViewById(R.id.share_tag);
                mView.setTag(viewHolder);
            }else{
                mView=view;
                viewHolder=(CurtainGatewayViewHolder)mView.getTag();
            }
            if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==1) {
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_to));
            }else if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==2){
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_from));
            }else{
                viewHolder.shareTag.setVisibility(View.GONE);
            }

            final boolean isOnLine= gateway.isCheckOnline();

            if(isOnLine) {
                viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_online));
            }else{
                viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_offline));
            }

            
            // Offline rows swap the up/down buttons for the offline image; both visibilities are
            // set because the row may be recycled.
            if(!isOnLine){
            	viewHolder.offlineImage.setVisibility(View.VISIBLE);
            	viewHolder.upDownLayout.setVisibility(View.GONE);
            }else{
            	viewHolder.offlineImage.setVisibility(View.GONE);
            	viewHolder.upDownLayout.setVisibility(View.VISIBLE);
            }
            
            // Listeners are attached whatever the online state, but offline rows hide the layout
            // that contains the buttons.
            viewHolder.upImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Up and down reuse sendSwitchCommand, so they follow the same LAN or
                    // NetSender route as on/off.
                    sendSwitchCommand(GatewayUtil.GW_UP, gateway);
                }
            });
            viewHolder.downImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendSwitchCommand(GatewayUtil.GW_DOWN, gateway);
                }
            });
            viewHolder.nameText.setText(gateway.getDev().getDeviceName());
            
            GatewayUtil.gatewayDevicePic(gateway.getType(),isOnLine,activity,viewHolder.picIcon,null);
            
            return mView;
        }else if(getGroupViewType(position)==3){
            /**
             * 车库视图
             */
            GarageViewHolder viewHolder;
            // Garage row, type 3. It has no expansion and no optimistic state change.
            final View mView;
            if (view == null) {
                mView = inflater
                        .inflate(R.layout.dev_list_main_wifi_garage_item,
                                null);

                viewHolder = new GarageViewHolder();
                viewHolder.itemLayout = mView.findViewById(R.id.list_item_layout);
                viewHolder.picIcon = mView.findViewById(R.id.pic_imageView);
                viewHolder.nameText = mView.findViewById(R.id.dev_name_text);
                viewHolder.switchImage= mView.findViewById(R.id.switch_on_off_img);
                viewHolder.shareTag=mView.findViewById(R.id.share_tag);

                mView.setTag(viewHolder);
            } else {
                mView = view;
                viewHolder = (GarageViewHolder) mView.getTag();
            }

            if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==1) {
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_to));
            }else if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==2){
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_from));
            }else{
                viewHolder.shareTag.setVisibility(View.GONE);
            }

            final boolean isOnLine= gateway.isCheckOnline();

            if(isOnLine) {
                viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_online));
            }else{
                viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_offline));
            }

            // Offline garage rows show the offline switch and force it visible.
            if(!isOnLine){
                viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_offline));
                viewHolder.switchImage.setVisibility(View.VISIBLE);
            }else{
            	
            	//車庫status 0x03: 打開狀態
            	int stats = BitUtil.unsignedByteToInt(gateway.getStatusParam()[0]);
                // Needs a non-empty statusParam when the gateway is online. It is read unsigned,
                // so a stored byte of 0x03 gives 3 and selects the on drawable, and any other
                // value selects the off drawable.
                if(stats == 3){
                    viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_control_garage_on_xml));
				}else{
					viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_control_garage_off_xml));
				}
            }

            if(!isOnLine){
                // No listener while offline. Online taps go through the five-second throttle, and
                // the icon changes only when a reply updates the model and triggers a redraw.
                viewHolder.switchImage.setOnClickListener(null);
            }else {
                viewHolder.switchImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendGarageCommand(gateway);
                    }
                });
            }
            viewHolder.nameText.setText(gateway.getDev().getDeviceName());

            GatewayUtil.gatewayDevicePic(gateway.getType(),isOnLine,activity,viewHolder.picIcon,null);

            return mView;
        }else{
            // Type 1 rows, a plain switch with no children.
            SwitchGatewayViewHolder viewHolder;
            final View mView;
            if(view==null){
                mView=inflater.inflate(R.layout.dev_list_main_wifi_item1,null);
                viewHolder=new SwitchGatewayViewHolder();
                viewHolder.itemLayout=mView.findViewById(R.id.list_item_layout);
                viewHolder.picIcon=mView.findViewById(R.id.pic_imageView);
                viewHolder.nameText=mView.findViewById(R.id.dev_name_text);

                viewHolder.switchImage = mView.findViewById(R.id.switch_on_off_img);
                viewHolder.shareTag=mView.findViewById(R.id.share_tag);

                mView.setTag(viewHolder);
            }else{
                mView=view;
                viewHolder=(SwitchGatewayViewHolder)mView.getTag();
            }
            if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==1) {
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_to));
            }else if(gateway.getDev().getShareFlag() != null && gateway.getDev().getShareFlag()==2){
                viewHolder.shareTag.setVisibility(View.VISIBLE);
                viewHolder.shareTag.setImageDrawable(activity.getResources().getDrawable(R.drawable.share_from));
            }else{
                viewHolder.shareTag.setVisibility(View.GONE);
            }
            final SwitchGatewayViewHolder holderCopy=viewHolder;

            final boolean isOnLine= gateway.isCheckOnline();

            if(isOnLine) {
                viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_online));
            }else{
                viewHolder.itemLayout.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.new_wifi_gw_item_bg_offline));
            }

            /***
             * 部分类型隐藏切换按钮。
             */

            if(gateway.getType() == 4||gateway.getType() == 5||gateway.getType() == 9||gateway.getType() == 15
                    ||gateway.getType() == 45){
                viewHolder.switchImage.setVisibility(View.GONE);
            }else{
                viewHolder.switchImage.setVisibility(View.VISIBLE);
            }

            // Forcing VISIBLE when offline overrides the type-based hide above, so offline rows of
            // those types still show the offline icon, unlike the expandable branch.
            if(!isOnLine){
                viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_offline));
                viewHolder.switchImage.setVisibility(View.VISIBLE);
            }else{
                if(gateway.getStatus()==0){
                    viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_off));
                }else{
                    viewHolder.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_on));
                }
            }

            if(!isOnLine){
                viewHolder.switchImage.setOnClickListener(null);
            }else {
                // Same optimistic toggle as in the expandable branch: status 1 sends GW_OFF, and
                // any other value sends GW_ON.
                viewHolder.switchImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(gateway.getStatus()==1){
                            gateway.setStatus(0);
                            holderCopy.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_off));
                            sendSwitchCommand(GatewayUtil.GW_OFF,gateway);
                        }else{
                            gateway.setStatus(1);
                            holderCopy.switchImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.new_switch_on));
                            sendSwitchCommand(GatewayUtil.GW_ON,gateway);
                        }
                    }
                });
            }
            viewHolder.nameText.setText(gateway.getDev().getDeviceName());
            GatewayUtil.gatewayDevicePic(gateway.getType(),isOnLine,activity,viewHolder.picIcon,null);
            return mView;
        }
    }

    /**
     * The order of the tests matters: a type that matches the RF or RGB test gets 0 before the
     * up/down test or the type 18 check is tried. The results 0, 1, 2 and 3 fit within
     * getGroupTypeCount.
     */
    @Override
    public int getGroupViewType(int position) {
        Gateway gateway = gateways.get(position);
        if (GatewayUtil.isRFDevs(gateway.getType()) || GatewayUtil.isRGB(gateway.getType())) {
            return 0;
        } else if(GatewayUtil.isUpDown(gateway.getType())){
            return 2;
        }else if(gateway.getType() == 18) {
            return 3;
        }else{
            return 1;
        }
    }


    /**
     * A collapsed group has no children. An expanded RGB group has one control row, and an
     * expanded RF group has one row per cached device, or none until loadRfDevs fills the list.
     * Example: an expanded RF gateway with 4 cached devices gives 4 child rows.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        if (!selectedPositions.contains(groupPosition)) {
            return 0;
        } else if (GatewayUtil.isRGB(gateways.get(groupPosition).getType())) {
            return 1;
        } else if (gateways.get(groupPosition).getRfDevs() == null) {
            return 0;
        } else {
            return gateways.get(groupPosition).getRfDevs().size();
        }
    }

    /**
     * Child rows are bound straight from gateways in getChildView, so no child object is produced
     * here.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    /**
     * Every child reports id 0.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds a child row: an RGB control panel for RGB gateways, or one RFDev row whose layout
     * depends on the device type from getChildViewType. Each branch inflates and tags its own
     * holder when no view is passed in, and it rebinds the listeners on every call so they capture
     * this row's gateway and device.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             View view, ViewGroup viewGroup) {
        final Gateway gateway = gateways.get(groupPosition);

        // The child view type is worked out again for each branch test, since the branches compare
        // against different enum values.
        if (getChildViewType(groupPosition, childPosition) == DeviceViewType.RGB_CTRL.getType()) {
            RgbViewHolder viewHolder;
            if (view == null) {
                view = inflater.inflate(R.layout.wifi_dev_list_rgb_item_new, null);
                viewHolder = new RgbViewHolder();
                viewHolder.brightness20 = view.findViewById(R.id.rgb_liangdu_20);
                viewHolder.brightness40 = view.findViewById(R.id.rgb_liangdu_40);
                viewHolder.brightness60 = view.findViewById(R.id.rgb_liangdu_60);
                viewHolder.brightness80 = view.findViewById(R.id.rgb_liangdu_80);

                viewHolder.red = view.findViewById(R.id.rgb_red);
                viewHolder.green = view.findViewById(R.id.rgb_green);
                viewHolder.blue = view.findViewById(R.id.rgb_blue);
                viewHolder.yellow = view.findViewById(R.id.rgb_yellow);
                view.setTag(viewHolder);
            } else {
                viewHolder = (RgbViewHolder) view.getTag();
            }
            // Each brightness button sends GW_TIAOGUANG with one byte, converted by
            // BitUtil.shortToByte from 20, 40, 60 or 80.
            viewHolder.brightness20.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRgbCommand(GatewayUtil.GW_TIAOGUANG, new byte[]{BitUtil.shortToByte((short) 20)}, gateway);
                }
            });
            viewHolder.brightness40.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRgbCommand(GatewayUtil.GW_TIAOGUANG, new byte[]{BitUtil.shortToByte((short) 40)}, gateway);
                }
            });
            viewHolder.brightness60.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRgbCommand(GatewayUtil.GW_TIAOGUANG, new byte[]{BitUtil.shortToByte((short) 60)}, gateway);
                }
            });

            viewHolder.brightness80.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendRgbCommand(GatewayUtil.GW_TIAOGUANG, new byte[]{BitUtil.shortToByte((short) 80)}, gateway);
                }
            });

            viewHolder.red.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Colour buttons send GW_TIAOSE with four bytes: 0x00 and then three values,
                    // here 255, 0, 0. The blue, green and yellow buttons send 0,0,255, then
                    // 0,255,0, then 255,64,0.
                    byte[] data = new byte[]{0x00, BitUtil.shortToByte((short) 255), BitUtil.shortToByte((short) 0), BitUtil.shortToByte((short) 0)};
                    sendRgbCommand(GatewayUtil.GW_TIAOSE, data, gateway);
                }
            });

            viewHolder.blue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byte[] data = new byte[]{0x00, BitUtil.shortToByte((short) 0), BitUtil.shortToByte((short) 0), BitUtil.shortToByte((short) 255)};
                    sendRgbCommand(GatewayUtil.GW_TIAOSE, data, gateway);
                }
            });

            viewHolder.green.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byte[] data = new byte[]{0x00, BitUtil.shortToByte((short) 0), BitUtil.shortToByte((short) 255), BitUtil.shortToByte((short) 0)};
                    sendRgbCommand(GatewayUtil.GW_TIAOSE, data, gateway);
                }
            });

            viewHolder.yellow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    byte[] data = new byte[]{0x00, BitUtil.shortToByte((short) 255), BitUtil.shortToByte((short) 64), BitUtil.shortToByte((short) 0)};
                    sendRgbCommand(GatewayUtil.GW_TIAOSE, data, gateway);
                }
            });

        } else {
            // childPosition is below the device list size because getChildrenCount returns that
            // size for non-RGB groups.
            final RFDev rfDev = gateway.getRfDevs().get(childPosition);

            // Dimmer rows set status 1 before MD_ON and 2 before MD_OFF. The status is not
            // restored if the command fails.
            if (getChildViewType(groupPosition, childPosition) == DeviceViewType.LEDBulbDim.getType()) {
                DimmerViewHolder viewHolder;
                if (null == view) {
                    view = inflater.inflate(R.layout.rf_dev_list_dimmer_item_new, null);
                    viewHolder = new DimmerViewHolder();
                    viewHolder.iconFont = view.findViewById(R.id.pic_iconFont);
                    viewHolder.nameText = view.findViewById(R.id.device_name);
                    viewHolder.onImage = view.findViewById(R.id.switch_on_img);
                    viewHolder.offImage = view.findViewById(R.id.switch_off_img);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (DimmerViewHolder) view.getTag();
                }
                viewHolder.nameText.setText(rfDev.getName());
                viewHolder.iconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));

                viewHolder.onImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 1);
                        sendRfDevCommand(RFDevUtil.MD_ON, rfDev, gateway);
                    }
                });
                viewHolder.offImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 2);
                        sendRfDevCommand(RFDevUtil.MD_OFF, rfDev, gateway);
                    }
                });
            } else if (getChildViewType(groupPosition, childPosition) == DeviceViewType.SWITCH.getType()) {
                // Switch rows use the same 1/2 status convention with MD_ON and MD_OFF.
                SwitchViewHolder viewHolder;
                if (null == view) {
                    view = inflater.inflate(R.layout.rf_dev_list_switch_item_new, null);
                    viewHolder = new SwitchViewHolder();
                    viewHolder.iconFont = view.findViewById(R.id.pic_iconFont);
                    viewHolder.nameText = view.findViewById(R.id.device_name);
                    viewHolder.onImage = view.findViewById(R.id.switch_on_img);
                    viewHolder.offImage = view.findViewById(R.id.switch_off_img);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (SwitchViewHolder) view.getTag();
                }
                viewHolder.nameText.setText(rfDev.getName());
                viewHolder.iconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));

                viewHolder.onImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 1);
                        sendRfDevCommand(RFDevUtil.MD_ON, rfDev, gateway);
                    }
                });
                viewHolder.offImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 2);
                        sendRfDevCommand(RFDevUtil.MD_OFF, rfDev, gateway);
                    }
                });
            } else if (getChildViewType(groupPosition, childPosition) == DeviceViewType.CURTAIN.getType()) {
                // Curtain rows set status 1 for MD_UP and 2 for MD_DOWN before sending.
                CurtainViewHolder viewHolder;
                if (null == view) {
                    view = inflater.inflate(R.layout.rf_dev_list_curtain_item_new, null);
                    viewHolder = new CurtainViewHolder();
                    viewHolder.iconFont = view.findViewById(R.id.pic_iconFont);
                    viewHolder.nameText = view.findViewById(R.id.device_name);
                    viewHolder.upImage = view.findViewById(R.id.up);
                    viewHolder.downImage = view.findViewById(R.id.down);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (CurtainViewHolder) view.getTag();
                }
                viewHolder.nameText.setText(rfDev.getName());
                viewHolder.iconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));

                viewHolder.upImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 1);
                        sendRfDevCommand(RFDevUtil.MD_UP, rfDev, gateway);
                    }
                });
                viewHolder.downImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 2);
                        sendRfDevCommand(RFDevUtil.MD_DOWN, rfDev, gateway);
                    }
                });
            } else if (getChildViewType(groupPosition, childPosition) == DeviceViewType.TEMP.getType()) {
                // Temperature rows map the on button to MD_HIGH and the off button to MD_LOW,
                // again with status 1 and 2.
                TempViewHolder viewHolder;
                if (null == view) {
                    view = inflater.inflate(R.layout.rf_dev_list_temp_item_new, null);
                    viewHolder = new TempViewHolder();
                    viewHolder.iconFont = view.findViewById(R.id.pic_iconFont);
                    viewHolder.nameText = view.findViewById(R.id.device_name);
                    viewHolder.onImage = view.findViewById(R.id.on);
                    viewHolder.offImage = view.findViewById(R.id.off);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (TempViewHolder) view.getTag();
                }
                viewHolder.nameText.setText(rfDev.getName());
                viewHolder.iconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));

                viewHolder.onImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 1);
                        sendRfDevCommand(RFDevUtil.MD_HIGH, rfDev, gateway);
                    }
                });
                viewHolder.offImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        rfDev.setStatus((byte) 2);
                        sendRfDevCommand(RFDevUtil.MD_LOW, rfDev, gateway);
                    }
                });
            } else if (getChildViewType(groupPosition, childPosition) == DeviceViewType.TRANS.getType()) {
                // Rows whose device type is 0x80 or higher. Their state lives in onOrOff, not in
                // status, and the checkbox both shows and drives it.
                TransViewHolder viewHolder;
                if (null == view) {
                    view = inflater.inflate(R.layout.rf_dev_list_trans_item_new, null);
                    viewHolder = new TransViewHolder();
                    viewHolder.iconFont = view.findViewById(R.id.pic_iconFont);
                    viewHolder.nameText = view.findViewById(R.id.device_name);
                    viewHolder.pairStatusLayout = view.findViewById(R.id.pair_status_linear);
                    viewHolder.onOffCheckBox = view.findViewById(R.id.onoff_checkBox);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (TransViewHolder) view.getTag();
                }
                viewHolder.nameText.setText(rfDev.getName());
                viewHolder.iconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));

                // The pairing layout is hidden on every bind.
                viewHolder.pairStatusLayout.setVisibility(View.GONE);
                // Any onOrOff value of 1 or more counts as on; for example 2 shows checked, and 0
                // shows unchecked.
                if (rfDev.getOnOrOff() >= 1) {
                    viewHolder.onOffCheckBox.setChecked(true);
                } else {
                    viewHolder.onOffCheckBox.setChecked(false);
                }

                final TransViewHolder holderCopy = viewHolder;
                viewHolder.onOffCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A CheckBox toggles itself before its click listener runs, so isChecked
                        // already holds the state the user asked for.
                        if (holderCopy.onOffCheckBox.isChecked()) {
                            sendTransOnOff(rfDev, true, holderCopy.onOffCheckBox, gateway);
                        } else {
                            sendTransOnOff(rfDev, false, holderCopy.onOffCheckBox, gateway);
                        }
                    }
                });
            } else if (getChildViewType(groupPosition, childPosition) == DeviceViewType.ALARM.getType()) {
                AlarmViewHolder viewHolder;
                if (null == view) {
                    view = inflater.inflate(R.layout.rf_dev_list_alarm_item_new, null);
                    viewHolder = new AlarmViewHolder();
                    viewHolder.iconFont = view.findViewById(R.id.pic_iconFont);
                    viewHolder.nameText = view.findViewById(R.id.device_name);
                    viewHolder.stopFont = view.findViewById(R.id.stop);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (AlarmViewHolder) view.getTag();
                }
                viewHolder.nameText.setText(rfDev.getName());
                viewHolder.iconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));

                // The stop control is hidden on each bind, but its listener still sends raw
                // command code 2 if it is ever shown.
                viewHolder.stopFont.setVisibility(View.GONE);
                viewHolder.stopFont.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendRfDevCommand(2, rfDev, gateway);
                    }
                });
            } else {
                // Any other device type uses the switch layout with both buttons hidden, so the
                // row shows only the name and the icon.
                SwitchViewHolder viewHolder;
                if (null == view) {
                    view = inflater.inflate(R.layout.rf_dev_list_switch_item_new, null);
                    viewHolder = new SwitchViewHolder();
                    viewHolder.iconFont = view.findViewById(R.id.pic_iconFont);
                    viewHolder.nameText = view.findViewById(R.id.device_name);
                    viewHolder.onImage = view.findViewById(R.id.switch_on_img);
                    viewHolder.offImage = view.findViewById(R.id.switch_off_img);
                    view.setTag(viewHolder);
                } else {
                    viewHolder = (SwitchViewHolder) view.getTag();
                }
                viewHolder.nameText.setText(rfDev.getName());
                viewHolder.iconFont.setText(RFDevUtil.devTypeToIconFont(rfDev.getTypeInt()));

                viewHolder.onImage.setVisibility(View.GONE);
                viewHolder.offImage.setVisibility(View.GONE);
            }

        }
        return view;
    }

    /**
     * Maps a child to a DeviceViewType value. RGB gateways give RGB_CTRL. A null or empty device
     * list gives SWITCH. Otherwise the device type decides: 0x01, 0x02 and 0x20 give SWITCH, 0x03
     * CURTAIN, 0x04 TEMP, 0x09 and 0x0a LEDBulbDim, 0x80 and above TRANS, and anything else
     * SWITCH. Example: 0x85 gives TRANS, value 5.
     */
    @Override
    public int getChildViewType(int groupPosition, int childPosition) {
        Gateway gateway = gateways.get(groupPosition);

        if (GatewayUtil.isRGB(gateway.getType())) {
            return DeviceViewType.RGB_CTRL.getType();
        } else if (gateway.getRfDevs() == null || gateway.getRfDevs().size() == 0) {
            return DeviceViewType.SWITCH.getType();
        } else {
            RFDev rfDev = gateway.getRfDevs().get(childPosition);
            if (rfDev.getTypeInt() == 0x01 || rfDev.getTypeInt() == 0x20
                    || rfDev.getTypeInt() == 0x02) {
                return DeviceViewType.SWITCH.getType();
            } else if (rfDev.getTypeInt() == 0x03) {
                return DeviceViewType.CURTAIN.getType();
            } else if (rfDev.getTypeInt() == 0x04) {
                return DeviceViewType.TEMP.getType();
            } else if (rfDev.getTypeInt() == 0x09 || rfDev.getTypeInt() == 0x0a) {
                return DeviceViewType.LEDBulbDim.getType();
            } else if (rfDev.getTypeInt() >= 0x80) {
                return DeviceViewType.TRANS.getType();
            } else {
                return DeviceViewType.SWITCH.getType();
            }
        }
    }

    @Override
    public int getGroupCount() {
        // A null list counts as zero groups.
        return gateways == null ? 0 : gateways.size();
    }

    @Override
    public int getChildTypeCount() {
        // Matches the eight DeviceViewType values 0 to 7; every child type returned must stay
        // below this count.
        return 8;
    }

    @Override
    public int getGroupTypeCount() {
        // Matches the four values 0 to 3 that getGroupViewType returns.
        return 4;
    }

    /**
     * Child row kinds. The numbers are used directly as view type ids, so they must stay unique
     * and within 0 to getChildTypeCount() minus one.
     */
    private enum DeviceViewType {

        RGB_CTRL(0x00), SWITCH(0x01), DIMMER(0x02), CURTAIN(0x03), ALARM(0x04), TRANS(
                0x05), TEMP(0x06), LEDBulbDim(0x07);

        private int type;

        DeviceViewType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

    }

    /**
     * Views of the RGB control row. The four brightness views and the four colour views each send
     * one fixed command.
     */
    private class RgbViewHolder {
        LinearLayout brightness20;
        LinearLayout brightness40;
        LinearLayout brightness60;
        LinearLayout brightness80;
        View red;
        View green;
        View blue;
        View yellow;
    }

    private class DimmerViewHolder {
        FontTextView iconFont;
        TextView nameText;
        ImageView onImage;
        ImageView offImage;
    }

    private class SwitchViewHolder {
        FontTextView iconFont;
        TextView nameText;
        ImageView onImage;
        ImageView offImage;
    }

    /**
     * Views of the expandable group row. picImage is used for RGB gateways and picIcon for the
     * others, bottomLayout toggles expansion, and arrowFont shows the expanded state.
     */
    private class GatewayViewHolder {
        ImageView picImage;
        RelativeLayout itemLayout;
        FontTextView picIcon;
        TextView nameText;
        ImageView switchImage;
        RelativeLayout bottomLayout;
        FontTextView arrowFont;
        ImageView shareTag;
    }

    private class SwitchGatewayViewHolder {
        RelativeLayout itemLayout;
        FontTextView picIcon;
        TextView nameText;
        ImageView switchImage;
        ImageView shareTag;
    }
    /**
     * Views of the up/down group row; offlineImage and upDownLayout are shown one at a time
     * depending on online state.
     */
    private class CurtainGatewayViewHolder {
        RelativeLayout itemLayout;
        FontTextView picIcon;
        TextView nameText;
        ImageView offlineImage;
        ImageView upImage;
        ImageView downImage;
        LinearLayout upDownLayout;
        ImageView shareTag;
    }
    /**
     * Views of the garage group row, whose switchImage shows the state taken from statusParam.
     */
    private class GarageViewHolder{
        RelativeLayout itemLayout;
        FontTextView picIcon;
        TextView nameText;
        ImageView switchImage;
        ImageView shareTag;
    }

    private class CurtainViewHolder {
        FontTextView iconFont;
        TextView nameText;
        ImageView upImage;
        ImageView downImage;
    }

    private class TempViewHolder {
        FontTextView iconFont;
        TextView nameText;
        ImageView onImage;
        ImageView offImage;
    }

    /**
     * Views of the on/off row; onOffCheckBox is reverted by sendTransOnOff when the command fails.
     */
    private class TransViewHolder {
        FontTextView iconFont;
        TextView nameText;
        LinearLayout pairStatusLayout;
        CheckBox onOffCheckBox;
    }

    /**
     * Views of the alarm row; stopFont is hidden on every bind.
     */
    private class AlarmViewHolder {
        FontTextView iconFont;
        TextView nameText;
        FontTextView stopFont;
    }

}
