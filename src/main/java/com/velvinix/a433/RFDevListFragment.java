/*
 * Hosts the RF device list. It loads devices through RfDataCache, hands the cache's list to
 * DevListAdapter, and shows an empty placeholder when that list is null or empty. The first load
 * starts in onCreateView and sets loaded; pull-to-refresh reloads and redraws. onResume redraws
 * the rows and, once loaded, checks the placeholder again. A row tap opens that device type's
 * control activity with the row position, and the add button picks an add-device screen from the
 * current gateway's type code, up to a cap of 50 devices.
 */
package com.velvinix.a433;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;

public class RFDevListFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private ListView listView;
    private SmartRefreshLayout refreshLayout;
    private FontTextView backButton, addButton;

    private LinearLayout emptyLayout;

    private DevListAdapter adapter;


    /**
     * Becomes true only after the first load reports onLoaded. Until then onResume leaves the
     * placeholder alone.
     */
    private boolean loaded;

    /**
     * The adapter receives the cache's own list, so later changes to it appear after the next
     * notifyDataSetChanged. initViews must already have set emptyLayout, and onCreateView must
     * already have created the adapter.
     */
    private void refreshDevices() {
        adapter.setDevices(RfDataCache.getInstance().getRfDevs());
        adapter.notifyDataSetChanged();
        if (RfDataCache.getInstance().getRfDevs() == null || RfDataCache.getInstance().getRfDevs().size() <= 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    private void initViews(View view) {
        listView = view.findViewById(R.id.list);
        refreshLayout = view.findViewById(R.id.refresh_layout);
        backButton = view.findViewById(R.id.back);
        addButton = view.findViewById(R.id.add);

        emptyLayout = view.findViewById(R.id.kongkong_layout);

        addButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        // Load-more is switched off; only pull-down refresh is used.
        refreshLayout.setEnableLoadMore(false);
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout layout) {
                RfDataCache.getInstance().loadData(new RfDataCache.LoadCallback() {
                    @Override
                    public void onFinished() {
                        // Ends the refresh indicator as unsuccessful and leaves the rows
                        // untouched.
                        refreshLayout.finishRefresh(false);
                    }

                    @Override
                    public void onLoaded() {
                        refreshLayout.finishRefresh(true);
                        refreshDevices();
                    }
                }, getActivity(), RfDataCache.DataType.DEV);
            }
        });
    }

    /**
     * GatewayCache must hold a current gateway, because its type is read without a null check.
     * Codes 14, 33, 34, 35 and 36 open AddDev433TransActivity with isRevice 0. Codes 4, 5, 9, 15
     * and 45 open AddDevSelectTypeActivity. Any other code opens DevAdd433Activity.
     */
    private void gotoAddDevice() {
        if (GatewayCache.getInstance().getCurrentGateway().getType() == 14
                || GatewayCache.getInstance().getCurrentGateway().getType() == 33
                || GatewayCache.getInstance().getCurrentGateway().getType() == 34
                || GatewayCache.getInstance().getCurrentGateway().getType() == 35
                || GatewayCache.getInstance().getCurrentGateway().getType() == 36) {
            Intent addIntent = new Intent(getActivity(), AddDev433TransActivity.class);
            addIntent.putExtra("isRevice", 0);
            this.startActivity(addIntent);

        } else if (GatewayCache.getInstance().getCurrentGateway().getType() == 4
                || GatewayCache.getInstance().getCurrentGateway().getType() == 5
                || GatewayCache.getInstance().getCurrentGateway().getType() == 9
                || GatewayCache.getInstance().getCurrentGateway().getType() == 15
                || GatewayCache.getInstance().getCurrentGateway().getType() == 45) {
            Intent intent = new Intent(getActivity(), AddDevSelectTypeActivity.class);
            startActivity(intent);

        } else {

            Intent addIntent = new Intent(getActivity(), DevAdd433Activity.class);
            this.startActivity(addIntent);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                getActivity().finish();
                break;
            case R.id.add:

                // At 50 or more devices the add screen is not opened: 49 proceeds, while 50 shows
                // the limit toast. Before the first load the adapter's list is empty, so the check
                // passes.
                if (adapter != null && adapter.getDevices() != null && adapter.getDevices().size() >= 50) {
                    AppUtils.showToast(getActivity(), getString(R.string.TS_最多添加n个设备, 50));
                    return;
                }

                gotoAddDevice();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dev_list_new, container, false);
        initViews(view);

        // The adapter and list are set up before loadData is called, so refreshDevices finds both
        // even if the callback runs at once.
        adapter = new DevListAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        RfDataCache.getInstance().loadData(new RfDataCache.LoadCallback() {
            @Override
            public void onFinished() {
            }

            @Override
            public void onLoaded() {
                loaded = true;
                // 这里刷新一次
                refreshDevices();
            }
        }, getActivity(), RfDataCache.DataType.DEV);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes the adapter's list, which after loading is the cache's list; the
        // control activity receives that same index.
        RFDev dev = adapter.getDevices().get(position);
        Intent intent = new Intent(getActivity(), RFDevUtil.getControlActivity(dev.getTypeInt()));
        intent.putExtra("position", position);
        this.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the rows on every return so that changes to the shared list or device objects
        // show up.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (loaded) {

            if (RfDataCache.getInstance().getRfDevs() == null || RfDataCache.getInstance().getRfDevs().size() <= 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }
}
