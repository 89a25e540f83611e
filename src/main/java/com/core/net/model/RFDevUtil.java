/*
 * Maps the integer device type codes (compared against RFDev.getTypeInt) to icon strings, display
 * names, command lists, command labels and the activity classes for pairing and control. It also
 * lists which types to offer for a gateway. The MD_ command values overlap (1 and 2 mean different
 * actions for curtains, thermostats and switches), so a command can only be read together with its
 * device type, which getCMDString does. getCmdsByType gives the basic commands, and the two
 * getCmdsTo methods expand MD_LED into eight levels so that their int and String arrays line up
 * index by index. Every string comes from MyApplication.appContext, which must be set before any
 * of these methods run.
 */
package com.core.net.model;

import com.velvinix.MyApplication;
import com.velvinix.a433.AddDev433CallPliceActivity;
import com.velvinix.a433.AddDev433CurtainActivity;
import com.velvinix.a433.AddDev433DimmerActivity;
import com.velvinix.a433.AddDev433DoormagActivity;
import com.velvinix.a433.AddDev433LEDActivity;
import com.velvinix.a433.AddDev433PyroelectricActivity;
import com.velvinix.a433.AddDev433SwitchActivity;
import com.velvinix.a433.AddDev433ThermostatActivity;
import com.velvinix.a433.AddDev433TransActivity;
import com.velvinix.a433.AddDev433VibrationActivity;
import com.velvinix.a433.AddDev433WaterInducActivity;
import com.velvinix.activity.devcontrol.DevCurtainControlAcitivty;
import com.velvinix.activity.devcontrol.DevNewDimmerControlActivity;
import com.velvinix.activity.devcontrol.DevSwitchControlAcitvity;
import com.velvinix.activity.devcontrol.DevTempControlActivity;
import com.velvinix.activity.devcontrol.DevTransControlActivity;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class RFDevUtil {

    /**
     * The codes are compared with RFDev's unsigned typeInt, so the values 128 and above
     * (TRANSMITTER, SOS, and 0x84 to 0x87) are reachable. Only CallPlice (0x20) is written in hex
     * below 128.
     */
    public static final int Switch = 1;
    public static final int Dimmer = 2;
    public static final int Curtain = 3;
    public static final int Temp = 4;
    public static final int LEDBulb = 9;
    public static final int LEDBulbDim = 10;
    public static final int LEDBulbRGB = 11;
    public static final int SOS = 129;
    public static final int TRANSMITTER = 128;
    public static final int CallPlice = 0x20;
    public static final int Doormag = 0x84;
    public static final int Pyroelectric = 0x85;
    public static final int WaterInduc = 0x86;
    public static final int Vibration = 0x87;

    /**
     * The values are reused across device kinds: MD_OFF, MD_STOP, MD_DOWN and MD_LOW are all 2.
     * Whichever method reads them picks the meaning by device type, not by constant name.
     */
    public static final int MD_ON = 1;// 开/上升/高温
    public static final int MD_OFF = 2;// 关/下降/低温

    public static final int MD_STOP = 2;// 窗帘停止
    public static final int MD_UP = 1;// 窗帘上升
    public static final int MD_DOWN = 2;// 窗帘下降

    public static final int MD_HIGH = 1;// 恒温高温
    public static final int MD_LOW = 2;// 恒温低温

    /**
     * 0x10 is 16, which lies outside the level range 1 to 8, so getCMDString can tell the dimming
     * command from a level.
     */
    public static final int MD_LED = 0x10;// LED灯调光
    public static final int MD_LV1 = 1;// 第一级
    public static final int MD_LV2 = 2;
    public static final int MD_LV3 = 3;
    public static final int MD_LV4 = 4;
    public static final int MD_LV5 = 5;
    public static final int MD_LV6 = 6;
    public static final int MD_LV7 = 7;
    public static final int MD_LV8 = 8;


    /**
     * This order fixes the order of the level entries that getCmdsToIntsByType and
     * getCmdsToStingsByType produce.
     */
    public static final int[] MD_PARMS_LED = {MD_LV1, MD_LV2, MD_LV3, MD_LV4, MD_LV5, MD_LV6, MD_LV7, MD_LV8};


    /**
     * 转换器
     */
    public static String devTypeToIconFont(Integer devTypeInt) {
        // A null type gets the same icon as Switch. Types without a case, such as CallPlice or
        // LEDBulbRGB, also fall to the Switch icon, while 0 has its own unknown-device icon.
        if (devTypeInt == null) return MyApplication.appContext.getString(R.string.RF1rficn1);
        String result = "";
        switch (devTypeInt) {
            case SOS:
                result = MyApplication.appContext.getString(R.string.RF0x81icn1);
                break;
            case LEDBulb:
                result = MyApplication.appContext.getString(R.string.RF9rficn1);
                break;
            case LEDBulbDim:
                result = MyApplication.appContext.getString(R.string.RF10icn1);
                break;
            case TRANSMITTER:
                result = MyApplication.appContext.getString(R.string.遥控器1icn1);
                break;
            case Doormag:
                result = MyApplication.appContext.getString(R.string.RF0x84icn1);
                break;
            case Pyroelectric:
                result = MyApplication.appContext.getString(R.string.RF0x85icn1);
                break;
            case WaterInduc:
                result = MyApplication.appContext.getString(R.string.RF0x86icn1);
                break;
            case Vibration:
                result = MyApplication.appContext.getString(R.string.RF0x87icn1);
                break;
            case Switch:
                result = MyApplication.appContext.getString(R.string.RF1rficn1);
                break;
            case Dimmer:
                result = MyApplication.appContext.getString(R.string.RF21icn1);
                break;
            case Curtain:
                result = MyApplication.appContext.getString(R.string.RF3rficn1);
                break;
            case Temp:
                result = MyApplication.appContext.getString(R.string.RF4icn1);
                break;
            case 0:
                result = MyApplication.appContext.getString(R.string.未知设备1xicn1);
                break;
            default:
                result = MyApplication.appContext.getString(R.string.RF1rficn1);
                break;
        }
        return result;
    }

    /**
     * There is no default branch, so types such as CallPlice or LEDBulbRGB return an empty string
     * instead of a name.
     */
    public static String devTypeToString(int devTypeInt) {
        String result = "";
        switch (devTypeInt) {
            case Switch:
                result = MyApplication.appContext.getString(R.string.DEV_开关);
                break;
            case Dimmer:
                result = MyApplication.appContext.getString(R.string.DEV_调光控制器);
                break;
            case Curtain:
                result = MyApplication.appContext.getString(R.string.DEV_窗帘控制器);
                break;
            case Temp:
                result = MyApplication.appContext.getString(R.string.DEV_恒温器);
                break;
            case SOS:
                result = MyApplication.appContext.getString(R.string.DEV_多功能发射器);
                break;
            case LEDBulb:
                result = MyApplication.appContext.getString(R.string.DEV_LED灯);
                break;
            case LEDBulbDim:
                result = MyApplication.appContext.getString(R.string.DEV_调光LED灯);
                break;
            case TRANSMITTER:
                result = MyApplication.appContext.getString(R.string.DEV_遥控器);
                break;
            case Doormag:
                result = MyApplication.appContext.getString(R.string.DEV_门磁发射器);
                break;
            case Pyroelectric:
                result = MyApplication.appContext.getString(R.string.DEV_PIR发射器);
                break;
            case WaterInduc:
                result = MyApplication.appContext.getString(R.string.DEV_水浸发射器);
                break;
            case Vibration:
                result = MyApplication.appContext.getString(R.string.DEV_震动发射器);
                break;
            case 0:
                result = MyApplication.appContext.getString(R.string.XZRFSB_未知设备类型);
                break;

        }
        return result;
    }

    /**
     * 更具cmd获取指令的名字
     *
     * @param cmdDetail 第二级指令，目前只有LEDBulb调光模式有用
     */
    public static String getCMDString(int cmd, int cmdDetail, Integer devTypeInt) {
        String result = "";
        // A null type, or a cmd that matches nothing in its branch, returns the empty string.
        if (devTypeInt == null) return result;
        // devTypeInt is unboxed for each comparison, so the types are matched by value. Temp reads
        // 1/2 as high/low, Curtain as up/down, and every other type as on/off.
        if (devTypeInt == Temp) {// 温度设备是不一样的
            if (cmd == MD_HIGH) {
                result = MyApplication.appContext.getString(R.string.CMD_高温);
            }
            if (cmd == MD_LOW) {
                result = MyApplication.appContext.getString(R.string.CMD_低温);
            }
        } else if (devTypeInt == Curtain) {// 窗帘设备是不一样的
            if (cmd == MD_UP) {
                result = MyApplication.appContext.getString(R.string.CMD_上升);
            }
            if (cmd == MD_DOWN) {
                result = MyApplication.appContext.getString(R.string.CMD_下降);
            }
        } else if (devTypeInt == LEDBulbDim) {
            if (cmd == MD_ON) {
                result = MyApplication.appContext.getString(R.string.CMD_打开);
            } else if (cmd == MD_OFF) {
                result = MyApplication.appContext.getString(R.string.CMD_关闭);
            } else if (cmd == MD_LED) {
                switch (cmdDetail) {
                    case MD_LV1:
                        result = MyApplication.appContext.getString(R.string.CMD_LV1);
                        break;
                    case MD_LV2:
                        result = MyApplication.appContext.getString(R.string.CMD_LV2);
                        break;
                    case MD_LV3:
                        result = MyApplication.appContext.getString(R.string.CMD_LV3);
                        break;
                    case MD_LV4:
                        result = MyApplication.appContext.getString(R.string.CMD_LV4);
                        break;
                    case MD_LV5:
                        result = MyApplication.appContext.getString(R.string.CMD_LV5);
                        break;
                    case MD_LV6:
                        result = MyApplication.appContext.getString(R.string.CMD_LV6);
                        break;
                    case MD_LV7:
                        result = MyApplication.appContext.getString(R.string.CMD_LV7);
                        break;
                    case MD_LV8:
                        result = MyApplication.appContext.getString(R.string.CMD_LV8);
                        break;
                }
            }
        } else {
            if (cmd == MD_ON) {
                result = MyApplication.appContext.getString(R.string.CMD_打开);
            } else if (cmd == MD_OFF) {
                result = MyApplication.appContext.getString(R.string.CMD_关闭);
            }
        }
        return result;
    }

    /**
     * 获取设备所有的cmds指令
     */
    public static int[] getCmdsByType(int devType) {
        // Only LEDBulbDim gets MD_LED. Dimmer, LEDBulb and every unlisted type get plain on/off.
        if (devType == LEDBulb) {
            return new int[]{MD_ON, MD_OFF};
        } else if (devType == LEDBulbDim) {
            return new int[]{MD_ON, MD_OFF, MD_LED};
        } else if (devType == Dimmer) {
            return new int[]{MD_ON, MD_OFF};
        } else if (devType == Curtain) {
            return new int[]{MD_UP, MD_DOWN};// 窗帘是上升和下降
        } else if (devType == Temp) {
            return new int[]{MD_HIGH, MD_LOW};// 恒温器是高温和低温
        } else {
            return new int[]{MD_ON, MD_OFF};
        }
    }

    /**
     * 获取设备所有的cmds指令
     */
    public static int[] getCmdsToIntsByType(int devType) {
        // For LEDBulbDim the result is {1, 2, 1, 2, 3, 4, 5, 6, 7, 8}, which is 10 entries. The
        // levels 1 and 2 equal MD_ON and MD_OFF, so only their position tells them apart.
        int[] ints = getCmdsByType(devType);
        List<Integer> cmdList = new ArrayList<Integer>();
        for (int cmd : ints) {
            if (cmd == MD_LED) {// 调光需要第二个mode所以有些特殊处理一下
                for (int i : MD_PARMS_LED) {
                    cmdList.add(i);
                }
            } else {
                cmdList.add(cmd);
            }
        }
        // The list is copied into an int array of the same length and order.
        int[] result = new int[cmdList.size()];
        int num = 0;
        for (int cmd : cmdList) {
            result[num] = cmd;
            num++;
        }
        return result;
    }

    /**
     * 获取设备所有的cmds指令
     */
    public static String[] getCmdsToStingsByType(int devType) {
        // The entries come in the same order as getCmdsToIntsByType, so index i of both arrays
        // refers to the same command. Level entries are labelled with getCMDString(MD_LED, level,
        // devType), and other entries with detail 0.
        int[] ints = getCmdsByType(devType);
        List<String> cmdList = new ArrayList<String>();
        for (int cmd : ints) {
            if (cmd == MD_LED) {// 调光需要第二个mode所以有些特殊处理一下
                for (int i : MD_PARMS_LED) {
                    cmdList.add(getCMDString(cmd, i, devType));
                }
            } else {
                cmdList.add(getCMDString(cmd, 0, devType));
            }
        }
        String[] result = new String[cmdList.size()];
        int num = 0;
        for (String cmd : cmdList) {
            result[num] = cmd;
            num++;
        }
        return result;
    }

    /**
     * Unlisted codes are split at TRANSMITTER (128). For example, 136 opens the transmitter
     * pairing screen and 11 (LEDBulbRGB) opens the switch one.
     */
    public static Class<?> getPairActivity(int intType) {
        Class<?> targetClass;
        switch (intType) {
            case RFDevUtil.Switch:
                targetClass = AddDev433SwitchActivity.class;
                break;
            case RFDevUtil.Dimmer:
                targetClass = AddDev433DimmerActivity.class;
                break;
            case RFDevUtil.Curtain:
                targetClass = AddDev433CurtainActivity.class;
                break;
            case RFDevUtil.Temp:
                targetClass = AddDev433ThermostatActivity.class;
                break;
            case RFDevUtil.LEDBulb:
                targetClass = AddDev433LEDActivity.class;
                break;
            case RFDevUtil.LEDBulbDim:
                targetClass = AddDev433LEDActivity.class;
                break;
            case RFDevUtil.TRANSMITTER:
            case RFDevUtil.SOS:
                targetClass = AddDev433TransActivity.class;
                break;
            case RFDevUtil.CallPlice:
                targetClass = AddDev433CallPliceActivity.class;
                break;
            case RFDevUtil.Doormag:
                targetClass = AddDev433DoormagActivity.class;
                break;
            case RFDevUtil.Pyroelectric:
                targetClass = AddDev433PyroelectricActivity.class;
                break;
            case RFDevUtil.WaterInduc:
                targetClass = AddDev433WaterInducActivity.class;
                break;
            case RFDevUtil.Vibration:
                targetClass = AddDev433VibrationActivity.class;
                break;
            default:
                targetClass = intType >= TRANSMITTER ? AddDev433TransActivity.class : AddDev433SwitchActivity.class;
                break;
        }
        return targetClass;
    }

    /**
     * Only six codes have their own case, and Dimmer and LEDBulb reuse the switch screen. Every
     * other code, including LEDBulbRGB, the sensors, SOS and TRANSMITTER, opens
     * DevTransControlActivity.
     */
    public static Class<?> getControlActivity(int intType) {
        Class<?> targetClass;
        switch (intType) {
            case RFDevUtil.Switch:
                targetClass = DevSwitchControlAcitvity.class;
                break;
            case RFDevUtil.Dimmer:
                targetClass = DevSwitchControlAcitvity.class;
                break;
            case RFDevUtil.Curtain:
                targetClass = DevCurtainControlAcitivty.class;
                break;
            case RFDevUtil.Temp:
                targetClass = DevTempControlActivity.class;
                break;
            case RFDevUtil.LEDBulb:
                targetClass = DevSwitchControlAcitvity.class;
                break;
            case RFDevUtil.LEDBulbDim:
                targetClass = DevNewDimmerControlActivity.class;
                break;
            default:
                targetClass = DevTransControlActivity.class;
                break;
        }
        return targetClass;
    }

    public static int[] getDevTypes() {
        // The current gateway is read from GatewayCache, but both branches return the same six
        // codes in the same order.
        if (GatewayCache.getInstance().getCurrentGateway() != null
                && GatewayCache.getInstance().getCurrentGateway().getType() == GatewayUtil.Type3) {
            return new int[]{Switch, Dimmer, Curtain, Temp, LEDBulb, LEDBulbDim};
        }
        return new int[]{Switch, Dimmer, Curtain, Temp, LEDBulb, LEDBulbDim};
    }

    /**
     * 根据网关显示不同的发射器
     */
    public static int[] getDevTransTypes(int gwType) {
        // Gateway types 14 and 33 to 36 get three transmitter kinds. Every other type also gets
        // SOS, WaterInduc and Vibration, for six in all.
        switch (gwType) {
            case GatewayUtil.Type14:
            case GatewayUtil.Type33:
            case GatewayUtil.Type34:
            case GatewayUtil.Type35:
            case GatewayUtil.Type36:
                return new int[]{TRANSMITTER, Doormag, Pyroelectric};
        }
        return new int[]{TRANSMITTER, SOS, Doormag, Pyroelectric, WaterInduc, Vibration};
    }
}
