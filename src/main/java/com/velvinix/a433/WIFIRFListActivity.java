package com.velvinix.a433;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velvinix.wifi.R;

/**
 * Hosts an RFDevListFragment, which fills the tab_content frame with the RF device list.
 */
public class WIFIRFListActivity extends FragmentActivity {
    private RFDevListFragment fragment;

    private void findViews() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.new_wifi_rf_list_activity);

        findViews();

        // A new fragment instance is created on every onCreate call. It replaces the one that a
        // recreated activity restored, so the list shows once.
        fragment = new RFDevListFragment();

        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.tab_content,fragment);
        trans.commit();

    }
}
