/*
 * A process-wide singleton holding the current gateway's RF devices and scenes. loadData fetches
 * them from the gateway over the network. Each typed getter rebuilds its list from rfDevs on every
 * call. If the field is null, getRfDevs falls back to the gateway cache. loadData empties its list
 * before sending, so readers see empty data until the reply arrives. On failure it can show a
 * toast and always offers a retry, which calls loadData again with the same arguments.
 */
package com.velvinix.device;

import android.app.Activity;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.core.net.model.Scene;
import com.core.net.model.SceneTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * RF device and scene data cache
 *
 * @see GatewayCache
 */
public class RfDataCache {
    /**
     * The list starts empty rather than null. loadData replaces it, and so does getRfDevs when it
     * is null.
     */
    private List<RFDev> rfDevs = new ArrayList<>();
    private List<Scene> scenes = new ArrayList<>();
    private List<RFDev> typeZeroDevs;
    private List<RFDev> typeOneDevs;
    private List<RFDev> typeTwoDevs;
    private List<RFDev> typeThreeDevs;

    /**
     * The Holder class is initialized on the first call. The JVM then creates the instance exactly
     * once, and class initialization makes this thread-safe.
     */
    public static final RfDataCache getInstance() {
        return Holder.instance;
    }

    private List<RFDev> filterRfDevsByType(int type) {
        // The method returns a new list each time, so callers can change it without touching
        // rfDevs. A null rfDevs gives an empty list.
        List<RFDev> devs = new ArrayList<>();
        if (rfDevs == null) return devs;
        for (RFDev dev : rfDevs) {
            if (BitUtil.isDevClassOf(dev.getDevClass(), type)) {
                devs.add(dev);
            }
        }
        return devs;

    }

    public List<RFDev> getRfDevs() {
        if (rfDevs == null) {
            // If the gateway has no device list, an empty one is stored on the gateway first and
            // then read back.
            if (GatewayCache.getInstance().getCurrentGateway().getRfDevs() == null) {

                GatewayCache.getInstance().getCurrentGateway().setRfDevs(new ArrayList<RFDev>());

                rfDevs = GatewayCache.getInstance().getCurrentGateway().getRfDevs();
            } else {
                rfDevs = GatewayCache.getInstance().getCurrentGateway().getRfDevs();
            }

        }

        return rfDevs;
    }


    public List<RFDev> getTypeZeroDevs() {
        typeZeroDevs = filterRfDevsByType(0);
        return typeZeroDevs;
    }


    /**
     * Type 0 devices whose id matches no task of the scene, compared by BitUtil.bytesToInt. If the
     * scene's task list is null, the result is empty, not every device.
     */
    public List<RFDev> getDevsNotInScene(Scene scene) {
        // Example: devices with ids 1, 2 and 3 and tasks for device 2 give a result of [1, 3].
        typeZeroDevs = filterRfDevsByType(0);
        List<RFDev> mdata=new ArrayList<RFDev>();
        boolean isSelect;
        if(scene.getSceneTasks()!=null){
            for(RFDev rfDev:typeZeroDevs){
                isSelect=false;
                for(SceneTask sceneTask:scene.getSceneTasks()){
                    if(BitUtil.bytesToInt(sceneTask.getDevId())==BitUtil.bytesToInt(rfDev.getId())){
                        isSelect=true;
                        break;
                    }
                }
                if(!isSelect)
                    mdata.add(rfDev);
            }
        }

        return mdata;


    }

    public List<RFDev> getTypeOneDevs() {
        typeOneDevs = filterRfDevsByType(1);
        return typeOneDevs;
    }





    /**
     * This is a linear scan that compares the int form of each id's bytes and returns the first
     * match or null. It reads rfDevs directly, so the gateway fallback in getRfDevs does not
     * apply.
     */
    public RFDev findRfDevById(int id) {
        for (RFDev dev : rfDevs) {
            if (id == BitUtil.bytesToInt(dev.getId())) {
                return dev;
            }
        }
        return null;
    }

    public List<Scene> getScenes() {
        return scenes;
    }

    public enum DataType {
        SCENE, TIME_TASK, LINK_TASK, DEV
    }

    public void loadData(final LoadCallback callback, final Activity activity, final DataType dataType) {
        // Only SCENE and DEV build a request. The other data types leave the sequence at 0 and the
        // bytes null.
        short seq = 0;
        byte[] sendBytes = null;
        if (dataType == DataType.SCENE) {
            // The list is replaced before sending, so getScenes returns an empty list until the
            // reply arrives.
            scenes = new ArrayList<>();
            seq = FrameCodec.nextSequence();
            sendBytes = Scene.getSceneList(seq, GatewayCache.getInstance().getCurrentGateway());
        } else if (dataType == DataType.DEV) {
            rfDevs = new ArrayList<>();
            seq = FrameCodec.nextSequence();
            sendBytes = RFDev.searchRFList(seq, GatewayCache.getInstance().getCurrentGateway());

        }
        final KProgressHUD progressHud = AppUtils.createProgressDialog(activity, activity.getString(R.string.TS_请稍后));
        NetSender.sendToGateway(sendBytes, seq, new ResultCallback() {
            @Override
            public void onResult(Object result, MessageParser.Packet frame) {
                progressHud.dismiss();
                if (dataType == DataType.SCENE) {
                    // The cast is unchecked. The reply must be a list of the type that matches
                    // dataType.
                    scenes = (List<Scene>) result;
                } else if (dataType == DataType.DEV) {
                    rfDevs = (List<RFDev>) result;
                    // The new device list is pushed back to the gateway cache. The typed lists are
                    // cleared so that the getters rebuild them.
                    GatewayCache.getInstance().getCurrentGateway().setRfDevs(rfDevs);
                    typeZeroDevs = null;
                    typeOneDevs = null;
                    typeTwoDevs = null;
                    typeThreeDevs = null;
                }
                if (callback != null)
                    callback.onLoaded();
            }

            @Override
            public void onFailure(Integer error) {
                progressHud.dismiss();
                // Only negative error codes get a toast. The retry alert appears for every
                // failure.
                if (error < 0) {
                    String errorMsg = DeviceErrorMessages.getErrorMessage(error);
                    AppUtils.showToast(activity, errorMsg);
                }
                if (callback != null)
                    callback.onFinished();
                showRetryAlert(callback, activity, dataType);
            }
        }, 10, GatewayCache.getInstance().getCurrentGateway());
    }

    /**
     * Retry runs loadData again with the same callback, activity and data type. Each failed
     * attempt shows another alert, until a load succeeds or the user cancels.
     */
    private void showRetryAlert(final LoadCallback callback, final Activity activity, final DataType dataType) {
        AlertView alertView = new AlertView(activity.getString(R.string.提示),
                activity.getString(R.string.TS_获取数据失败), activity.getString(R.string.取消), null,
                new String[]{activity.getString(R.string.TS_重试)}, activity, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position >= 0) {
                    loadData(callback, activity, dataType);
                }
            }
        });
        alertView.show();

    }

    /**
     * onLoaded is called after a successful load. onFinished is called only after a failure.
     */
    public interface LoadCallback {
        void onLoaded();

        void onFinished();
    }

    private static class Holder {
        private static final RfDataCache instance = new RfDataCache();
    }
}
