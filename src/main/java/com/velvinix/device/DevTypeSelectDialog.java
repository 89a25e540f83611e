/*
 * Shows a modal alert listing RF device types, one checkbox row per type. When the confirm button
 * is pressed, it reports the chosen type. showDialog stores the types, the starting selection and
 * the listener in fields, and the inner adapter reads those fields. Tapping a row only updates
 * selectedType and redraws the list. The listener receives a value only on confirm. Each call to
 * showDialog overwrites the previous call's state, so one instance serves one dialog at a time.
 */
package com.velvinix.device;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.model.RFDevUtil;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

public class DevTypeSelectDialog {
    private TypeAdapter adapter;
    private int[] types;
    private int selectedType;
    private TypeSelectListener listener;

    public void showDialog(Context context, int[] types, int selectedType, TypeSelectListener listener) {
        this.selectedType = selectedType;
        this.listener = listener;
        this.types = types;
        // The anonymous listeners use this reference to read and update the fields of this
        // instance.
        final DevTypeSelectDialog dialog=this;
        AlertView alertView = new AlertView(context.getString(R.string.RFDSRW_选择RF设备), null, context.getString(R.string.取消), null,
                new String[]{context.getString(R.string.确定)}, context, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                // The cancel button reports a negative position, and negative positions produce no
                // callback.
                if (position >= 0) {
                    dialog.listener.onTypeSelected(dialog.selectedType);
                }
            }
        });
        // The list area gets a fixed height of 400 dp, converted to pixels by AppUtils.dpToPx,
        // however many types there are.
        int listHeight = AppUtils.dpToPx(context, 400);
        View view = View.inflate(context, R.layout.select_dev_type_alert, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, listHeight));
        ListView list = view.findViewById(R.id.list);
        // The adapter is kept in a field because the row click listener below must refresh it.
        list.setAdapter(adapter = new TypeAdapter(context));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes types directly because getCount returns types.length.
                // notifyDataSetChanged makes getView recheck the box on every visible row.
                dialog.selectedType = dialog.types[position];
                adapter.notifyDataSetChanged();
            }
        });
        alertView.addExtView(view);
        alertView.show();
    }


    public interface TypeSelectListener {
        void onTypeSelected(int type);
    }

    private class TypeAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public TypeAdapter(Context context){
            inflater=LayoutInflater.from(context);
        }
        @Override
        public int getCount() {
            return types.length;
        }

        @Override
        public Object getItem(int positon) {
            // getItem and getItemId are not used here. Selection reads types by position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row caches its child views in its tag, so a recycled row skips the lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dev_add_868_list_item, null);
                holder = new ViewHolder();
                holder.iconText = convertView.findViewById(R.id.pic_iconFont);
                holder.nameText = convertView.findViewById(R.id.device_name);
                holder.checkBox = convertView.findViewById(R.id.selected_img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int currentType=types[position];
            // The box is set both ways because a recycled row still holds the checked state of the
            // row it showed before.
            if (currentType == selectedType) {
                holder.checkBox.setChecked(true);
            }else {
                holder.checkBox.setChecked(false);

            }
            // RFDevUtil maps the type to a name and an icon glyph. The icon text view renders the
            // glyph with the icon font.
            holder.nameText.setText(RFDevUtil.devTypeToString(currentType));
            holder.iconText.setText(RFDevUtil.devTypeToIconFont(currentType));

            return convertView;
        }
        private class ViewHolder {
            FontTextView iconText;
            TextView nameText;
            CheckBox checkBox;
        }
    }

}
