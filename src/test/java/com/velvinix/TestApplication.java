package com.velvinix;

/**
 * The app's own Application for Robolectric runs. Robolectric calls onTerminate after each test,
 * which a device never does, and MyApplication.onTerminate exits the JVM.
 */
public class TestApplication extends MyApplication {
    @Override
    public void onTerminate() {
    }
}
