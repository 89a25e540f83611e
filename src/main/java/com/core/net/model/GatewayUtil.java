/*
 * Maps integer device types to display text, a default name and type groups, and maps command
 * values to localized action labels. The Type constants are shared by every switch and predicate
 * below. A new code therefore needs a case in gatewayDevicePic and getDefName, and a term in
 * isNotGWType, or it falls to their defaults. The methods only read resources from the passed
 * Activity and write to the given views; the class holds no state beyond constants.
 */
package com.core.net.model;

import android.app.Activity;
import android.widget.ImageView;

import com.velvinix.custom.FontTextView;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

public class GatewayUtil {



    /**
     * GW_OFF and GW_ON are the cmd values that getCmdToString maps to the CMD_关闭 and CMD_打开
     * labels.
     */
    public static final int GW_OFF = 0;
    public static final int GW_ON = 1;

    /**
     * GW_PARAM_OPEN and GW_PARAM_CLOSE share the values 3 and 4 with GW_UP and GW_DOWN.
     * getCmdToString reads them from params[0] for Type18 and from cmd for other types, so the
     * same number gives a different label depending on the device type.
     */
    public static final int GW_PARAMS = 8;
    public static final int GW_PARAM_OPEN = 3;
    public static final int GW_PARAM_CLOSE = 4;
    public static final int GW_UP = 3;
    public static final int GW_DOWN = 4;
    public static final int GW_STOP = 2;

    /**
     * GW_QICAI has the same value as Type19, and GW_TIAOGUANG, GW_TIAOSE and GW_TIAOWEN equal
     * Type16, Type17 and Type18. A single switch with case labels from both sets would not compile
     * because of duplicate labels.
     */
    public static final int GW_QICAI = 0x13;

    public static final int GW_LOCK = 0X01;
    public static final int GW_UNLOCK = 0X00;

    //调光调色调温
    public static final int GW_TIAOGUANG = 0x10;
    public static final int GW_TIAOSE = 0x11;
    public static final int GW_TIAOWEN = 0x12;
    /**
     * Each TypeN constant holds N as its value, written in hex. These are the device-type codes
     * that the switches and predicates below test.
     */
    public static final int Type1 = 0x01;
    public static final int Type2 = 0x02;
    public static final int Type3 = 0x03;
    public static final int Type4 = 0x04;
    public static final int Type5 = 0x05;
    public static final int Type6 = 0x06;
    public static final int Type7 = 0x07;
    public static final int Type8 = 0x08;
    public static final int Type9 = 0x09;
    public static final int Type11 = 0x0B;
    public static final int Type12 = 0x0C;
    public static final int Type13 = 0x0D;
    public static final int Type14 = 0x0E;
    public static final int Type15 = 0x0F;
    public static final int Type16 = 0x10;
    public static final int Type17 = 0x11;
    public static final int Type18 = 0x12;
    public static final int Type19 = 0x13;
    public static final int Type20 = 0x14;
    public static final int Type33 = 0x21;
    public static final int Type34 = 0x22;
    public static final int Type35 = 0x23;
    public static final int Type36 = 0x24;
    public static final int Type41 = 0x29;
    public static final int Type42 = 0x2A;
    public static final int Type43 = 0x2B;
    public static final int Type44 = 0x2C;
    public static final int Type45 = 0x2D;
    public static final int Type46 = 0x2E;
    public static final int Type47 = 0x2F;
    public static final int Type50 = 0x32;

