/*
 * Shows the cached scenes as a grid of tiles with one add tile at the end, and runs a scene on the
 * current gateway when its tile is tapped. onCreate wires the views, then asks RfDataCache to load
 * scene data; the adapter is created only in the onLoaded callback, so onResume skips its refresh
 * until then. Running a scene builds a control frame with a fresh sequence number and sends it
 * through NetSender. progressDialog is shared between the send callbacks and the handler: a
 * failure closes it at once, and a result closes it through a message delayed by 1.5 seconds.
 */
package com.velvinix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFSceneUtil;
import com.core.net.model.Scene;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

public class SceneGridActivity extends Activity implements View.OnClickListener{
	
	private FontTextView backButton;
	
	private FontTextView editButton;
	
	private GridView gridView;
	
	private GridAdapter gridAdapter;
	
	/**
	 * Receives the delayed message posted by executeScene's success path; the null check means no
	 * toast is shown if onFailure already closed the dialog or an earlier message already handled
	 * it.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(progressDialog != null) {
				progressDialog.dismiss();
				progressDialog=null;
				AppUtils.showToast(SceneGridActivity.this, getString(R.string.QJ_情景执行成功));	
			}
		}
	};
	
	/**
	 * Wait dialog for the scene run in flight; set by executeScene and set back to null by
	 * whichever path closes it first.
	 */
	KProgressHUD progressDialog=null;
	
	private void showNoSceneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setTitle(getString(R.string.提示)); 
		builder.setMessage(getString(R.string.TS_没有情景是否添加)); 
		builder.setPositiveButton(getString(R.string.确定), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				addScene();
			}
		});
		builder.setNegativeButton(getString(R.string.取消), null);
		builder.show();
	}
	
	/**
	 * index is a grid position below the scene count, so it maps directly into RfDataCache's scene
	 * list. The same sequence number goes both into the frame and to sendToGateway.
	 */
	private void executeScene(int index) {
		Scene scene = RfDataCache.getInstance().getScenes().get(index);
		short seq=FrameCodec.nextSequence();
		byte[] command= Scene.sceneCRTL(seq, GatewayCache.getInstance().getCurrentGateway(), scene.getId());
		progressDialog = AppUtils.createWaitDialog(this);
		
		final Activity activity=this;
		NetSender.sendToGateway(command, seq, new ResultCallback(){

			@Override
			public void onFailure(Integer code) {
				progressDialog.dismiss();
				progressDialog=null;
				AppUtils.showToast(activity, activity.getString(R.string.QJ_情景执行失败));
			}

			@Override
			public void onResult(Object sender, MessageParser.Packet packet) {
				// The dialog dismissal and success toast are deferred by 1500 ms through the
				// handler instead of being done here.
				handler.sendEmptyMessageDelayed(0, 1500);
				gridAdapter.notifyDataSetChanged();
			}}, 5, GatewayCache.getInstance().getCurrentGateway());
	}
	
	
	private void setupGrid() {
		gridAdapter = new GridAdapter(this);
		gridView.setAdapter(gridAdapter);
	}
	
	private void initViews() {
		backButton=findViewById(R.id.scenegrid_back);
		editButton=findViewById(R.id.scene_edit);
		gridView=findViewById(R.id.gridView);
		
		backButton.setOnClickListener(this);;
		
		editButton.setOnClickListener(this);;
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The add tile after the scenes runs nothing.
				if (position < RfDataCache.getInstance().getScenes().size()) {
					executeScene(position);
				}
			}});
	}
	
	/**
	 * Checks the 20-scene limit before opening the create screen; at 20 or more scenes only a
	 * toast is shown, and a null list skips the check.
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
		Intent it = new Intent(SceneGridActivity.this, SceneAddActivity.class);
		// Marks the launch as coming from the grid; SceneListActivity's addScene starts the same
		// screen without this extra.
		it.putExtra("isGrid", true);
		startActivity(it);
	}
	
	private void openSceneList() {
		Intent it = new Intent(SceneGridActivity.this, SceneListActivity.class);
		startActivity(it);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.scene_edit:
			openSceneList();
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
		setContentView(R.layout.scene_grid_new);
		
		initViews();
		
		// Grid setup waits for the scene data load; onFinished does nothing here.
		RfDataCache.getInstance().loadData(new RfDataCache.LoadCallback() {
			@Override
			public void onLoaded() {
				setupGrid();
				
				// An empty cache still gets a grid holding only the add tile, plus a prompt whose
				// positive button calls addScene.
				if(RfDataCache.getInstance().getScenes().size() == 0) {
					// 没有情景
					showNoSceneDialog();
				}
			}
			@Override
			public void onFinished() {
			}}, this, RfDataCache.DataType.SCENE);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes tiles on return from the add or list screens; gridAdapter stays null until
		// onLoaded has run.
		if(this.gridAdapter != null) {
			this.gridAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 场景的适配器
	 */
	private class GridAdapter extends BaseAdapter{
		private LayoutInflater inflater;

		/**
		 * GridAdapter的构造函数
		 */
		public GridAdapter(Activity activity) {
			inflater = LayoutInflater.from(activity);
		}

		/**
		 * Example: 3 scenes give 4 tiles, and the add tile sits at position 3.
		 */
		@Override
		public int getCount() {
			// 实际的场景数量， +1为加号
			return RfDataCache.getInstance().getScenes().size() + 1;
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
			ViewHolder holder = null;
			// Tiles are reused, so both branches below must set the visibility of the add image
			// and of the scene layout.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.adapter_scene, null);
				holder = new ViewHolder();
				holder.addImage = convertView.findViewById(R.id.add_img);
				holder.optsLayout=convertView.findViewById(R.id.opts_layout);
				holder.nameText = convertView.findViewById(R.id.name_textView);
				holder.iconFont=convertView.findViewById(R.id.pic_iconFont);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (position >= RfDataCache.getInstance().getScenes().size() ) {//加号
				holder.addImage.setVisibility(View.VISIBLE);
				holder.optsLayout.setVisibility(View.GONE);
				// A new listener is attached each time the add tile is bound; the item listener
				// ignores this position, so this image is the way to add from the grid.
				holder.addImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addScene();
					}
				});
			} else {
				holder.addImage.setVisibility(View.GONE);
				holder.optsLayout.setVisibility(View.VISIBLE);
				
				Scene scene = RfDataCache.getInstance().getScenes().get(position);
				// The scene type picks an icon-font glyph through RFSceneUtil.
				holder.iconFont.setText(RFSceneUtil.getTypeIconFont(scene.getType()));
				holder.nameText.setText(scene.getName());
			}

			return convertView;
		}

		/**
		 * 存放控件
		 */
		public final class ViewHolder {
			public ImageView addImage;
			public LinearLayout optsLayout;
			public TextView nameText;
			public FontTextView iconFont;
		}
	}
}
