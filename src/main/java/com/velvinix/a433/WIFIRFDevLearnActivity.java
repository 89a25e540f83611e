/*
 * Uses the dev_list_new layout as its content and attaches no listeners, adapter or data.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.os.Bundle;

import com.velvinix.wifi.R;

public class WIFIRFDevLearnActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_list_new);
    }
}