    /**
     * Sets the label for a device type on textView and, for Type20 and Type50 only, an online or
     * offline icon on imageView; a null view is skipped. Types grouped under one case share one
     * string. Any type without a case, Type46 included, gets R.string.WF1wficn1 like Type1. The
     * text colour then follows isGpwOn whichever branch set the label.
     */
    public static void gatewayDevicePic(int deviceType, boolean isGpwOn, Activity context, FontTextView textView, ImageView imageView) {
        switch (deviceType) {
            case Type1:
            case Type11:
            case Type16:
            case Type19:
            case Type41:
                if (textView != null)
                    textView.setText(context.getString(R.string.WF1wficn1));
                break;
            case Type2:
            case Type12:
            case Type42:
                if (textView != null)
                    textView.setText(context.getString(R.string.WF2wficn1));
                break;
            case Type3:
            case Type8:
            case Type13:
            case Type43:
                if (textView != null)
                    textView.setText(context.getString(R.string.WF3icn1));
                break;
            case Type4:
                if (textView != null)
                    textView.setText(context.getString(R.string.WF4icn1));
                break;
            case Type5:
            case Type9:
            case Type15:
            case Type45:
                if (textView != null)
                    textView.setText(context.getString(R.string.WF5icn1));
                break;
            case Type6:
                if (textView != null)
                    textView.setText(context.getString(R.string.WF6wficn1));
                break;
            case Type7:
            case Type17:
            case Type47:
                if (textView != null)
                    textView.setText(context.getString(R.string.WiFi窗帘icn1));
                break;
            case Type14:
            case Type33:
            case Type34:
            case Type35:
            case Type36:
            case Type44:
                if (textView != null)
                    textView.setText(context.getString(R.string.无转发可接收WiFiicn1));
                break;
            case Type18:
                if (textView != null)
                    textView.setText(context.getString(R.string.车库circleicn1));
                break;
            case Type20:
            case Type50:
                // the icon is only set when there is no text view
                if (textView != null) {
                    textView.setText(context.getString(R.string.WIFI20icn1));
                } else if (imageView != null) {
                    // The same isGpwOn flag that picks the text colour below picks between the
                    // online and offline drawable.
                    if (isGpwOn) {
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.new_wifi_20_icon));
                    } else {
                        imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.new_wifi_20_icon_offline));
                    }
                }
                break;
            default:
                if (textView != null)
                    textView.setText(context.getString(R.string.WF1wficn1));
                break;
        }
        if (textView != null) {
            if (isGpwOn) {
                textView.setTextColor(context.getResources().getColor(R.color.new浅黑色文字));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.new灰色文字));
            }
        }
    }


    /**
     * Passes device type -1, which matches no Type constant, so only the cmd switch decides the
     * label.
     */
    public static String getCmdToString(Activity context, int cmd) {
        return getCmdToString(context, cmd, null, -1);
    }

    /**
     * Starts from the CMD_关闭 label, so an unmatched cmd, or a Type18 params[0] other than 3 or 4,
     * still returns it. For Type18 the cmd argument is ignored. Its params must hold at least 2
     * bytes, otherwise the result is an empty string. Example: Type18 with params {0x03, 0x00}
     * gives CMD_打开; Type7 with cmd 3 gives CMD_上升.
     */
    public static String getCmdToString(Activity context, int cmd, byte[] params, int deviceType) {
        String str = context.getString(R.string.CMD_关闭);

        if (deviceType == Type18) {
            if (params != null && params.length >= 2) {
                switch (BitUtil.unsignedByteToInt(params[0])) {
                    case GatewayUtil.GW_PARAM_OPEN:
                        str = context.getString(R.string.CMD_打开);
                        break;
                    case GatewayUtil.GW_PARAM_CLOSE:
                        str = context.getString(R.string.CMD_关闭);
                        break;
                }
            } else {
                return "";
            }
        } else {
            switch (cmd) {
                case GatewayUtil.GW_OFF:
                    str = context.getString(R.string.CMD_关闭);

                    break;
                case GatewayUtil.GW_ON:
                    str = context.getString(R.string.CMD_打开);

                    break;
                case GatewayUtil.GW_UP:
                    str = context.getString(R.string.CMD_上升);

                    break;
                case GatewayUtil.GW_DOWN:
                    str = context.getString(R.string.CMD_下降);

                    break;
            }
        }

        return str;

    }


    /**
     * Returns a fixed English name per type group. Type20 and Type50 both give "Wi-Fi RGB LED",
     * and every other code, known or not (Type1 or 0x0A, for example), gives "Wi-Fi Switch".
     */
    public static String getDefName(int type) {
        switch (type) {
            case Type3:
            case Type8:
            case Type13:
            case Type43:
                return "Wi-Fi RF";
            case Type4:
            case Type5:
            case Type9:
            case Type15:
            case Type45:
                return "Wi-Fi Smart";
            case Type7:
            case Type17:
            case Type47:
                return "Wi-Fi UP/Down";
            case Type18:
                return "Wi-Fi Garage";
            case Type19:
                return "Wi-Fi Dimmer";
            case Type50:
                return "Wi-Fi RGB LED";
            case Type20:
                return "Wi-Fi RGB LED";
            default:
                return "Wi-Fi Switch";
        }
    }

    /**
     * True when type equals none of the 31 TypeN constants. For example, 0x0A gives true, while
     * Type46 gives false even though gatewayDevicePic has no case for it.
     */
    public static boolean isNotGWType(int type) {
        return type != Type1 &&
                type != Type2 &&
                type != Type3 &&
                type != Type4 &&
                type != Type5 &&
                type != Type6 &&
                type != Type7 &&
                type != Type8 &&
                type != Type9 &&
                type != Type11 &&
                type != Type12 &&
                type != Type13 &&
                type != Type14 &&
                type != Type15 &&
                type != Type16 &&
                type != Type17 &&
                type != Type18 &&
                type != Type19 &&
                type != Type20 &&
                type != Type33 &&
                type != Type34 &&
                type != Type35 &&
                type != Type36 &&
                type != Type41 &&
                type != Type42 &&
                type != Type43 &&
                type != Type44 &&
                type != Type45 &&
                type != Type46 &&
                type != Type47 &&
                type != Type50;
    }

    /**
     * Covers every type that getDefName calls "Wi-Fi RF", plus every "Wi-Fi Smart" type except
     * Type9.
     */
    public static boolean isRFDevs(int type) {
        return type == Type3 ||
                type == Type4 ||
                type == Type5 ||
                type == Type8 ||
                type == Type13 ||
                type == Type15 ||
                type == Type43 ||
                type == Type45;
    }

    /**
     * These are the same two types for which gatewayDevicePic may set the online or offline icon.
     */
    public static boolean isRGB(int type) {
        return type == GatewayUtil.Type20 || type == GatewayUtil.Type50;
    }

    /**
     * These are the same three types that share the R.string.WiFi窗帘icn1 label and the "Wi-Fi
     * UP/Down" name.
     */
    public static boolean isUpDown(int type) {
        return type == GatewayUtil.Type7 || type == GatewayUtil.Type17 || type == GatewayUtil.Type47;
    }
}
