/*
 * Keeps a TCP link alive on its own HandlerThread with two self-repeating jobs: message 1 probes
 * the socket with an urgent byte every 2 s, and message 0 sends a keep-alive frame through
 * TcpConnection, then waits for the reply to schedule the next one at the interval the server
 * returns. Each job counts its own consecutive failures and calls the listener's onFailed at the
 * second one. start must run before stop, and only once per instance, because a Java thread cannot
 * be started twice. stop clears handler, and the send callbacks check it so that replies arriving
 * after a stop are dropped.
 */
package com.core.net.connection;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.core.net.NetConfig;
import com.core.net.codec.CallbackTimer;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.KeepLive;

//心跳管理器，使用keepLive
public class HeartbeatManager {
    /**
     * Called when the probe or the keep-alive reaches its failure limit; the failing job then
     * stops rescheduling itself, while the other keeps running until stop.
     */
    public interface HeartbeatListener {
        void onFailed();
    }

    /**
     * In milliseconds: 20000 until the first reply and whenever the link is not connected or
     * online, otherwise the server's value times 1000.
     */
    private int interval = 20000;
    private SocketConnection connection;
    private HeartbeatListener listener;
    private final HandlerThread thread = new HandlerThread("TCP_HEARTBEAT_SERVICE");
    private Handler handler;

    //心跳设置
    private int maxFailCount = 2;
    /**
     * Consecutive failed probes; a successful probe resets it to 0.
     */
    private int failCount = 0;

    private int maxTimeoutCount = 2;
    /**
     * Consecutive keep-alive timeouts with code -401; it is reset by a response and by start.
     */
    private int timeoutCount = 0;

    /**
     * Any exception, including a closed or missing socket, yields false rather than propagating
     * into the handler.
     */
    private boolean checkConnection() {
        try {
            connection.socket.sendUrgentData(0xFF);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private void sendHeartbeat() {

        // The same sequence number goes into the frame and to sendData, tying this send to its
        // callback.
        final short seq = FrameCodec.nextSequence();

        TcpConnection.getInstance().sendData(KeepLive.sendKeepLive(seq), seq, 2, (new CallbackTimer.RequestCallback() {
            @Override
            public void onTimeout(Integer errorCode) {
                // The handler is copied into a local so that a stop that nulls the field between
                // the check and the use cannot cause a null dereference.
                final Handler h = handler;
                if (h == null) return;//已停止
                // Only -401 is retried, 1 s later; for example, the first -401 sets timeoutCount
                // to 1 and retries, and the second reaches 2 and calls onFailed without
                // rescheduling. Any other code fails at once.
                if (errorCode == -401) {
                    timeoutCount++;
                    if (timeoutCount >= maxTimeoutCount) {
                        listener.onFailed();
                        return;
                    }
                    // Clearing pending 0 messages first keeps at most one heartbeat queued.
                    h.removeMessages(0);
                    h.sendEmptyMessageDelayed(0, 1000);
                } else listener.onFailed();

            }

            @Override
            public void onResponse(MessageParser.Packet data) {
                final Handler h = handler;
                if (h == null) return;//已停止
                KeepLive pack = (KeepLive) MessageParser.parseMessage(data);
                System.out.println("心跳写入成功");
                // The server interval is in seconds, so 30 becomes a next send after 30000 ms.
                interval = pack.getInterval() * 1000;
                timeoutCount = 0;
                h.removeMessages(0);
                h.sendEmptyMessageDelayed(0, interval);
            }
        }));

    }

    public void start(SocketConnection con, HeartbeatListener hlistner) {
        connection = con;
        listener = hlistner;
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        thread.start();
        timeoutCount = 0;

        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 1 is the probe; it reschedules itself every 2 s until the failure limit
                // is reached.
                if (msg.what == 1) {
                    boolean flag = checkConnection();
                    System.out.println("检测连接状态" + flag);
                    if (flag) {
                        failCount = 0;
                        msg.getTarget().sendEmptyMessageDelayed(1, 2000);
                        return true;
                    } else {
                        failCount++;
                        if (failCount >= maxFailCount) {
                            listener.onFailed();
                            return true;
                        }
                        msg.getTarget().sendEmptyMessageDelayed(1, 2000);
                        return true;
                    }
                }
                // While the link is down or offline, no frame is sent and the check repeats after
                // the 20 s default.
                if (TcpConnection.state != TcpConnection.ConnectionState.CONNECT || NetConfig.getConfig().onlineState != NetConfig.OnlineState.ONLINE) {
                    interval = 20000;
                    msg.getTarget().sendEmptyMessageDelayed(0, interval);
                    return true;
                }
                // The next message 0 is queued only from the send callbacks, not here.
                sendHeartbeat();
                return true;
            }
        });

        //标记0 延时发送心跳
        handler.removeMessages(0);
        //标记1 检测连接状态
        handler.removeMessages(1);

        // The first probe runs after 2 s and the first heartbeat after interval.
        handler.sendEmptyMessageDelayed(1, 2000);
        handler.sendEmptyMessageDelayed(0, interval);
    }

    /**
     * quit also discards anything still queued on the looper, and the null handler makes in-flight
     * send callbacks return early; the thread cannot be started again afterwards.
     */
    public void stop() {
        handler.removeMessages(0);
        handler.removeMessages(1);
        thread.quit();
        handler = null;
    }
}
