/*
 * Lists every cached scene as a collapsible section whose rows are the scene's tasks followed by
 * one add-device row, and routes taps to the edit and add screens. The adapter holds the list
 * object that RfDataCache returned at onCreate and reads it on every bind, so notifyDataSetChanged
 * in onResume picks up changes made to that list. Header taps toggle the section index in
 * collapsedGroups, and getCountForSection reads that list to report zero rows. Row taps split the
 * flat position into a section and an in-section index through PinnedHeaderAdapter's mapping.
 * Limits of 20 scenes and 5 tasks per scene are checked before the add screens open.
 */
package com.velvinix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.core.net.model.RFDev;
import com.core.net.model.RFDevUtil;
import com.core.net.model.RFSceneUtil;
import com.core.net.model.Scene;
import com.core.net.model.SceneTask;
import com.velvinix.MyApplication;
import com.velvinix.custom.FontTextView;
import com.velvinix.custom.pinnedheaderlistview.PinnedHeaderAdapter;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class SceneListActivity extends Activity implements View.OnClickListener{

	private FontTextView backButton;
	private FontTextView addButton;
	private ListView listView;
	private LinearLayout emptyLayout;
	private SceneListAdapter adapter;
	
	/**
	 * 打开情景编辑
	 * @param index 情景索引
	 */
	private void openSceneEdit(int index) {
		Intent it = new Intent(this, SceneAddActivity.class);
		// The section position equals the scene's index in RfDataCache's list, because the adapter
		// holds that same list.
		it.putExtra("index", index);
		startActivity(it);
	}
	
	/**
	 * 打开场景设备修改
	 * @param index 情景索引
	 * @param taskIndex 任务索引
	 */
	private void openTaskEdit(int index, int taskIndex) {
		Intent it = new Intent(this, SceneAddDevActivity.class);
		it.putExtra("index", index);
		// Passing taskIndex sets this apart from openDeviceAdd, which starts the same activity
		// with only index.
		it.putExtra("taskIndex", taskIndex);
		startActivity(it);
	}
	
	private void initViews() {
		backButton=findViewById(R.id.scenegrid_back);
		addButton=findViewById(R.id.scene_add);
		
		listView=findViewById(R.id.list);
		emptyLayout=findViewById(R.id.kongkong_layout);
		
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if (adapter.isSectionHeader(position)) {
					int index = adapter.getSectionForPosition(position);
					if (adapter.getCollapsedGroups().contains(index)) {
						// The entry is removed by position because remove(index) on a
						// List<Integer> would treat the int as a position, not a value; the ==
						// compares values because the Integer is unboxed against the int.
						for (int i = 0; i < adapter.getCollapsedGroups().size(); i++) {
							if (adapter.getCollapsedGroups().get(i) == index) {
								adapter.getCollapsedGroups().remove(i);
								break;
							}
						}
					} else {
						adapter.getCollapsedGroups().add(index);
					}
					adapter.notifyDataSetChanged();
	            }else {
	            	// A taskIndex equal to the task count is the trailing add row that
	            	// getCountForSection adds. Example: a scene with 2 tasks has rows 0 and 1 for
	            	// tasks and row 2 for add.
	            	int secaneIndex = adapter.getSectionForPosition(position);
	    			int taskIndex = adapter.getPositionInSection(position);
	    			List<Scene> scens =RfDataCache.getInstance().getScenes(); 
	    			Scene scen = scens.get(secaneIndex);
	    			if (taskIndex == scen.getSceneTasks().size()) {
	    		        // 新增设备
	    		        openDeviceAdd(secaneIndex);
	    			}
	    			else
	    			{
	    				// 设备编辑
	    				openTaskEdit(secaneIndex, taskIndex);
	    			}
	            }
			}
			
		});
	}
	
	/**
	 * Shows a toast and stops if RfDataCache has no type-zero devices or the scene already has 5
	 * tasks; a null task list skips the task cap.
	 */
	private void openDeviceAdd(int index) {
		
		if(RfDataCache.getInstance().getTypeZeroDevs().size() == 0) {
			//没有设备
			AppUtils.showToast(this, getString(R.string.TS_无设备));
			return;
		}
		if(RfDataCache.getInstance().getScenes().get(index).getSceneTasks() != null 
				&& RfDataCache.getInstance().getScenes().get(index).getSceneTasks().size() >= 5) {
			//超过最大数
			AppUtils.showToast(this, getString(R.string.TS_最多添加n个情景设备, 5));
			return;
		}
		
		//跳转到添加情景设备页面
		Intent it = new Intent(this, SceneAddDevActivity.class);
		it.putExtra("index", index);
		startActivity(it);
	}
	
	/**
	 * Uses the same 20-scene cap as the grid screen, but launches without the isGrid extra.
	 */
	@SuppressLint("StringFormatInvalid")
	private void addScene() {
		if(RfDataCache.getInstance().getScenes() != null 
				&& RfDataCache.getInstance().getScenes().size() >= 20) {
			// 情景数量已达上限
			AppUtils.showToast(this, getString(R.string.TS_最多添加n个情景, 20));
			return;
		}
		
		//跳转到创建情景页面
		Intent it = new Intent(this, SceneAddActivity.class);
		startActivity(it);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scene_add:
			addScene();
			break;
		case R.id.scenegrid_back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.scene_list_new);
		
		initViews();
		
		adapter = new SceneListAdapter(this);
		// The adapter keeps this list reference, not a copy, so later binds read whatever the
		// cached list holds at that time.
		adapter.setScenes(RfDataCache.getInstance().getScenes());
		listView.setAdapter(adapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(this.adapter != null) {
			this.adapter.notifyDataSetChanged();
		}
		
		// The empty placeholder is only updated here, so it changes on returning from another
		// screen and not while this one is showing.
		if(RfDataCache.getInstance().getScenes() == null 
				|| RfDataCache.getInstance().getScenes().size() == 0) {
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
	}

	
	
	/**
	 * Maps scenes to sections, and each scene's tasks plus one add row to items. setScenes must be
	 * called before the list binds, since every count and view reads scenes.
	 */
	public class SceneListAdapter extends PinnedHeaderAdapter {

		private Activity activity;
		private LayoutInflater inflater;
		private List<Scene> scenes;
		/**
		 * Indexes of sections whose rows are hidden; the activity's item listener changes it
		 * directly through getCollapsedGroups.
		 */
		private List<Integer> collapsedGroups = new ArrayList<Integer>();
		
		public SceneListAdapter(Activity activity) {
			this.activity = activity;
			inflater = LayoutInflater.from(activity);
		}
		
		
		@Override
		public View getSectionHeaderView(final int groupPosition, View convertView, ViewGroup parent) {
			final HeadViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.scene_list_set_head, null);
				
				holder = new HeadViewHolder();
				holder.iconFont = convertView.findViewById(R.id.pic_iconFont);
				holder.sceneName = convertView.findViewById(R.id.scene_name);
				holder.arrowIcon = convertView.findViewById(R.id.arrow_imageView);
				holder.arrowFont = convertView.findViewById(R.id.arrow_font);
				
				convertView.setTag(holder);	
			}else {
				holder = (HeadViewHolder) convertView.getTag();
			}
			
			// The arrow glyph only shows the collapse state. A tap on the header toggles collapse,
			// while arrowIcon's own listener opens the scene editor.
			if (collapsedGroups.contains(groupPosition)) {
				holder.arrowFont.setText(activity.getString(R.string.doublerighticn1));
			} else {
				holder.arrowFont.setText(activity.getString(R.string.doubleright1icn1));
			}
			
			Scene scene = this.scenes.get(groupPosition);
			holder.iconFont.setText(RFSceneUtil.getTypeIconFont(scene.getType()));
	        holder.sceneName.setText(scene.getName());
	        
	        // groupPosition is final, so the listener opens the section bound here; a reused
	        // header gets a new listener on each bind.
	        holder.arrowIcon.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					openSceneEdit(groupPosition);
				}
			});
	        
	        return convertView;
		}

		/**
		 * Returns false only for the trailing add row, whose in-section index equals the task
		 * count.
		 */
		@Override
		public boolean isTaskItem(int position) {
			int secaneIndex = getSectionForPosition(position);
			int taskIndex = getPositionInSection(position);
			return taskIndex == this.scenes.get(secaneIndex).getSceneTasks().size() ? false : true;
		}

		@Override
		public Object getItem(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public View getItemView(final int groupPosition, final int childPosition,
				View convertView, ViewGroup parent) {
			DevViewHolder holder;
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.scene_list_set_dev_item, null);
				
				holder = new DevViewHolder();
				holder.iconFont = convertView.findViewById(R.id.pic_iconFont);
				holder.devName = convertView.findViewById(R.id.dev_name);
				holder.devCmd = convertView.findViewById(R.id.dev_cmd);
				
				convertView.setTag(holder);
			} else {
				holder = (DevViewHolder) convertView.getTag();
			}
			
			Scene scene = this.scenes.get(groupPosition);
			
			// On the add row devCmd is cleared, because a reused view may still hold a task's
			// command text.
			if (childPosition == scene.getSceneTasks().size()) {
				holder.iconFont.setText(MyApplication.appContext.getString(R.string.addicn1));
				holder.devName.setText(MyApplication.appContext.getString(R.string.QJSZ_新增设备));
				
				holder.devCmd.setText(null);
	            return convertView;
			}

			SceneTask task = scene.getSceneTasks().get(childPosition);
			// The task's device id bytes are turned into an int for the cache lookup; if the
			// device is not in the cache, placeholders with the type-0 icon are shown.
			RFDev dev = RfDataCache.getInstance().findRfDevById(BitUtil.bytesToInt(task.getDevId()));
			if(dev != null) {
				holder.iconFont.setText(RFDevUtil.devTypeToIconFont(dev.getTypeInt()));
				holder.devName.setText(dev.getName());
				// The command text also uses the first byte of task.getOther() read as unsigned (0
				// to 255), so each task needs at least one such byte.
				holder.devCmd.setText(RFDevUtil.getCMDString(task.getCmd(), 
						BitUtil.unsignedByteToInt(task.getOther()[0]), dev.getTypeInt()));
			} else {
				holder.iconFont.setText(RFDevUtil.devTypeToIconFont(0));
				holder.devName.setText("***");
				holder.devCmd.setText("***");
			}

	        return convertView;
		}

		@Override
		public long getItemId(int groupPosition, int childPosition) {
			return 0;
		}

		@Override
		public int getCountForSection(int groupPosition) {
			// A collapsed section reports 0 rows; otherwise it reports tasks plus the add row, so
			// 3 tasks give 4 rows.
			if (collapsedGroups.contains(groupPosition)) {
				return 0;
			}
			return this.scenes.get(groupPosition).getSceneTasks().size() + 1;
		}

		@Override
		public int getSectionCount() {
			// One section per scene, so section and scene indexes match.
			return this.scenes.size();
		}
		
		
		private class HeadViewHolder{
			FontTextView iconFont;
			TextView sceneName;
			FontTextView arrowIcon;
			FontTextView arrowFont;
		}
		
		private class DevViewHolder{
			FontTextView iconFont;
			TextView devName;
			TextView devCmd;
		}
		
		
		/**
		 * Returns the live list, not a copy; callers change it and then call notifyDataSetChanged.
		 */
		public List<Integer> getCollapsedGroups() {
			return collapsedGroups;
		}
		
		public void setScenes(List<Scene> scenes) {
			this.scenes = scenes;
		}
		
	}
}
