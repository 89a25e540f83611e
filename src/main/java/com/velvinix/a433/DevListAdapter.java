/*
 * Binds a list of RFDev records to list rows, choosing a row layout per device type and wiring the
 * row buttons to send commands through the current gateway. getItemViewType maps a device's type
 * code to a view type. getView then inflates or reuses the matching layout, fills in the name and
 * icon, and attaches click listeners that call sendControl or sendTransOnOff. Both senders build a
 * frame with a fresh sequence number and the gateway from GatewayCache, create a wait dialog, and
 * dismiss it in each callback. One busy flag, shared by every row, makes the control listeners
 * ignore clicks while a sendControl request is unanswered.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class DevListAdapter extends BaseAdapter {

    /**
     * Starts as an empty list so getCount and getView work before setDevices is called. setDevices
     * may replace it with null, which getCount treats as zero rows.
     */
    private List<RFDev> devices = new ArrayList<>();

    private LayoutInflater inflater;

    /**
     * Serves as the context for inflation, wait dialogs, toasts and the fallback error string.
     */
    private Activity activity;

    public DevListAdapter(Activity activity) {
        super();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
    }

    /**
     * Returns the stored list itself. Callers such as the fragment index into it by row position,
     * because getItem returns null.
     */
    public List<RFDev> getDevices() {
        return devices;
    }

    /**
     * Keeps the caller's list reference. Rows are redrawn only after notifyDataSetChanged.
     */
    public void setDevices(List<RFDev> devices) {
        this.devices = devices;
    }

    /**
     * Set to true by sendControl and cleared by either of its callbacks. Every listener that calls
     * sendControl returns early while it is true. sendTransOnOff neither reads nor sets it.
     */
    private boolean busy = false;

    /**
     * Sends one control value for a device: MD_ON, MD_OFF, MD_UP, MD_DOWN, or the raw 2 from the
     * stop button. The same sequence number goes into the frame and to NetSender, so the reply is
     * tied to this request. Neither callback changes the device model; the status byte is set by
     * the click listener before this call.
     */
    private void sendControl(int onoff, final RFDev rfDev) {
        busy = true;
        short seq = FrameCodec.nextSequence();
        byte[] cmd = RFDev.getSendDevController(
                rfDev.getId(),
                onoff,
                seq,
                GatewayCache.getInstance().getCurrentGateway());
        // The dialog is created before the send so that both callbacks can dismiss it.
        final KProgressHUD progressHUD = AppUtils.createWaitDialog(activity);
        NetSender.sendAuto(cmd, seq,
                new ResultCallback() {
                    @Override
                    public void onFailure(Integer error) {
                        progressHUD.dismiss();
                        busy = false;
                        // The localized no-response text is passed to DeviceErrorMessages as the
                        // alternative to a code-specific message.
                        String msg = DeviceErrorMessages.getErrorMessageOr(error, activity.getString(R.string.TS_设备无应答));
                        AppUtils.showToast(activity, msg);
                    }

                    @Override
                    public void onResult(Object data, MessageParser.Packet packet) {
                        progressHUD.dismiss();
                        // busy is cleared here and in onFailure. Until one of them runs, every
                        // control button in the list ignores clicks.
                        busy = false;
                    }
                }, 5, GatewayCache.getInstance().getCurrentGateway(), NetSender.Transport.AUTO, false);
    }

    /**
     * Sends an on/off frame for a transmitter row. The click has already toggled the checkbox, so
     * a failure flips it back. A success only writes 1 or 0 into the model's onOrOff, which
     * matches the >= 1 test used when the row is drawn.
     */
    protected void sendTransOnOff(final RFDev rfDev, final boolean isOn, final CheckBox checkbox) {
        final short seq = FrameCodec.nextSequence();
        byte[] cmd = RFDev.getSendTransOnOrOff(rfDev.getId(), isOn ? 1 : 0, seq, GatewayCache.getInstance().getCurrentGateway());
        final KProgressHUD progressHUD = AppUtils.createWaitDialog(activity);

        NetSender.sendToGateway(cmd, seq, new ResultCallback() {
            @Override
            public void onFailure(Integer error) {
                progressHUD.dismiss();
                // Example: the box was off and the user taps it, so it becomes checked and isOn is
                // true. On failure it is set back to unchecked.
                checkbox.setChecked(!checkbox.isChecked());

                String msg = DeviceErrorMessages.getErrorMessageOr(error, activity.getString(R.string.TS_设备无应答));
                AppUtils.showToast(activity, msg);
            }

            @Override
            public void onResult(Object data, MessageParser.Packet packet) {
                progressHUD.dismiss();

                if (isOn) {
                    rfDev.setOnOrOff(1);
                } else {
                    rfDev.setOnOrOff(0);
                }
            }
        }, 5, GatewayCache.getInstance().getCurrentGateway());
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so getView is never asked for a position in it.
        return devices == null ? 0 : devices.size();
    }

    @Override
    public Object getItem(int i) {
        // No item object is exposed; row data is read through getDevices by position.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * These are the integer codes that getItemViewType returns. ListView uses each code as an
     * index into its recycle bins, so every code must stay below getViewTypeCount (8); the highest
     * here is 7.
     */
    private enum DevViewType {
        SWITCH(1),
        DIMMER(2),
        CURTAIN(3),

        ALARM(4),

        TRANS(5),

        TEMP(6),
        LEDBulbDim(7);

        private int type;

        DevViewType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }


    @Override
    public int getItemViewType(int position) {
        // The checks run in order. Switch, CallPlice and Dimmer share the switch row. The
        // TRANSMITTER test uses >=, so any code at or above it that matched nothing earlier gets
        // the transmitter row; anything else falls back to SWITCH. Example: a Curtain device
        // returns 3 and is drawn with dev_list_curtain_item_new.
        RFDev dev = devices.get(position);
        if (dev.getTypeInt() == RFDevUtil.Switch || dev.getTypeInt() == RFDevUtil.CallPlice || dev.getTypeInt() == RFDevUtil.Dimmer) {
            return DevViewType.SWITCH.getType();
        } else if (dev.getTypeInt() == RFDevUtil.Curtain) {
            return DevViewType.CURTAIN.getType();
        } else if (dev.getTypeInt() == RFDevUtil.Temp) {
            return DevViewType.TEMP.getType();
        } else if (dev.getTypeInt() == RFDevUtil.LEDBulbDim || dev.getTypeInt() == RFDevUtil.LEDBulb) {
            return DevViewType.LEDBulbDim.getType();
        } else if (dev.getTypeInt() >= RFDevUtil.TRANSMITTER) {
            return DevViewType.TRANS.getType();
        }

        return DevViewType.SWITCH.getType();
    }

    @Override
    public int getViewTypeCount() {
        // Eight types make every enum code from 1 to 7 a valid index. Rows are recycled only among
        // rows of the same type, so each getTag cast in getView gets back the holder class that
        // type created.
        return 8;
    }

    /**
     * The holder classes keep the child views found at inflation, so recycled rows skip
     * findViewById. Each holder is stored in its row's tag.
     */
    private class DimmerViewHolder {
        FontTextView icon;
        TextView name;
        ImageView onImg, offImg;
    }

    private class SwitchViewHolder {
        FontTextView icon;
        TextView name;
        ImageView onImg, offImg;
    }

    private class CurtainViewHolder {
        FontTextView icon;
        TextView name;
        ImageView upImg, downImg;
    }

    private class TempViewHolder {
        FontTextView icon;
        TextView name;
        ImageView onImg, offImg;
    }

    private class TransViewHolder {
        FontTextView icon;
        TextView name;
        LinearLayout pairStatusLayout;
        CheckBox onOffCheckBox;
    }

    private class AlarmViewHolder {
        FontTextView icon;
        TextView name;
        FontTextView stopButton;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each branch follows the same pattern. When convertView is null it inflates a new row and
        // tags a new holder; otherwise it reuses the tagged holder. It then binds the name and
        // icon and replaces the click listeners. The listeners are set on every call, not only at
        // inflation, because they capture this position's dev and a recycled row may now show
        // another device.
        final RFDev dev = devices.get(position);

        if (getItemViewType(position) == DevViewType.LEDBulbDim.getType()) {

            DimmerViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list_dimmer_item_new, null);
                viewHolder = new DimmerViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.pic_iconFont);
                viewHolder.name = convertView.findViewById(R.id.device_name);
                viewHolder.onImg = convertView.findViewById(R.id.switch_on_img);
                viewHolder.offImg = convertView.findViewById(R.id.switch_off_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (DimmerViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(dev.getName());
            viewHolder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            viewHolder.onImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    // The status byte is set to 1 before the send and 2 for off; neither
                    // sendControl callback changes it afterwards.
                    dev.setStatus((byte) 1);
                    sendControl(RFDevUtil.MD_ON, dev);
                }
            });

            viewHolder.offImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    dev.setStatus((byte) 2);
                    sendControl(RFDevUtil.MD_OFF, dev);
                }
            });

        } else if (getItemViewType(position) == DevViewType.SWITCH.getType()) {

            SwitchViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list_switch_item_new, null);
                viewHolder = new SwitchViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.pic_iconFont);
                viewHolder.name = convertView.findViewById(R.id.device_name);
                viewHolder.onImg = convertView.findViewById(R.id.switch_on_img);
                viewHolder.offImg = convertView.findViewById(R.id.switch_off_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SwitchViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(dev.getName());
            viewHolder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            viewHolder.onImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    // Same status codes as the dimmer row: 1 with MD_ON here, 2 with MD_OFF below.
                    dev.setStatus((byte) 1);
                    sendControl(RFDevUtil.MD_ON, dev);
                }
            });

            viewHolder.offImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    dev.setStatus((byte) 2);
                    sendControl(RFDevUtil.MD_OFF, dev);
                }
            });

        } else if (getItemViewType(position) == DevViewType.CURTAIN.getType()) {

            CurtainViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list_curtain_item_new, null);
                viewHolder = new CurtainViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.pic_iconFont);
                viewHolder.name = convertView.findViewById(R.id.device_name);
                viewHolder.upImg = convertView.findViewById(R.id.up);
                viewHolder.downImg = convertView.findViewById(R.id.down);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (CurtainViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(dev.getName());
            viewHolder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            viewHolder.upImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    // Curtain rows reuse the same status codes: 1 with MD_UP and 2 with MD_DOWN.
                    dev.setStatus((byte) 1);
                    sendControl(RFDevUtil.MD_UP, dev);
                }
            });

            viewHolder.downImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    dev.setStatus((byte) 2);
                    sendControl(RFDevUtil.MD_DOWN, dev);

                }
            });

        } else if (getItemViewType(position) == DevViewType.TEMP.getType()) {
            TempViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list_temp_item_new, null);
                viewHolder = new TempViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.pic_iconFont);
                viewHolder.name = convertView.findViewById(R.id.device_name);
                // The temperature layout names its buttons on and off rather than switch_on_img
                // and switch_off_img. The holder fields and commands match the switch row.
                viewHolder.onImg = convertView.findViewById(R.id.on);
                viewHolder.offImg = convertView.findViewById(R.id.off);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (TempViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(dev.getName());
            viewHolder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            viewHolder.onImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    dev.setStatus((byte) 1);
                    sendControl(RFDevUtil.MD_ON, dev);
                }
            });

            viewHolder.offImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    dev.setStatus((byte) 2);
                    sendControl(RFDevUtil.MD_OFF, dev);
                }
            });

        } else if (getItemViewType(position) == DevViewType.TRANS.getType()) {

            final TransViewHolder transViewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list_trans_item_new, null);

                transViewHolder = new TransViewHolder();
                transViewHolder.icon = convertView.findViewById(R.id.pic_iconFont);
                transViewHolder.name = convertView.findViewById(R.id.device_name);
                transViewHolder.pairStatusLayout = convertView.findViewById(R.id.pair_status_linear);
                transViewHolder.onOffCheckBox = convertView.findViewById(R.id.onoff_checkBox);
                convertView.setTag(transViewHolder);
            } else {
                transViewHolder = (TransViewHolder) convertView.getTag();
            }

            transViewHolder.name.setText(dev.getName());
            transViewHolder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            // The pairing-status area is hidden on every bind, so a recycled row never shows it.
            transViewHolder.pairStatusLayout.setVisibility(View.GONE);

            // An onOrOff value of 1 or more shows as on; 0 or less shows as off.
            if (dev.getOnOrOff() >= 1) {
                transViewHolder.onOffCheckBox.setChecked(true);
            } else {
                transViewHolder.onOffCheckBox.setChecked(false);
            }

            // The setChecked calls above do not fire an OnClickListener, so redrawing a row sends
            // no frame. When onClick runs, the checkbox already holds the toggled state, and that
            // state is what gets requested.
            transViewHolder.onOffCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (transViewHolder.onOffCheckBox.isChecked()) {
                        sendTransOnOff(dev, true, transViewHolder.onOffCheckBox);
                    } else {
                        sendTransOnOff(dev, false, transViewHolder.onOffCheckBox);
                    }
                }
            });

        } else if (getItemViewType(position) == DevViewType.ALARM.getType()) {
            AlarmViewHolder alarmViewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list_alarm_item_new, null);
                alarmViewHolder = new AlarmViewHolder();
                alarmViewHolder.icon = convertView.findViewById(R.id.pic_iconFont);
                alarmViewHolder.name = convertView.findViewById(R.id.device_name);
                alarmViewHolder.stopButton = convertView.findViewById(R.id.stop);
                convertView.setTag(alarmViewHolder);
            } else {
                alarmViewHolder = (AlarmViewHolder) convertView.getTag();
            }

            alarmViewHolder.name.setText(dev.getName());
            alarmViewHolder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            alarmViewHolder.stopButton.setVisibility(View.GONE);

            alarmViewHolder.stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (busy) {
                        return;
                    }
                    sendControl(2, dev);// 停止 数据为2
                }
            });

        } else {
            // Fallback row: the switch layout with both control images hidden, so the device is
            // listed without controls.
            SwitchViewHolder viewHolder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_list_switch_item_new, null);
                viewHolder = new SwitchViewHolder();
                viewHolder.icon = convertView.findViewById(R.id.pic_iconFont);
                viewHolder.name = convertView.findViewById(R.id.device_name);
                viewHolder.onImg = convertView.findViewById(R.id.switch_on_img);
                viewHolder.offImg = convertView.findViewById(R.id.switch_off_img);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (SwitchViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(dev.getName());
            viewHolder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            viewHolder.onImg.setVisibility(View.GONE);
            viewHolder.offImg.setVisibility(View.GONE);
        }


        return convertView;
    }

}
