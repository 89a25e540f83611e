/*
 * Network helpers: one computes the Wi-Fi broadcast address from DHCP data, and one picks the
 * frame key for a gateway, which is the global encryptKey unless the gateway is UDP-online, in
 * which case it is the gateway's own key.
 */
package com.core.net;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

import com.core.net.model.Gateway;
import com.velvinix.MyApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetUtils {

    public static InetAddress getBroadcastAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) MyApplication.appContext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp==null) {
            return null;
        }

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        return InetAddress.getByAddress(quads);
    }

    public static String getEncryptKey(Gateway gateway){
        String es = NetConfig.getConfig().encryptKey;
        if (gateway!=null && gateway.getUdpOnline() == 1) {
            es = gateway.getEncryptKey();
        }
        return es;
    }
}
