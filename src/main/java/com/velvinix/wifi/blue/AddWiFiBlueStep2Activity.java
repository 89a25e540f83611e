/*
 * Second screen of a four-screen sequence. It shows the wifi_dev_add layout, and tapping the
 * bottom_layout view launches AddWiFiBlueStep3Activity while this activity stays on the back
 * stack.
 */
package com.velvinix.wifi.blue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvinix.wifi.R;

/**
 * Uses the same wifi_dev_add layout as step 1; its button opens step 3.
 */
public class AddWiFiBlueStep2Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_dev_add);
        // The Intent carries no extras, so step 3 receives no data from this screen.
        findViewById(R.id.bottom_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AddWiFiBlueStep2Activity.this, AddWiFiBlueStep3Activity.class));
            }
        });
    }
}
