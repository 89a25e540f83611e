/*
 * Converts between address forms: the Wi-Fi IP integer becomes dotted text, MAC text becomes
 * bytes, and byte runs become an InetAddress. Both address lookups print the stack trace and
 * return null on UnknownHostException.
 */
package com.velvinix.checksum;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class IpAddressUtil {
    private static String ipToString(int ipAddress){
        StringBuilder address = new StringBuilder();
        byte[] bytes = intToBytes(ipAddress);
        for (int i = bytes.length - 1; i >= 0 ; i--) {
            address.append(bytes[i] & 0xFF);
            if (i > 0)
                address.append(".");
        }
        return address.toString();
    }
    private static byte[] intToBytes(int address){
        byte[] bytes = new byte[4];
        for (int i = 0; i < bytes.length; i++) {
            // Index 0 takes bits 24 to 31 and index 3 takes bits 0 to 7.
            bytes[i] = (byte) ((address >>> 8 * (3 - i)) & 0xFF);
        }
        return bytes;
    }
    public static InetAddress getLocalIp(Context context){
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ipAddress = wifiInfo.getIpAddress();
        String ip = ipToString(ipAddress);
        InetAddress address = null;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return address;
    }

    public static byte[] parseMacAddress(String mac){
        // Produces one byte per colon-separated hex field, so the array length follows the field
        // count; a non-hex field throws NumberFormatException.
        String[] strMacs = mac.split(":");
        byte[] result = new byte[strMacs.length];
        for (int i = 0; i < strMacs.length; i++) {
            result[i] = (byte) Integer.parseInt(strMacs[i], 16);
        }
        return result;
    }

    public static InetAddress bytesToAddress(byte[] ip, int offset, int count){
        StringBuilder sb = new StringBuilder();
        // Writes count bytes starting at offset as unsigned decimals joined by dots; four bytes
        // give an IPv4 literal.
        for (int i = 0; i < count; i++) {
            sb.append(ip[offset + i] & 0xFF);
            if (i != count - 1){
                sb.append('.');
            }
        }
        InetAddress address = null;
        try {
            address = InetAddress.getByName(sb.toString());
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return address;
    }
}
