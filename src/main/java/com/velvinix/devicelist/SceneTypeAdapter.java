/*
 * List adapter over integer scene types that shows each type's icon-font glyph from RFSceneUtil
 * and colors the selected type differently. selectedType holds a type value, not a position. It
 * starts at 1 and can be set directly, or through selectIndex, which maps a position through
 * items.
 */
package com.velvinix.devicelist;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.core.net.model.RFSceneUtil;
import com.velvinix.MyApplication;
import com.velvinix.custom.FontTextView;
import com.velvinix.wifi.R;

import java.util.List;

public class SceneTypeAdapter extends BaseAdapter {
    private List<Integer> items;
    private LayoutInflater inflater;
    private int selectedType = 1;

    public SceneTypeAdapter(Activity context) {
        this.inflater = LayoutInflater.from(context);
    }

    public int getSelectedType() {
        return selectedType;
    }

    public void selectIndex(int position) {
        // Requires setItems first; for example, position 2 with items [5, 7, 9] selects type 9.
        this.selectedType = items.get(position);
    }

    public void setItems(List<Integer> items) {
        this.items = items;
    }

    public void setSelectedType(int selectedType) {
        this.selectedType = selectedType;
    }

    @Override
    public int getCount() {
        if (this.items != null) {
            return this.items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        // A missing list or an out-of-range position gives null instead of throwing.
        if (this.items != null && this.items.size() > position) {
            return this.items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public final class ViewHolder {
        public TextView nameView;
        public FontTextView iconView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // Row views are recycled: a new view caches its two child views in a ViewHolder tag, and a
        // reused view gets them back from that tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_scene, null);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.name_textView);
            holder.iconView = convertView.findViewById(R.id.pic_iconFont);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Integer type = items.get(position);
        // The name text is always cleared, so each row shows only the icon.
        holder.nameView.setText(null);
        holder.iconView.setText(RFSceneUtil.getTypeIconFont(type.intValue()));

        // type is unboxed, so this compares values. The selected type gets R.color.new蓝色文字 and
        // every other type gets R.color.new黑色文字.
        if (selectedType == type) {
            holder.iconView.setTextColor(MyApplication.appContext.getResources().getColor(R.color.new蓝色文字));
        } else {
            holder.iconView.setTextColor(MyApplication.appContext.getResources().getColor(R.color.new黑色文字));
        }

        return convertView;
    }
}
