/*
 * Receiver for SmartConfigTask results, called once per device or once per failure.
 */
package com.velvinix.smartconfig;

/**
 * Gets each result of a SmartConfigTask on the main thread.
 */
public interface SmartConfigCallback {
    void onResult(SmartConfigResult result);
}
