/*
 * Immutable value that SmartConfigTask posts to the callback.
 */
package com.velvinix.smartconfig;

import java.net.InetAddress;

/**
 * One device that took the Wi-Fi settings (its key and address), or a failed run.
 */
public class SmartConfigResult {
    private final boolean success;
    /**
     * Null on a failed result; SmartConfigTask fills the key and address only from a device's
     * reply.
     */
    private final String deviceKey;
    private final InetAddress address;

    public SmartConfigResult(boolean success, String deviceKey, InetAddress address) {
        this.success = success;
        this.deviceKey = deviceKey;
        this.address = address;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getDeviceKey() {
        return deviceKey;
    }

    public InetAddress getAddress() {
        return address;
    }
}
