package com.velvinix.wifi.blue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velvinix.wifi.R;

/**
 * Shows the wifi_dev_add layout, the same layout the other steps use; its button opens step 2.
 */
public class AddWiFiBlueStep1Activity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wifi_dev_add);
        findViewById(R.id.bottom_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AddWiFiBlueStep1Activity.this, AddWiFiBlueStep2Activity.class));
            }
        });
    }
}
