/*
 * Lets the user pick a timer repeat: either one row from a single-choice type list, or any set of
 * days from a multi-choice weekday list. The incoming "type" and "week" extras preselect the
 * lists. The two lists exclude each other: picking a type clears all days, picking a day clears
 * the type, and checking every day selects the first type again. On confirm, the chosen type and a
 * week byte with bit 7 always set are returned with result code 1.
 */
package com.velvinix.activity.task;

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

import com.core.net.model.RFTimerUtil;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class TimeTypeActivity extends Activity implements View.OnClickListener{
	private ListView typeList, weekList;
	private FontTextView backButton, confirmButton;

	private int type;
	private byte week;
	private TypeOptionAdapter typeAdapter, weekAdapter;
	/**
	 * Maps type-list rows to type values for submitResult. setupLists selects row 0 for EVERYDAY
	 * and row 1 for ONCE, so this array must list those two types in that order.
	 */
	private int[] timetypes = RFTimerUtil.getTimetypes1();
	
	private void setupLists(){
		// 时间类型列表
		typeAdapter = new TypeOptionAdapter(this);
		typeAdapter.setItems(RFTimerUtil.getTimetypeStrings1());
		weekAdapter = new TypeOptionAdapter(this);
		weekAdapter.setSingleChoice(false);
		weekAdapter.setItems(this.getResources().getStringArray(R.array.day_of_week));
		
		// With no "type" extra (-1), row 0 is selected. A type other than EVERYDAY or ONCE clears
		// the type row and checks each day whose bit 0 to 6 is set in week; for example, 0x85
		// checks days 0 and 2, and bit 7 is ignored.
		if(type>=0){
			if(type == RFTimerUtil.EVERYDAY){
				typeAdapter.setSelected(0);
			}else if(type == RFTimerUtil.ONCE){
				typeAdapter.setSelected(1);
			}else{
				typeAdapter.setSelected(-1);
				for(int i = 0; i < 7; i++){
					if(BitUtil.isBitSet(week, i)){
						weekAdapter.getCheckedItems().add(i);
					}
				}
			}
		}else{
			typeAdapter.setSelected(0);
		}
		
		typeList.setAdapter(typeAdapter);
		weekList.setAdapter(weekAdapter);
		
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				weekAdapter.getCheckedItems().clear();
				weekAdapter.notifyDataSetChanged();
				typeAdapter.setSelected(position);
				typeAdapter.notifyDataSetChanged();
			}
		});
		
		weekList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				typeAdapter.setSelected(-1);
				typeAdapter.notifyDataSetChanged();
				
				List<Integer> checkedWeeks = weekAdapter.getCheckedItems();
				
				if(checkedWeeks.contains(position)){
					// 取消选择
					for(int i = 0; i < checkedWeeks.size(); i++){
						if(position == checkedWeeks.get(i)){
							checkedWeeks.remove(i);
							break;
						}
					}
				}else{
					// 选择新的
					checkedWeeks.add(position);
				}
				
				weekAdapter.notifyDataSetChanged();
				
				//当勾选到一周全部日子时，切换到第一个类型
				if(checkedWeeks.size() == weekAdapter.getItems().length) {
					typeAdapter.setSelected(0);
					typeAdapter.notifyDataSetChanged();
				}
			}
		});
	}
		
	private void initViews(){
		backButton = findViewById(R.id.select_item_back);
		confirmButton = findViewById(R.id.newmodconfirm);
		this.typeList = findViewById(R.id.type);
		this.weekList = findViewById(R.id.week);
		
		backButton.setOnClickListener(this);
		this.confirmButton.setOnClickListener(this);
	}
	
	/**
	 * A selected type row gives week 0x80. Otherwise the type is EVERY_WEEK and each checked day
	 * index sets its bit; for example, days 1 and 3 give 0x80|0x02|0x08 = 0x8A, and no checked
	 * days give 0x80.
	 */
	private void submitResult(){
		if(typeAdapter.getSelected() >= 0){
			this.type = timetypes[this.typeAdapter.getSelected()];
			this.week = BitUtil.setBit((byte) 0, 7, true);
		}else{
			this.type = RFTimerUtil.EVERY_WEEK;
			this.week = BitUtil.setBit((byte) 0, 7, true);
			for(int i = 0; i < weekAdapter.getCheckedItems().size(); i++){
				this.week = BitUtil.setBit(this.week, weekAdapter.getCheckedItems().get(i), true);
			}
		}
		
		Intent intent = new Intent();
		intent.putExtra("type", type);
		intent.putExtra("week", week);
		// The result code is the literal 1, not RESULT_OK.
		setResult(1, intent);
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_item_back:
			finish();
			break;
		case R.id.newmodconfirm:
			submitResult();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_time_type_activity);
		initViews();
		// A missing type defaults to -1 and a missing week defaults to 0.
		type = this.getIntent().getIntExtra("type", -1);
		week = this.getIntent().getByteExtra("week", (byte)0);
		setupLists();
	}
	
	/**
	 * Serves both lists. In single-choice mode, selected marks the one checked radio row, and -1
	 * means none. In multi-choice mode, checkedItems holds the checked row positions, and callers
	 * change it directly through getCheckedItems.
	 */
	private class TypeOptionAdapter extends BaseAdapter{
		private int selected;
		private boolean singleChoice = true;
		private String[] items;
		private List<Integer> checkedItems = new ArrayList<>();
		private LayoutInflater inflater;
		
		public int getSelected() {
			return selected;
		}

		public List<Integer> getCheckedItems() {
			return checkedItems;
		}
		
		public String[] getItems() {
			return items;
		}

		public void setSelected(int selected) {
			this.selected = selected;
		}

		public void setSingleChoice(boolean singleChoice) {
			this.singleChoice = singleChoice;
		}

		public void setItems(String[] items) {
			this.items = items;
		}

		public TypeOptionAdapter(Activity activity){
			inflater = LayoutInflater.from(activity);
		}
		
		@Override
		public int getCount() {
			if(items == null){
				return 0;
			}
			return items.length;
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
			OptionHolder holder = null;
			if(convertView == null){
				convertView=inflater.inflate(R.layout.time_type_dialog_list_item, null);
				holder = new OptionHolder();
				holder.text = convertView.findViewById(R.id.text);
				holder.checkBox = convertView.findViewById(R.id.checkbox);
				holder.radioButton = convertView.findViewById(R.id.radiobutton);
				convertView.setTag(holder);
			}else{
				holder = (OptionHolder)convertView.getTag();
			}
			
			// Each mode hides the control it does not use and sets the checked state of the other
			// on every bind, so recycled rows stay correct.
			if(singleChoice){
				holder.checkBox.setVisibility(View.GONE);
				if(position == selected){
					holder.radioButton.setChecked(true);
				}else{
					holder.radioButton.setChecked(false);
				}
			}else{
				holder.radioButton.setVisibility(View.GONE);
				if(checkedItems.contains(position)){
					holder.checkBox.setChecked(true);
				}else{
					holder.checkBox.setChecked(false);
				}
			}
			
			holder.text.setText(items[position]);
			
			return convertView;
		}
		
		private class OptionHolder{
			public TextView text;
			public CheckBox checkBox;
			public CheckBox radioButton;
		}
	}
	
}
