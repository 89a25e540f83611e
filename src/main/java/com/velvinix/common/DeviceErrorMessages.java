/*
 * Turns gateway and device error codes into localized message text. Codes -405 to -400 cover
 * network and transport failures, and the positive codes cover device, scene, name and login
 * checks. Null or unlisted codes get a fallback.
 */
package com.velvinix.common;

import com.velvinix.MyApplication;
import com.velvinix.wifi.R;

public class DeviceErrorMessages {

    /**
     * Uses the generic operation-failed text as the fallback.
     */
    public static String getErrorMessage(Integer errorCode) {
        return getErrorMessageOr(errorCode, MyApplication.appContext.getString(R.string.TS_操作失败));
    }

    public static String getErrorMessageOr(Integer errorCode, String defaultMsg) {
        // A null code returns the caller's fallback instead of failing on intValue.
        if (errorCode == null) {
            return defaultMsg;
        }
        switch (errorCode.intValue()) {
            //Network state code.
            case -405:
                return MyApplication.appContext.getString(R.string.TS_请检查手机网络);
            case -404:
                return MyApplication.appContext.getString(R.string.TS_请检查网关状态);
            case -403:
                return MyApplication.appContext.getString(R.string.TS_发送数据超时);
            case -402:
                return MyApplication.appContext.getString(R.string.TS_发送数据失败);
            case -401:
                return MyApplication.appContext.getString(R.string.TS_获取数据超时);
            case -400:
                return MyApplication.appContext.getString(R.string.TS_获取数据失败);

            case -51:
                return MyApplication.appContext.getString(R.string.TS_设备已存在);
            // Several codes share one message: -2 and 91 both mean busy, and 120, 121 and 142 all
            // give command-not-recognised.
            case -2:
            case 91:
                return MyApplication.appContext.getString(R.string.TS_系统忙);
            case 90:
                return MyApplication.appContext.getString(R.string.TS_操作失败);
            case 131:
                return MyApplication.appContext.getString(R.string.TS_没有搜索到设备);
            case 132:
                return MyApplication.appContext.getString(R.string.TS_添加设备失败);
            case 120:
            case 121:
                return MyApplication.appContext.getString(R.string.TS_命令无法识别);
            case 122:
                return MyApplication.appContext.getString(R.string.TS_学习失败);
            case 123:
                return MyApplication.appContext.getString(R.string.TS_发射器学习失败);
            case 140:
                return MyApplication.appContext.getString(R.string.TS_设备无应答);
            case 141:
                return MyApplication.appContext.getString(R.string.TS_数据错误);
            case 142:
                return MyApplication.appContext.getString(R.string.TS_命令无法识别);
            case 180:
                return MyApplication.appContext.getString(R.string.TS_发射器没有学习不能添加任务);

            //scene state code
            case 150:
                return MyApplication.appContext.getString(R.string.QJ_情景执行失败);
            case 154:
                return MyApplication.appContext.getString(R.string.TS_情景没有设备);
            case 156:
                return MyApplication.appContext.getString(R.string.TS_设备已存满情景);

            case 101:
                return MyApplication.appContext.getString(R.string.TS_请输入名字);

            case 102:
                // The numeric arguments fill the n placeholders in the strings. For example, code
                // 102 yields a 16-character name limit, 201 and 202 a 5 to 24 user-name range, and
                // 207 to 209 a 6 to 24 password range.
                return MyApplication.appContext.getString(R.string.TS_名字不能超过n个字符, 16);

            case 103:
                return MyApplication.appContext.getString(R.string.TS_名字不能包含除外的特殊字符);

            //Login and Register error code.
            case 200:
                return MyApplication.appContext.getString(R.string.TS_用户名错误);

            case 201:
                return MyApplication.appContext.getString(R.string.TS_用户名不能少于n个字符, 5);

            case 202:
                return MyApplication.appContext.getString(R.string.TS_用户名不能超过n个字符, 24);

            case 203:
                return MyApplication.appContext.getString(R.string.TS_用户名中不能包含特殊字符);

            case 206:
                return MyApplication.appContext.getString(R.string.TS_密码错误);

            case 207:
            case 208:
            case 209:
                return MyApplication.appContext.getString(R.string.TS_密码的长度应在n至n个字符之间并且不能包含特殊字符, 6, 24);
        }

        // Unlisted codes, for example 100, return defaultMsg. Here -404 maps to a gateway-status
        // message, whereas the account mapper returns null for it.
        return defaultMsg;
    }

}
