/*
 * Third screen of the sequence. It inflates the shared wifi_dev_add layout and wires bottom_layout
 * to launch AddWiFiBlueStep4Activity, keeping this screen underneath for back navigation.
 */
package com.velvinix.wifi.blue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvinix.wifi.R;

/**
 * Same layout as steps 1 and 2; its button opens step 4.
 */
public class AddWiFiBlueStep3Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_dev_add);
        // Like the previous steps, this passes nothing to the next screen.
        findViewById(R.id.bottom_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AddWiFiBlueStep3Activity.this, AddWiFiBlueStep4Activity.class));
            }
        });
    }
}
