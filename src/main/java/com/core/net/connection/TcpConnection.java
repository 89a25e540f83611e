/*
 * Keeps one TCP link to a configured host and port alive and routes its replies back to the
 * requests that caused them. All state changes run on one HandlerThread through numbered messages:
 * 1 tries a reconnect, 2 marks the link up and starts receiving, 3 and 4 mark it down and schedule
 * message 1 after 3 s, 5 waits for the network, and 20 delivers a decoded packet. Outgoing writes
 * run on throwaway threads. Once a write succeeds, its callback is parked in requestTracker under
 * the packet sequence until message 20 brings a matching reply. connect must run before anything
 * else, since it creates the tracker and the handler.
 */
package com.core.net.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.core.net.codec.CallbackTimer;
import com.core.net.codec.MessageParser;
import com.velvinix.MyApplication;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TcpConnection {

    /**
     * Notified with the new state on every transition handled by the handler thread and in
     * reconnect; addListener keeps duplicates out, so each listener hears a change once.
     */
    private List<StateListener> listeners;
    private final HandlerThread handlerThread;
    SocketConnection socketConnection;
    private Handler handler;

    private ReceiveThread receiveThread;
    private HeartbeatManager heartbeatManager;
    private String host;
    private int port;
    CallbackTimer requestTracker;

    /**
     * Static and shared: written on the handler thread and by connect and disconnect on caller
     * threads, and its value gates messages 1, 2, 3 and 4.
     */
    public static ConnectionState state = ConnectionState.DISCONNECT;

    public enum ConnectionState {
        DOCONNECT(-1), CONNECT(1), DISCONNECT(2), NOCONNECT(3), INIT(4);


        private int type;

        ConnectionState(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }
    }

    /**
     * Only creates the thread; initHandler starts it on the first connect.
     */
    public TcpConnection() {
        this.listeners = new ArrayList<>();
        this.handlerThread = new HandlerThread("TCP_SERVICE");
    }

    /**
     * The holder class builds the instance on the first call, and the JVM initialises that class
     * once.
     */
    public static final TcpConnection getInstance() {
        return TcpConnection.SingletonHolder.INSTANCE;
    }

    /**
     * Performs one write on its own thread and maps the outcome to the callback. A missing socket
     * or a dropped link gives -403, and a write timeout gives -404. On success the callback is
     * registered in requestTracker, so the reply can later be matched by sequence.
     */
    class SendTask implements Runnable {
        final TcpConnection owner;

        final CallbackTimer.RequestCallback callback;
        final byte[] data;
        final int timeout;
        final int sequence;

        SendTask(TcpConnection owner, CallbackTimer.RequestCallback callback, byte[] data, int timeout, int sequence) {
            this.owner = owner;
            this.callback = callback;
            this.data = data;
            this.timeout = timeout;
            this.sequence = sequence;
        }

        public void run() {
            if (this.owner.socketConnection == null) {
                this.callback.onTimeout(-403);
            } else {
                this.owner.socketConnection.write(this.data, this.timeout, new SendCallback(this));
            }
        }

        class SendCallback implements SocketConnection.ConnectionListener {
            final SendTask task;

            SendCallback(SendTask task) {
                this.task = task;
            }

            public void onWriteTimeout() {
                this.task.callback.onTimeout(-404);
            }

            public void onDisconnected() {
                this.task.callback.onTimeout(-403);
            }

            /**
             * A null callback skips registration, so a reply to this write finds no pending entry
             * and is dropped by message 20.
             */
            public void onWriteSuccess() {
                if (this.task.callback != null) {
                    this.task.owner.requestTracker.register(this.task.sequence, this.task.timeout, this.task.callback);
                }
            }
        }
    }

    /**
     * May run only once, because a Java thread cannot be started twice; connect checks handler for
     * null before calling it.
     */
    private void initHandler() {
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper(), new Handler.Callback() {
            public boolean handleMessage(Message message) {
                switch (message.what) {
                    case 1:
                   //      重连
                        if (state == ConnectionState.NOCONNECT) {

                            return true;
                        } else if (TcpConnection.state == ConnectionState.DOCONNECT) {
                            return true;
                        } else {
                            // Without a network, defer to message 5, which rechecks every 3000 ms;
                            // removeMessages keeps only one such check queued.
                            if (AppUtils.isNetworkConnected() == false) {
                                TcpConnection.this.handler.removeMessages(5);
                                TcpConnection.this.handler.sendEmptyMessageDelayed(5, 3000L);
                                return true;
                            }
                            // Set before reconnect() so listeners see DOCONNECT and further 1
                            // messages are ignored until a later message changes the state.
                            state = ConnectionState.DOCONNECT;
                            TcpConnection.this.reconnect();
                        }

                        break;
                    case 2:
                        // Repeated connected reports are ignored; the first one notifies listeners
                        // and starts the receive thread on the new socket.
                        if (TcpConnection.state == ConnectionState.CONNECT) {
                            return true;
                        } else {
                            TcpConnection.state = ConnectionState.CONNECT;

                            Iterator iterator = TcpConnection.this.listeners.iterator();
                            while (iterator.hasNext()) {
                                StateListener listener = (StateListener) iterator.next();
                                listener.onStateChanged(TcpConnection.state);
                            }
                            TcpConnection.this.startKeepAlive();
                        }

                        break;
                    case 3:
                    case 4:
                        // Disconnect reports from several sources collapse into one reconnect:
                        // once DISCONNECT is set, further 3 or 4 messages return early. NOCONNECT
                        // also returns, so a deliberate disconnect() is never undone here.
                        if (TcpConnection.state == ConnectionState.DISCONNECT || TcpConnection.state == ConnectionState.NOCONNECT) {
                            return true;
                        }
                        TcpConnection.state = ConnectionState.DISCONNECT;
                        System.out.println("服务器断开 3s后重新连接");
                        Iterator iterator = TcpConnection.this.listeners.iterator();

                        while (iterator.hasNext()) {
                            StateListener listener = (StateListener) iterator.next();
                            listener.onStateChanged(TcpConnection.state);
                        }

                        //重连
                        TcpConnection.this.handler.removeMessages(1);
                        // Clearing any queued 1 first leaves a single retry, due 3000 ms after the
                        // drop.
                        TcpConnection.this.handler.sendEmptyMessageDelayed(1, 3000L);
                        break;
                    case 5:

                         // While offline this rechecks every 3000 ms. Once the network is back it
                         // schedules message 1 another 3000 ms later, so a reconnect starts at
                         // least 3 s after the check succeeds.
                         if (AppUtils.isNetworkConnected() == false) {
                             TcpConnection.this.handler.removeMessages(5);
                             TcpConnection.this.handler.sendEmptyMessageDelayed(5, 3000L);
                            return true;
                        } else {


                             //重连
                             TcpConnection.this.handler.removeMessages(1);
                             TcpConnection.this.handler.sendEmptyMessageDelayed(1, 3000L);
                        }

                        break;
                    case 20:
                        // Packets with a null sequence are dropped; sequence 0 is an unsolicited
                        // push handed to the application without any tracker lookup.
                        MessageParser.Packet packet = (MessageParser.Packet) message.obj;
                        if (packet != null && packet.sequence != null) {
                            short sequence = BitUtil.bytesToShort(packet.sequence);
                            Log.e("收到 tcpnum ==  ", sequence + "");
                            if (sequence == 0) {
                                MyApplication.instance.sendPushEvent(packet);
                                return true;
                            }
                            // A sequence with no pending entry, never registered or already
                            // removed, is ignored.
                            CallbackTimer.PendingRequest pending = TcpConnection.this.requestTracker.find(sequence);
                            if (pending == null) {
                                return true;
                            } else {
                                pending.setHandled(true);

                                Log.e("收到 tcpnum ==  ", sequence + "" + "   success " + packet.result);
                                // Result codes map to callbacks: 0 gives onResponse, 2 gives
                                // onTimeout(-2), 51 gives onTimeout(-51), and any other, say 7,
                                // gives onTimeout(-1). The entry is then removed, so a second
                                // reply with the same sequence is ignored.
                                if (packet.result == 0) {
                                    pending.getCallback().onResponse(packet);
                                } else if (packet.result == 2) {
                                    pending.getCallback().onTimeout(-2);
                                } else if (packet.result == 51) {
                                    pending.getCallback().onTimeout(-51);
                                } else {
                                    pending.getCallback().onTimeout(-1);
                                }

                                TcpConnection.this.requestTracker.remove(sequence);
                            }
                        }
                }

                return true;
            }
        });
    }

    /**
     * Runs on the handler thread with state DOCONNECT and tells listeners about it. It tears down
     * the old socket, receive thread and heartbeat so nothing from the old link keeps running. It
     * then builds the new SocketConnection on a separate thread, leaving the handler thread free;
     * the new connection is given handler to report back through.
     */
    private void reconnect() {
        Iterator iterator = TcpConnection.this.listeners.iterator();

        while (iterator.hasNext()) {
            StateListener listener = (StateListener) iterator.next();
            listener.onStateChanged(TcpConnection.state);
        }

        if (this.socketConnection != null) {
            this.socketConnection.close();
            this.socketConnection = null;
        }

        if (this.receiveThread != null) {
            this.receiveThread.interrupt();
            this.receiveThread = null;
        }

        if (this.heartbeatManager != null) {
            this.heartbeatManager.stop();
            this.heartbeatManager = null;
        }
        new Thread() {
            public void run() {
                TcpConnection.this.socketConnection = new SocketConnection(TcpConnection.this.host, TcpConnection.this.port, TcpConnection.this.handler);
                TcpConnection.this.socketConnection.connect(5);
            }
        }.start();
    }

    /**
     * Despite its name, only replaces the receive thread, which reads from the current socket and
     * posts to handler; startWatcher starts the heartbeat separately.
     */
    private void startKeepAlive() {
        if (receiveThread != null) {
            receiveThread.interrupt();
            receiveThread = null;
        }

        this.receiveThread = new ReceiveThread(this.socketConnection.socket, 18, this.handler);
        this.receiveThread.start();


    }

    /**
     * A listener already present by equals is not added again.
     */
    public void addListener(StateListener listener) {
        if (this.listeners.contains(listener)) {

        } else {
            this.listeners.add(listener);
        }
    }

    /**
     * Same check and effect as addListener.
     */
    public void addListenerIfAbsent(StateListener listener) {
        if (this.listeners.contains(listener)) {

        } else {
            this.listeners.add(listener);
        }
    }

    public void removeListener(StateListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Each call starts its own thread, so writes from several calls may reach the socket in any
     * order; sequence is the key message 20 later uses to find callback.
     */
    public void sendData(byte[] data, int sequence, int timeout, CallbackTimer.RequestCallback callback) {
        (new Thread(new SendTask(this, callback, data, timeout, sequence))).start();
    }

    /**
     * Stores the target and creates the tracker and handler on the first call only. It sets INIT
     * so message 1 passes its guard even after an earlier disconnect() left NOCONNECT.
     */
    public void connect(String host, int port) {
        this.host = host;
        this.port = port;
        if (this.requestTracker == null) {
            this.requestTracker = new CallbackTimer();
        }

        if (this.handler == null) {
            this.initHandler();
        }

        state = ConnectionState.INIT;
        this.handler.sendEmptyMessage(1);
    }

    /**
     * Replaces any running heartbeat on the current socket. A reported failure posts message 4,
     * which is handled as a disconnect and leads to a reconnect 3 s later.
     */
    public void startWatcher() {
        if (this.heartbeatManager != null) {
            this.heartbeatManager.stop();
            this.heartbeatManager = null;
        }

        this.heartbeatManager = new HeartbeatManager();
        this.heartbeatManager.start(this.socketConnection, new HeartbeatManager.HeartbeatListener() {
            public void onFailed() {
                TcpConnection.this.handler.sendEmptyMessage(4);
            }
        });
    }

    /**
     * Sets NOCONNECT before closing, so 1, 3 and 4 messages still queued or delayed do nothing;
     * listeners are not told about this change.
     */
    public void disconnect() {
        state = ConnectionState.NOCONNECT;


        if (this.socketConnection != null) {
            this.socketConnection.close();
            this.socketConnection = null;
        }

        if (this.receiveThread != null) {
            this.receiveThread.interrupt();
            this.receiveThread = null;
        }

        if (this.heartbeatManager != null) {
            this.heartbeatManager.stop();
            this.heartbeatManager = null;
        }
    }

    /**
     * Invoked on the handler thread.
     */
    public interface StateListener {
        void onStateChanged(ConnectionState state);
    }

    private static class SingletonHolder {
        private static final TcpConnection INSTANCE = new TcpConnection();
    }
}
