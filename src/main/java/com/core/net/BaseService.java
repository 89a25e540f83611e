/*
 * Base for a bound service that talks to clients through a Messenger: onCreate wraps an
 * IncomingHandler in the Messenger and then calls the subclass's init, and onBind hands out that
 * Messenger's binder. Incoming messages with what 1 or 2 add or remove the sender's replyTo
 * Messenger in clients, and every other what goes to onHandleMessage.
 */
package com.core.net;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;

public abstract class BaseService extends Service {

    /**
     * Reply Messengers of registered clients. A client that registers twice is listed twice, and
     * each remove drops only one entry.
     */
    protected ArrayList<Messenger> clients = new ArrayList<>();

    protected Messenger messenger;//用来接收客户端发过来消息的服务端引用

    protected final HandlerThread handlerThread = new HandlerThread("BaseService_thread");

    protected class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            // 1：注册客户端，2：注销客户端，其余交给子类处理
            switch (what) {
                case 1:
                    clients.add(msg.replyTo);//添加客户端
                    break;
                case 2:
                    clients.remove(msg.replyTo);//移除客户端
                    break;
                default:
                    onHandleMessage(msg);
                    break;
            }
        }
    }

    protected abstract void onHandleMessage(Message msg);

    protected abstract void init();
    /**
     * 当绑定服务的时候，将通过返回的IBinder与服务端进行通信
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }


    /**
     * 启动服务时执行的方法
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        messenger = new Messenger(new IncomingHandler());//初始化Messenger，需要处理传入的客户端信息
        init();
    }

    @Override
    public void onDestroy() {
        handlerThread.quit();
        super.onDestroy();
    }



}
