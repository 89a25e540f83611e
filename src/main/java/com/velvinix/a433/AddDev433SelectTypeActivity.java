/*
 * Lists the 433 device types from RFDevUtil.getDevTypes. A tap starts the pairing activity that
 * RFDevUtil.getPairActivity maps that type to. The deviceTypes array feeds both the adapter rows
 * and the click handler, so list positions and array indexes line up. The back button just
 * finishes this screen.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDevUtil;
import com.velvinix.custom.FontTextView;
import com.velvinix.wifi.R;

/**
 * 跳至添加部分
 */
public class AddDev433SelectTypeActivity extends Activity{
    /**
     *  device list data
     */
    private int[] deviceTypes = RFDevUtil.getDevTypes();
    /**
     * views
     */
    private ListView listView;
    private ImageView backButton;
    /**
     * others
     */
    private DeviceTypeAdapter typeAdapter;

    /**
     * Must run after setContentView, since it looks up the list and back button in the current
     * layout.
     */
    private void initViews(){
        listView = findViewById(R.id.list);
        backButton = findViewById(R.id.back);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddDev433SelectTypeActivity.this.finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_dev_433_select_type_activity);
        initViews();

        typeAdapter = new DeviceTypeAdapter(this);
        listView.setAdapter(typeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes deviceTypes directly, and the intent carries no extras.
                Intent intent = new Intent(AddDev433SelectTypeActivity.this, RFDevUtil.getPairActivity(deviceTypes[position]));
                AddDev433SelectTypeActivity.this.startActivity(intent);
            }
        });

        typeAdapter.notifyDataSetChanged();
    }

    /**
     * listView 的 adapter
     */
    private class DeviceTypeAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        public DeviceTypeAdapter(Activity context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Reuses a recycled row when given one. A new row is inflated only when convertView is
         * null, and its icon and name views are cached as a ViewHolder tag so later calls skip
         * findViewById.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null){
                convertView = inflater.inflate(R.layout.add_dev_433_select_type_activity_list_item, null);
                holder = new ViewHolder();
                holder.icon         = convertView.findViewById(R.id.pic_iconFont);
                holder.nameText     = convertView.findViewById(R.id.device_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // Each bind rewrites both texts, so a recycled row never keeps another type's name or
            // icon.
            int type = deviceTypes[position];
            holder.nameText.setText(RFDevUtil.devTypeToString(type));
            holder.icon.setText(RFDevUtil.devTypeToIconFont(type));

            return convertView;
        }

        @Override
        public int getCount() {
            return deviceTypes.length;
        }

        /**
         * getItem and getItemId return null and 0. The click handler in onCreate reads deviceTypes
         * itself instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }
    }

    /**
     * Holds a row's icon and name views, stored as the row's tag in getView.
     */
    private class ViewHolder {
        FontTextView icon;
        TextView nameText;
    }

}
