/*
 * Shows the scenes held by RfDataCache in a grid followed by an add tile, and runs a tapped scene
 * on the current gateway. The grid's adapter is set only once the cache reports its scenes loaded,
 * and onResume redraws it afterwards so changes made on other screens appear. runScene shows a
 * wait dialog and sends the scene control frame. On success hideHandler hides the dialog 1.5
 * seconds later with a success toast; on failure the dialog is hidden at once with a failure
 * toast. The header buttons close the activity or open the scene list.
 */
package com.velvinix.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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

public class SceneGridFragment extends Fragment implements View.OnClickListener {

    private boolean scenesLoaded;
    private FontTextView backButton;
    private FontTextView editButton;
    private GridView gridView;
    private SceneAdapter sceneAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.scene_grid_new, container, false);

        initViews(view);

        // 情景数据
        RfDataCache.getInstance().loadData(new RfDataCache.LoadCallback() {
            @Override
            public void onLoaded() {
                scenesLoaded = true;
                // The adapter is created only after loading, so the grid never asks for the scene
                // count before the scene list is ready.
                initAdapter();
            }

            @Override
            public void onFinished() {

            }
        }, getActivity(), RfDataCache.DataType.SCENE);

        return view;
    }

    private void initAdapter() {
        sceneAdapter = new SceneAdapter(getActivity());
        gridView.setAdapter(sceneAdapter);
    }

    private void initViews(View inflate) {
        backButton = inflate.findViewById(R.id.scenegrid_back);
        editButton = inflate.findViewById(R.id.scene_edit);
        gridView = inflate.findViewById(R.id.gridView);

        backButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below the scene count match indexes in RfDataCache's scene list; the
                // add tile after them runs nothing.
                if (position < RfDataCache.getInstance().getScenes().size()) {
                    runScene(position);
                }
            }
        });
    }

    private void runScene(int index) {
        // 当前情景
        Scene scene = RfDataCache.getInstance().getScenes().get(index);

        // 发送数据包
        short seq = FrameCodec.nextSequence();
        // The sequence from nextSequence goes both into the frame and to NetSender, and the frame
        // targets this scene's id on the current gateway.
        byte[] bytes = Scene.sceneCRTL(seq, GatewayCache.getInstance().getCurrentGateway(), scene.getId());

        // 显示Loading
        progressHud = AppUtils.createWaitDialog(getActivity());

        // 发送、回调
        NetSender.sendToGateway(bytes, seq, new ResultCallback() {
            @Override
            public void onResult(Object model, MessageParser.Packet packet) {
                // On success the dialog stays up for another 1.5 seconds before hideHandler
                // dismisses it, while the grid is redrawn right away.
                hideHandler.sendEmptyMessageDelayed(0, 1500);
                sceneAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Integer errorCode) {
                // Clearing the field to null lets hideHandler's null check skip any later
                // dismissal.
                progressHud.dismiss();
                progressHud = null;
                // getString needs the fragment attached to its activity, so the toast is skipped
                // once the fragment has been removed.
                if (isAdded())
                    AppUtils.showToast(getActivity(), getString(R.string.QJ_情景执行失败));
            }
        }, 5, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * The null check keeps this handler from dismissing or toasting when no wait dialog is
     * showing.
     */
    Handler hideHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressHud != null) {
                progressHud.dismiss();
                progressHud = null;
                if (isAdded())
                    AppUtils.showToast(getActivity(), getString(R.string.QJ_情景执行成功));
            }
        }
    };

    /**
     * Wait dialog of the scene run in progress, or null when none is showing; each runScene
     * replaces it.
     */
    KProgressHUD progressHud = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.scenegrid_back:
                getActivity().finish();
                break;
            case R.id.scene_edit:
                openSceneList();
                break;
            default:
                break;
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void openAddScene() {
        // Adding is refused once there are 20 or more scenes, and the toast shows that limit. A
        // null scene list skips the check.
        if (RfDataCache.getInstance().getScenes() != null && RfDataCache.getInstance().getScenes().size() >= 20) {
            AppUtils.showToast(getActivity(), getString(R.string.TS_最多添加n个情景, 20));
            return;
        }

        Intent intent = new Intent(getContext(), SceneAddActivity.class);
        intent.putExtra("isGrid", true);
        startActivity(intent);
    }

    private void openSceneList() {
        startActivity(new Intent(getContext(), SceneListActivity.class));
    }

    /**
     * Shows one tile per scene plus a trailing add tile. For example, with 3 scenes getCount is 4,
     * positions 0 to 2 are type 1 scene tiles, and position 3 is type 0, the add tile.
     */
    private class SceneAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        public SceneAdapter(Activity activity) {
            this.inflater = LayoutInflater.from(activity);
        }

        /**
         * Two view types keep recycled add tiles and scene tiles apart, so a convertView always
         * has the holder fields its own type fills.
         */
        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position >= RfDataCache.getInstance().getScenes().size() ? 0 : 1;
        }

        @Override
        public int getCount() {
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
            if (getItemViewType(position) == 0) {
                SceneHolder holder;
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.adapter_scene_add, null);

                    holder = new SceneHolder();
                    holder.addImage = convertView.findViewById(R.id.add_img);
                    convertView.setTag(holder);

                } else {

                    holder = (SceneHolder) convertView.getTag();

                }

                // The add tile opens the add screen through its image's own click listener,
                // because the grid's item listener ignores this position.
                holder.addImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAddScene();
                    }
                });

            } else {
                SceneHolder holder;
                if (convertView == null) {

                    convertView = inflater.inflate(R.layout.adapter_scene, null);

                    holder = new SceneHolder();

                    holder.nameText = convertView.findViewById(R.id.name_textView);
                    holder.iconText = convertView.findViewById(R.id.pic_iconFont);

                    convertView.setTag(holder);

                } else {

                    holder = (SceneHolder) convertView.getTag();

                }

                Scene scene = RfDataCache.getInstance().getScenes().get(position);

                // The icon text comes from RFSceneUtil for the scene's type and is shown in a
                // FontTextView.
                holder.iconText.setText(RFSceneUtil.getTypeIconFont(scene.getType()));
                holder.nameText.setText(scene.getName());
            }

            return convertView;
        }

        public final class SceneHolder {
            public ImageView addImage;
            public TextView nameText;
            public FontTextView iconText;
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // On each resume the grid is redrawn from the cache; nothing happens until the load
        // callback has set the adapter.
        if (sceneAdapter != null) {
            sceneAdapter.notifyDataSetChanged();
        }
    }
}
