package com.core.net;

public class NetConfig {

    private static ServerConfig config;

    /**
     * Lazily builds one shared config without synchronization. Callers mutate its public fields;
     * for example, ConnectionManager replaces ip and ipPort.
     */
    public static ServerConfig getConfig() {
        if (config == null) {
            config = new ServerConfig();
            config.host = "iot.server.example";
            config.port = 27531;
            config.ip = "203.0.113.10";
            config.ipPort = 27531;
            // A device in AP mode answers here; the setting AppConfig.apHostKey replaces it.
            config.apHost = "192.168.4.1";
            config.secret = "YOUR_SECRET_KEY_";
            // Frames are AES-128 encrypted with the shared secret, which must be 16 characters.
            config.encryptKey = config.secret;
            config.companyCode = "COMPANY_CODE_PLACEHOLDER";
            // A new config starts offline.
            config.onlineState = NetConfig.OnlineState.NOONLINE;
            config.version = 1;
            config.appId = 0x4b54;
            config.productId = 0x6f72;
            config.flags = 0;

        }
        return config;
    }


    public static class ServerConfig {
        public String host;
        public int port;
        public String ip;
        public int ipPort;
        public String apHost;
        public String secret;
        public String encryptKey;
        /**
         * Session key from the online (0x0202) reply; signs heartbeats and push acks.
         */
        public String key;
        /**
         * Random key made at login, sent RSA-encrypted with the password; signs the HTTP tokens.
         */
        public String aesKey;
        public String publicKey;
        public String companyCode;
        public int authCode;
        public int netType;
        public OnlineState onlineState;
        public String name;
        public short version;
        public short appId;
        public int productId;
        public int flags;

    }

    public enum OnlineState {
        NOONLINE(0),
        ONLINEING(1),
        ONLINE(2);

        private int type;

        OnlineState(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        /**
         * Enum constants are shared, so setType changes the value for every user of that state.
         */
        public void setType(int type) {
            this.type = type;
        }
    }
}
