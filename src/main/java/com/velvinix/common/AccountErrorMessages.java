/*
 * Turns account-server error codes into localized message text, falling back to a default string
 * for null or unknown codes.
 */
package com.velvinix.common;

import com.velvinix.MyApplication;
import com.velvinix.wifi.R;

public class AccountErrorMessages {
    /**
     * Uses the generic operation-failed text as the fallback.
     */
    public static String getAccountErrorMessage(Integer errorCode) {
        return getAccountErrorMessageOr(errorCode, MyApplication.appContext.getString(R.string.TS_操作失败));
    }

    public static String getAccountErrorMessageOr(Integer errorCode, String defaultMsg) {
        if (errorCode == null) {
            return defaultMsg;
        }

        // Code -404 returns null rather than the fallback, unlike a null code, which returns the
        // fallback.
        if (errorCode == -404){
           return null;
        }
        // Codes 402 to 406 give messages for successive wrong-password attempts, with 405 and 406
        // sharing one. Unlisted codes, for example 303, fall through to defaultMsg.
        switch (errorCode.intValue()) {

            case 300:
            case 301:
                return MyApplication.appContext.getString(R.string.TS_操作失败);
            case 302:
                return MyApplication.appContext.getString(R.string.TS_密码错误);

            //Register state
            case 326:
                return MyApplication.appContext.getString(R.string.ZC_用户已存在);

            //Login state
            case 304:
                return MyApplication.appContext.getString(R.string.DL_邮箱或者密码无效请确认邮箱已注册);
            case 402:
                return MyApplication.appContext.getString(R.string.DL_密码错误2次);
            case 403:
                return MyApplication.appContext.getString(R.string.DL_密码错误3次);
            case 404:
                return MyApplication.appContext.getString(R.string.DL_密码错误4次);
            case 405:
            case 406:
                return MyApplication.appContext.getString(R.string.DL_密码错误5次);

            //Share device error
            case 392:
                return MyApplication.appContext.getString(R.string.FX_分享失败);
            case 391:
                return MyApplication.appContext.getString(R.string.FX_分享的用户不存在);
            case 395:
                return MyApplication.appContext.getString(R.string.FX_该账户下已有此设备);
            case 396:
                return MyApplication.appContext.getString(R.string.FX_该设备已分享的用户超过上限);
            case 390:
                return MyApplication.appContext.getString(R.string.FX_此设备不属于该用户不支持分享);

        }

        return defaultMsg;
    }
}
