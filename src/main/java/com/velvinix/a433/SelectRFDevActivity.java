/*
 * Lets the user pick one RF device from a filtered list and returns its key to the caller.
 * onCreate reads a preselected key, a title and a devClass code from the intent, then takes the
 * matching list from RfDataCache. It attaches an inner adapter that reads the activity's devices
 * and selectedDevId fields directly. A row tap stores that row's key and redraws, so only rows
 * with that key show checked; confirm returns the key with result code 1.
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
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.velvinix.activity.SceneAddDevActivity;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class SelectRFDevActivity extends Activity {
    private FontTextView backButton;
    private ListView listView;

    /**
     * Holds a device key from BitUtil.bytesToInt, not a list position; -1 means nothing is
     * selected.
     */
    private int selectedDevId = -1;

    /**
     * onCreate replaces this with a list from RfDataCache. For a devClass other than 0, 1 or 10 it
     * stays this empty list, and the adapter treats null as zero rows.
     */
    private List<RFDev> devices = new ArrayList<>();

    private RFDevAdapter adapter;
    private FontTextView confirmButton;

    private TextView titleView;

    private void initViews() {
        backButton = this.findViewById(R.id.select_item_back);
         confirmButton = this.findViewById(R.id.newmodconfirm);

        titleView = this.findViewById(R.id.roomName_textView);

        listView = this.findViewById(R.id.list);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever key is held, including -1 when nothing was chosen or
                // preselected.
                Intent intent = new Intent();
                intent.putExtra("devId", selectedDevId);
                // Result code 1 is used rather than RESULT_OK (-1), so callers must test for 1.
                setResult(1, intent);
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                RFDev dev = devices.get(position);
                selectedDevId = BitUtil.bytesToInt(dev.getId());
                // Every visible row is redrawn, so the previously checked row turns unchecked.
                // Example: tapping row 2 and then row 5 leaves only row 5 checked.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_select_rf_dev_activity);

        initViews();

        // The preselected "devId" must be in the same key form that bytesToInt produces, or no row
        // shows as checked.
        selectedDevId = this.getIntent().getIntExtra("devId", -1);

        String titleText = this.getIntent().getStringExtra("title");

        titleView.setText(titleText);

        // 从内存获取
        int type = this.getIntent().getIntExtra("devClass",-1);
        if(type ==0){
            devices = RfDataCache.getInstance().getTypeZeroDevs();
        }else if(type==10){
            // devClass 10 needs SceneAddDevActivity.scene. Without it the activity closes at once
            // and no adapter is created.
            if(SceneAddDevActivity.scene == null) {
                finish();
                return;
            }
            devices = RfDataCache.getInstance().getDevsNotInScene(SceneAddDevActivity.scene);
        }else if(type ==1){
            devices = RfDataCache.getInstance().getTypeOneDevs();
        }

        // Created after devices is chosen. It reads the outer field on each call, so no list is
        // passed in.
        adapter = new RFDevAdapter(this);
        listView.setAdapter(adapter);

    }

    private class RFDevAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public RFDevAdapter(Activity context) {
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if (devices == null) {
                return 0;
            }
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        private class ViewHolder {
            public FontTextView icon;
            public TextView name;
            public CheckBox checkBox;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            if (convertView == null) {
                convertView = inflater.inflate(R.layout.new_select_rf_dev_list_item, null);
                holder = new ViewHolder();
                holder.icon = convertView.findViewById(R.id.pic_iconFont);
                holder.name = convertView.findViewById(R.id.text);
                holder.checkBox = convertView.findViewById(R.id.radiobutton);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            RFDev dev = devices.get(position);
            holder.name.setText(dev.getName());
            holder.icon.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));

            // The checked state is set in both directions on every bind, so a recycled row never
            // keeps a stale check.
            if (BitUtil.bytesToInt(dev.getId()) == selectedDevId) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }

            return convertView;
        }
    }
}
