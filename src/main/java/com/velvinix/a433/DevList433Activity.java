/*
 * Lists the cached RF devices from RfDataCache and opens a control screen when one is tapped. An
 * empty cache at creation triggers a dialog that offers the add screen. Adding is capped at 50
 * devices. onResume refreshes the adapter, so the list is redrawn when the user returns from the
 * add or control screens.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.velvinix.activity.devcontrol.DevDimmerControlActivity;
import com.velvinix.activity.devcontrol.DevSwitchControlAcitvity;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

public class DevList433Activity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private ListView deviceListView;
    private FontTextView backButton;
    private FontTextView addButton;
    private DevListAdapter deviceAdapter;

    /**
     * Only the positive button opens DevAdd433Activity; cancel just closes the dialog.
     */
    private void showEmptyDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getString(R.string.提示));
        dialog.setMessage(getString(R.string.TS_没有设备是否添加));
        dialog.setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openAddDevice();
            }
        });
        dialog.setNegativeButton(getString(R.string.取消), null);
        dialog.show();
    }

    private void findViews() {
        deviceListView = findViewById(R.id.list);
        backButton = findViewById(R.id.back);
        addButton = findViewById(R.id.add);

        addButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

    private void openAddDevice() {
        startActivity(new Intent(this, DevAdd433Activity.class));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add:
                // The cap counts the adapter's list; for example, with 50 devices the tap shows a
                // toast and nothing opens. A null adapter or list skips the check.
                if (deviceAdapter != null && deviceAdapter.getDevices() != null
                        && deviceAdapter.getDevices().size() >= 50) {
                    AppUtils.showToast(this, getString(R.string.TS_最多添加n个设备, 50));
                    return;
                }
                openAddDevice();
                break;
            case R.id.back:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dev_list_new);
        findViews();
        deviceAdapter = new DevListAdapter(this);
        deviceListView.setAdapter(deviceAdapter);
        deviceListView.setOnItemClickListener(this);
        deviceAdapter.setDevices(RfDataCache.getInstance().getRfDevs());
        deviceAdapter.notifyDataSetChanged();
        // Checked once at creation, so the dialog does not return on resume.
        if (RfDataCache.getInstance().getRfDevs().size() <= 0) {
            showEmptyDialog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped index reads the device from the adapter's list and is passed on unchanged as
        // the "position" extra.
        RFDev dev = deviceAdapter.getDevices().get(position);
        // Only LEDBulbDim goes to the dimmer screen; every other type opens the switch screen.
        if (dev.getTypeInt() == RFDevUtil.LEDBulbDim) {
            Intent intent = new Intent(this, DevDimmerControlActivity.class);
            intent.putExtra("position", position);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, DevSwitchControlAcitvity.class);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (deviceAdapter != null) {
            // Redraws the rows from the adapter's list, so changes made on other screens show up
            // on return.
            deviceAdapter.notifyDataSetChanged();
        }
    }
}
