/*
 * Lets the user pick one command for an RF device type and returns it to the caller. onCreate
 * reads the current choice ("cmd", "parm"), a title and the type from the intent. It then loads
 * three parallel arrays from RFDevUtil, which the list adapter draws from. A row tap updates
 * selectedCmd and selectedParm and redraws the checks, and confirm returns them with result code
 * 1.
 */
package com.velvinix.activity;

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

import com.core.net.model.RFDevUtil;
import com.velvinix.custom.FontTextView;
import com.velvinix.wifi.R;

public class WIFIRFDevCmdSelectAcitivty extends Activity {
    private FontTextView backButton;
    private FontTextView confirmButton;
    private TextView roomNameView;
    private ListView listView;

    private int cmdType;
    /**
     * Current choice, where -1 means none for either value. selectedParm stays -1 unless the
     * tapped command is MD_LED.
     */
    private int selectedCmd;
    private int selectedParm;


    /**
     * Indexed by list row. cmdNames sets the row count and cmdParams is read for every row. Rows
     * at or past the last index of cmdCodes all share its last code.
     */
    private String[] cmdNames;
    private int[] cmdParams;
    private int[] cmdCodes;

    private CmdAdapter cmdAdapter;


    private void initViews(){
        backButton = findViewById(R.id.select_item_back);
        confirmButton = findViewById(R.id.newmodconfirm);
        roomNameView = findViewById(R.id.roomName_textView);
        listView = findViewById(R.id.list);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("cmd", selectedCmd);
                // parm is left out when negative, so callers get no extra for commands without a
                // parameter.
                if(selectedParm >= 0) {
                    intent.putExtra("parm", selectedParm);
                }
                // The result code is 1, not RESULT_OK, so callers must test for 1.
                setResult(1, intent);
                finish();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Example: with three codes, rows 2, 3 and 4 all map to cmdCodes[2], and only the
                // parameter tells them apart.
                if (position >= cmdCodes.length - 1) {
                    selectedCmd = cmdCodes[cmdCodes.length - 1];
                }else{
                    selectedCmd = cmdCodes[position];
                }
                // Only MD_LED rows carry a parameter, taken from cmdParams at the tapped row.
                if(selectedCmd == RFDevUtil.MD_LED) {
                    selectedParm = cmdParams[position];
                }else{
                    selectedParm = -1;
                }
                cmdAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wifirfdev_cmdselect_acitivty);
        initViews();

        selectedCmd = getIntent().getIntExtra("cmd", -1);
        selectedParm = getIntent().getIntExtra("parm", -1);

        String roomName = getIntent().getStringExtra("title");
        cmdType = getIntent().getIntExtra("type", -1);
        // A missing "type" extra passes -1 to all three lookups.
        cmdCodes = RFDevUtil.getCmdsByType(cmdType);
        cmdNames = RFDevUtil.getCmdsToStingsByType(cmdType);
        cmdParams = RFDevUtil.getCmdsToIntsByType(cmdType);

        roomNameView.setText(roomName);

        // Created after the arrays are loaded, since getCount and getView read them directly from
        // the activity.
        cmdAdapter = new CmdAdapter(this);
        listView.setAdapter(cmdAdapter);
    }


    private class CmdAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        private class ViewHolder {
            public TextView label;
            public CheckBox checkBox;
        }

        public CmdAdapter(Activity context){
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if(cmdNames == null){
                return 0;
            }
            return cmdNames.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.new_wifi_rfdev_select_cmd_item, null);

                viewHolder = new ViewHolder();
                viewHolder.label = convertView.findViewById(R.id.text);
                viewHolder.checkBox = convertView.findViewById(R.id.radiobutton);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            boolean checked = false;
            // A row is checked here when no parameter is chosen, the command is not MD_LED, and
            // the row's own code matches selectedCmd.
            if(selectedParm < 0 && selectedCmd != RFDevUtil.MD_LED && position <= cmdCodes.length - 1 && selectedCmd == cmdCodes[position]){
                viewHolder.checkBox.setChecked(true);
                checked = true;
            }else{
                viewHolder.checkBox.setChecked(false);
            }

            // A row is also checked when its parameter matches and it sits at or past the last
            // code index; for example, with three codes and selectedParm equal to cmdParams[4],
            // row 4 is checked. Both branches set the box on every call because recycled views
            // keep their old state.
            if(selectedParm == cmdParams[position] && position >= cmdCodes.length - 1) {
                if (!checked) {
                    viewHolder.checkBox.setChecked(true);
                }
            }else{
                if (!checked) {
                    viewHolder.checkBox.setChecked(false);
                }
            }

            viewHolder.label.setText(cmdNames[position]);

            return convertView;
        }

    }
}
