/*
 * Lists the accounts the current gateway is shared with, and lets the user remove entries or open
 * ShareAddActivity to add one. onCreate binds the views and calls loadShares, which stores the
 * server's list in the static shareUsers and only then creates the adapter. shareUsers is the
 * state shared by this screen, its adapter and ShareAddActivity, which appends to it. A deletion
 * removes an entry only after the server confirms it. The empty-state layout follows the list size
 * after loading, and again on each resume once data has arrived.
 */
package com.velvinix.wifi.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.google.gson.reflect.TypeToken;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.ShareObj;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class ShareListActivity extends Activity implements View.OnClickListener {
    /**
     * Static so ShareAddActivity can append a new address directly; loadShares replaces the whole
     * list with the server's response.
     */
    public static List<String> shareUsers = new ArrayList<String>();

    private FontTextView backButton;
    private TextView addButton;
    private ListView listView;
    private LinearLayout emptyLayout;

    private ShareListAdapter adapter;
    /**
     * Stays false until the query succeeds, so onResume does not show the empty view for the
     * initial empty list before real data arrives.
     */
    boolean dataLoaded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_list_activity_new);

        bindViews();
        dataLoaded = false;
        loadShares();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is null until the first query succeeds; after that, this redraw picks up
        // addresses ShareAddActivity appended while this screen was paused.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (dataLoaded) {
            if (shareUsers.size() == 0) {
                emptyLayout.setVisibility(View.VISIBLE);
            }else{
                emptyLayout.setVisibility(View.GONE);
            }
        }
    }

    private void openAddActivity() {
        Intent intent = new Intent(this, ShareAddActivity.class);
        startActivity(intent);
    }

    /**
     * Sends the address at position to /api/share/del with the same gateway credentials the query
     * uses. The entry is removed locally only in the success callback; on error the list is left
     * unchanged and a message is shown.
     */
    private void deleteShare(final int position) {
        UserInfo userInfo = MyApplication.instance.userInfo;
        Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
        ShareObj share = new ShareObj();
        share.setUsername(userInfo.getGatewayId());
        share.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
        share.setDevmac(gateway.getMac());
        share.setSharedusername(shareUsers.get(position));

        final KProgressHUD progressHud = AppUtils.createWaitDialog(this);
        HttpRequestHelper.request("/api/share/del", share, null, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(Object model, HttpModel httpModel) {
                progressHud.dismiss();
                shareUsers.remove(position);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onError(int errorCode) {
                progressHud.dismiss();
                AppUtils.showToast(ShareListActivity.this, AccountErrorMessages.getAccountErrorMessage(errorCode));
            }
        });
    }

    private void confirmDelete(final int position) {
        AlertView alertView = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null, new String[]{getString(R.string.确定)}, this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int index) {
                // A negative index is not treated as confirmation; only a non-negative one starts
                // the deletion.
                if (index >= 0)
                    deleteShare(position);
            }
        });
        alertView.show();
    }

    /**
     * Called from the query callback, so the ListView has no adapter until data has loaded.
     */
    private void setupAdapter() {
        adapter = new ShareListAdapter(this);
        listView.setAdapter(adapter);
    }

    private void loadShares() {
        UserInfo userInfo = MyApplication.instance.userInfo;
        Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
        ShareObj share = new ShareObj();
        share.setUsername(userInfo.getGatewayId());
        share.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
        share.setDevmac(gateway.getMac());

        // The wait dialog covers the request below, which reads the response's users field as a
        // List of String, and either callback dismisses it.
        final KProgressHUD progressHud = AppUtils.createWaitDialog(this);
        // 获取分享列表
        HttpRequestHelper.requestField("/api/share/query", share, new TypeToken<List<String>>() {
        }, "users", new HttpRequestHelper.ResultCallback() {
            @Override
            public void onSuccess(Object model, HttpModel httpModel) {
                progressHud.dismiss();
                dataLoaded = true;
                // The cast relies on the TypeToken passed with the request; assigning a new list
                // object here replaces the list that earlier additions went into.
                shareUsers = (List<String>) model;
                setupAdapter();

                if (shareUsers.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(int errorCode) {
                progressHud.dismiss();
                AppUtils.showToast(ShareListActivity.this, AccountErrorMessages.getAccountErrorMessage(errorCode));
            }
        });
    }

    private void bindViews() {
        backButton = findViewById(R.id.back);
        addButton = findViewById(R.id.add_textView);
        listView = findViewById(R.id.list);
        emptyLayout = findViewById(R.id.kongkong_layout);

        backButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_textView:
                //如果达到20个就提示用户
                if(ShareListActivity.shareUsers!=null&&ShareListActivity.shareUsers.size()>=20) {
                    AppUtils.showToast(this,getString(R.string.FX_最多添加n个共享,20));
                    break;
                }
                openAddActivity();
                break;
            default:
                break;
        }
    }

    /**
     * Rows come straight from shareUsers by position, and its size is the row count, zero when the
     * list is null.
     */
    public class ShareListAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public ShareListAdapter(Activity activity) {
            inflater = LayoutInflater.from(activity);
        }

        @Override
        public int getCount() {
            if (shareUsers == null)
                return 0;
            return shareUsers.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Rows are recycled: a row is inflated and its ViewHolder stored as the tag only when
            // no convertView is offered; otherwise the cached views are reused.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.share_list_item_new, null);
                viewHolder = new ViewHolder();
                viewHolder.textView = convertView.findViewById(R.id.text_view);
                viewHolder.deleteButton = convertView.findViewById(R.id.del_font);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.textView.setText(shareUsers.get(position));

            // The listener is set again on every bind, so a recycled row deletes the position it
            // now shows rather than the one it was first built for.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmDelete(position);
                }
            });

            return convertView;
        }

        private class ViewHolder {
            TextView textView;
            FontTextView deleteButton;
        }
    }
}
