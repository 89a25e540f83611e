/*
 * Shared static helpers for an Android app: hex and MD5 formatting, signed and AES-encrypted
 * request tokens, version-string comparison, dp/px conversion, and device queries for process, MAC
 * address, language, network, Wi-Fi SSID and location. A remembered Wi-Fi password per network
 * name is kept as one JSON map under a single key through PreferenceUtils. The MAC address is
 * computed once and then served from a static field for the life of the process. Several helpers
 * read static state on MyApplication (appContext, instance, inBackground), so they rely on that
 * object being set up before they run.
 */
package com.velvinix.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.TypedValue;

import androidx.annotation.Nullable;

import com.core.net.NetConfig;
import com.core.net.codec.AesUtil;
import com.google.gson.Gson;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.common.AppConfig;
import com.velvinix.restartapp.AppRestarter;
import com.velvinix.wifi.R;

import es.dmoral.toasty.Toasty;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class AppUtils {
    /**
     * Cache for getMacAddress; once set, it is returned as-is, including a random value if no real
     * address was found.
     */
    private static String macAddress;
    /**
     * Builds a colon-separated lowercase MAC string whose first three bytes are always 52, 54 and
     * 00 and whose last three come from nextInt(255), so each is in 0..254, e.g.
     * "52:54:00:1a:07:fe".
     */
    public static String randomMac() {
        Random random = new Random();
        String[] mac = {
                String.format("%02x", 0x52),
                String.format("%02x", 0x54),
                String.format("%02x", 0x00),
                String.format("%02x", random.nextInt(255)),
                String.format("%02x", random.nextInt(255)),
                String.format("%02x", random.nextInt(255))
        };
        String re = "";
        for (int i = 0; i < 6; i++) {
            re += mac[i] + ":";
        }
        // Every part is followed by ":" in the loop, so the last character is cut to leave exactly
        // five separators.
        return re.substring(0, re.length() - 1);
    }
    /**
     * The HUD is already showing when returned; the caller owns it and must dismiss it.
     */
    public static KProgressHUD createProgressDialog(Activity activity, String msg)
    {
        KProgressHUD hud = KProgressHUD.create(activity, KProgressHUD.Style.SPIN_INDETERMINATE);
        hud.setLabel(msg);
        hud.show();
        return hud;
    }
    public static KProgressHUD createWaitDialog(Activity activity)
    {
        KProgressHUD hud = KProgressHUD.create(activity, KProgressHUD.Style.SPIN_INDETERMINATE);
        // Same as createProgressDialog, but the label comes from a string resource instead of the
        // caller.
        hud.setLabel(activity.getResources().getString(R.string.TS_请稍后));
        hud.show();
        return hud;
    }
    public static void showToast(Context context, String msg)
    {
        // Null messages are dropped, and so is any toast while isAppInBackground reports true.
        if(msg == null)return;
        if(isAppInBackground(context))
            return;
        Toasty.normal(context, msg).show();
    }
    public static String byteToHex(byte b) {
        // Masking with 0xFF stops sign extension: byte -1 becomes 255, "ff", then "FF"; byte 5
        // gives "5", padded to "05".
        String result = Integer.toHexString(b & 0xFF);
        if (result.length() < 2) {
            result = '0' + result;
        }
        return result.toUpperCase();
    }

    /**
     * Returns null for null or empty input; the pad follows every byte, including the last, so
     * {0x0A, 0xFF} with ":" gives "0A:FF:".
     */
    public static String bytesToHex(byte[] src, String pad) {
        if (isEmptyBytes(src)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        for (byte tempSrc : src) {
            builder.append(byteToHex(tempSrc));
            builder.append(pad);
        }
        return builder.toString();
    }
    public static String md5(String string) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        // each char is truncated to its low byte
        char[] chars = string.toCharArray();
        byte[] bytes = new byte[chars.length];
        for (int i = 0; i < chars.length; i++) {
            bytes[i] = (byte) chars[i];
        }
        // The digest is always 16 bytes, so the result is 32 lowercase hex characters.
        byte[] hash = digest.digest(bytes);
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Values below 0x10 give a single hex digit, so a leading zero keeps two characters
            // per byte.
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString().toLowerCase();
    }
    public static String formatTwoDigits(int num) {
        return num < 10 ? "0" + num : "" + num;
    }
    /**
     * The plaintext is "md5(str);currentMillis", AES-encrypted with the key from NetConfig and
     * Base64-encoded without line breaks; the timestamp makes every call produce a different
     * token.
     */
    public static String encryptSignedToken(String str)
    {
        String param = md5(str) + ";" + System.currentTimeMillis();
        // getBytes() uses the platform default charset; the content is hex digits, ";" and decimal
        // digits only.
        byte[] encrypted = AesUtil.encryptAes(param.getBytes(), NetConfig.getConfig().aesKey);
        String encodedStr = "";
        try {
            encodedStr = new String(Base64.encode(encrypted, Base64.NO_WRAP), "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return null;
        }
        return encodedStr;
    }
    /**
     * Same "md5;...;millis" layout as the encrypted token, with the extra value between the hash
     * and the timestamp, left unencrypted.
     */
    public static String buildSignedParam(String str, String extra)
    {
        return md5(str) + ";" + extra + ";" + System.currentTimeMillis();
    }
    //比较版本号，small > large 返回 >0
    public static int compareVersions(String small, String large)
    {
        // Either version null counts as equal. Segments are compared by length first, then as
        // strings, so "1.10" vs "1.9" gives +1 (two digits beat one). If all shared segments tie,
        // the one with more segments is larger: "1.2" vs "1.2.1" gives 2 - 3 = -1.
        if(small == null || large == null)return 0;
        String[] as1 = small.split("\\.");
        String[] as2 = large.split("\\.");
        final int minLen = Math.min(as1.length, as2.length);
        int diff = 0;
        for (int i = 0; i < minLen; i++) {
            // Comparing lengths first makes digit strings order by numeric size without parsing,
            // as long as segments have no leading zeros.
            diff = as1[i].length() - as2[i].length();
            if (diff != 0)
                break;
            diff = as1[i].compareTo(as2[i]);
            if (diff != 0)
                break;
        }
        // Only reached with diff 0 when every shared segment matched; then the segment counts
        // decide.
        return diff == 0 ? as1.length - as2.length : diff;
    }
    public static int dpToPx(Context context, float dpValue) {

        // The cast truncates; at density 1.5, 3dp is 4.5px and becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
    }
    public static int pxToDp(Context context, float pxValue) {

        // Adding 0.5 before the cast rounds: at density 2.0, 45px is 22.5, then 23.0, giving 23dp.
        return (int) (pxValue / context.getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Finds this process's name by matching its pid in the running-process list; returns "" if no
     * entry matches.
     */
    public static String getCurrentProcessName(Context context) {

        int pid = android.os.Process.myPid();

        String processName = "";

        ActivityManager manager = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {

            if (process.pid == pid) {

                processName = process.processName;

            }

        }

        return processName;

    }
    public static String buildHelpUrl(Context context,String faq)
    {
        String code = getLanguageCode(context);
        // The language code and faq are appended as query values exactly as given, without URL
        // encoding.
        return "https://help.vendor.example/AppHelp/index.html?code="+code+"&content="+faq;
    }
    /**
     * Only the interface named "wlan0" is read, formatted as uppercase colon-separated hex, e.g.
     * "AA:BB:CC:00:11:22". Any exception, or no wlan0 at all, leaves a random address from
     * randomMac, which is then cached like a real one.
     */
    public static String getMacAddress() {

        if(macAddress != null)return macAddress;
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if(mac == null)
                {
                    macAddress = AppUtils.randomMac();
                }
                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // %02X on a byte prints its unsigned two-digit hex form; the trailing colon is
                    // removed below.
                    buf.append(String.format("%02X:", aMac));
                }
                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macAddress = buf.toString();
            }
            // No interface named wlan0 was found, so a random address is used instead.
            if(macAddress == null)
                macAddress = AppUtils.randomMac();
        } catch (Exception ex) {
            ex.printStackTrace();
            macAddress = AppUtils.randomMac();
        }
        return macAddress;
    }
    /**
     * Returns null for null input or fewer than 12 characters. A hex digit that does not parse
     * throws NumberFormatException, which is not caught here.
     */
    public static byte[] macToBytes(@Nullable String mac) {
        if (mac == null || mac.length() < 12) {
            return null;
        }
        byte[] b = new byte[6];
        if (!mac.contains(":")) {
            // Without colons the first 12 characters are read as six hex pairs: "AABBCCDDEEFF"
            // gives AA, BB, CC, DD, EE, FF.
            for (int i = 0; i < 6; i++) {
                int j = i * 2;
                b[i] = (byte) Integer.parseInt(mac.substring(j, j + 2), 16);
            }
        } else {
            // With colons, each part is parsed as one byte, so "AA:BB:CC:DD:EE:FF" fills the six
            // slots in order.
            String[] macaddressArray = mac.split(":");
            for (int i = 0; i < macaddressArray.length; i++) {
                b[i] = (byte) Integer.parseInt(macaddressArray[i], 16);
            }
        }
        return b;
    }
    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }
    public static String getLanguageCode(Context context)
    {
        String lang=context.getResources().getConfiguration().locale.getLanguage();
        // Any language outside this fixed set falls back to "en", so callers only ever receive one
        // of these codes.
        if(!"en".equals(lang) && !"cs".equals(lang) && !"de".equals(lang) && !"fr".equals(lang) && !"nb".equals(lang) && !"no".equals(lang) && !"pl".equals(lang) && !"zh".equals(lang))
        {
            lang="en";
        }
        return lang;
    }
    public static String getVersionName() {
        try {
            // Reads the version name through MyApplication.appContext; on any failure the method
            // returns "".
            PackageInfo pi = MyApplication.appContext.getPackageManager().getPackageInfo(MyApplication.appContext.getPackageName(), 0);
            return pi.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
    /**
     * 判断当前手机是否有可用的 Wifi 连接
     *
     *
     * @return true 表示有可用的 Wifi 连接
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network gives false; otherwise the active network must be of Wi-Fi type and
        // available.
        return ni == null ? false : (ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isAvailable());
    }
    /**
     *  获取当前连接热点名称
     *
     * @return 当前连接的热点名称
     */
    public static String getWifiSsid(Activity activity) {
        // Returns the connected network name without quotes, or "" when it is unknown or not
        // connected.
        int sdk = Build.VERSION.SDK_INT;
        String ssid = "";
        // Only API 27 enters this branch and reads the name from the active network's extra info;
        // every other level goes through WifiManager below.
        if ((sdk > 26) && (sdk < 28)) {
            if (sdk == 27) {
                ConnectivityManager manager = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.isConnected() && info.getExtraInfo() != null) {
                    ssid = info.getExtraInfo().replace("\"", "");
                } else {
                    ssid = "";
                    //未连接热点名称为非法字符
                }
            } else {
                ssid = "";
            }
        } else {
            WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            if (sdk < 19) {
                //android 4.4以前获取热点名称带双引号
                ssid = info.getSSID();
            } else {
                // From API 19 on the name is returned wrapped in double quotes, so all quote
                // characters are removed.
                ssid = info.getSSID().replace("\"", "");
            }
        }
        // The platform reports this placeholder when the name is not available; it is turned into
        // "" so callers get one empty value.
        if("<unknown ssid>".equals(ssid)) ssid = "";
        return ssid;
    }
    /**
     * 判断当前手机网络是否可用，包括 wifi 2g/3g
     *
     * @return true 表示有可用的网络连接
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) MyApplication.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // Any network type counts, and a connection still being set up counts as connected.
        return ni != null && ni.isConnectedOrConnecting();
    }
    /**
     * 会话未就绪时重启应用
     *
     * @return true 表示已重启
     */
    public static boolean restartIfNotReady(Context context)
    {
        MyApplication app = MyApplication.instance;
        // Counts as ready only when the application instance and its userInfo exist and either an
        // AES key is configured or userInfo.isLearned() is true; otherwise the app is restarted
        // and true is returned.
        if (app != null && app.userInfo != null && (NetConfig.getConfig().aesKey != null || MyApplication.instance.userInfo.isLearned())) {
            return false;
        }
        AppRestarter.restart(context);
        return true;
    }
    /**
     * Stores the password under the network name inside one JSON map kept under
     * AppConfig.wifiPwdCacheKey; the whole map is read, changed and written back on each call.
     */
    public static void saveCachedValue(Context context,String wifiName,String wifiPwd)
    {
        String cacheStr = PreferenceUtils.getString(context, AppConfig.wifiPwdCacheKey);
        Map<String,String> cacheMap;
        Gson gson = new Gson();
        // Gson is given the raw HashMap type; a missing key or a JSON "null" both lead to a new
        // empty map.
        if(cacheStr != null) cacheMap = gson.fromJson(cacheStr, HashMap.class);
        else cacheMap = null;

        if(cacheMap == null)
        {
            cacheMap = new HashMap<>();
        }
        // Saving the same network name again replaces the earlier password.
        cacheMap.put(wifiName,wifiPwd);
        PreferenceUtils.putString(context,AppConfig.wifiPwdCacheKey,gson.toJson(cacheMap));
    }
    /**
     * Returns null if nothing is cached yet or the name has no entry.
     */
    public static String getCachedValue(Context context,String wifiName)
    {
        String cacheStr = PreferenceUtils.getString(context, AppConfig.wifiPwdCacheKey);
        Map<String,String> cacheMap;
        Gson gson = new Gson();
        if(cacheStr != null) cacheMap = gson.fromJson(cacheStr, HashMap.class);
        else cacheMap = null;
        if(cacheMap != null)
            return cacheMap.get(wifiName);
        return null;
    }

    public static boolean isAppInBackground(Context context) {
        // From API 14 on the answer is the MyApplication.inBackground flag; older levels compare
        // the package of the top running task with this app's package.
        if(Build.VERSION.SDK_INT>=14){
            return MyApplication.inBackground;
        }else{
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            if (taskList != null && !taskList.isEmpty()) {
                ComponentName topActivity = taskList.get(0).topActivity;
                if (topActivity == null) {
                    return true;
                }
                // Only a top activity from this app's own package counts as foreground.
                if (new String(context.getPackageName()).equals(new String(topActivity.getPackageName()))) {
                    return false;
                }
            }
        }
        // Reached when the task list is missing, empty or shows another package, so those cases
        // are treated as background.
        return true;
    }
    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }
    public static boolean isEmptyBytes(byte[] bytes) {
        return bytes == null || bytes.length == 0;
    }
    public static final boolean isLocationEnabled(Context context) {
        LocationManager locationManager;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        // Location counts as on when either the GPS or the network provider is enabled.
        return gps || network;
    }
}
