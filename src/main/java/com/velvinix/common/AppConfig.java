/*
 * Holds the key names used to cache settings, plus a lazily created server address.
 */
package com.velvinix.common;

public class AppConfig {
    public static String wifiPwdCacheKey = "WIFI_PWD_CACHE_KEY";
    public static String configModelCacheKey = "configModelCache_KEY";

    public static String yunNetServerIpKey = "YUN_NET_SERVER_IP_KEY";
    public static String yunNetServerPortKey = "YUN_NET_SERVER_PORT_KEY";
    public static String yunNetServerHttpHostKey = "YUN_NET_SERVER_HTTP_HOST_KEY";
    public static String netTypeValueKey = "NET_TYPE_VALUE_KEY";
    public static String apHostKey = "AP_HOST_KEY";


    private static ServerAddress server;   //服务器地址

    //服务器配置
    public static ServerAddress getServer() {
        // Created on the first call and then reused. The field is public, so callers share and can
        // change one instance.
        if (server == null) {
            server = new ServerAddress();
            server.server = "https://iot.example";
        }
        return server;
    }

    public static class ServerAddress {
        public String server;
    }

}
