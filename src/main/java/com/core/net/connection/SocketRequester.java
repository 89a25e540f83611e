/*
 * Sends one request over a fresh SocketKit and delivers a single result to a ResultCallback. Each
 * call starts a SendThread that connects, writes, reads the reply and closes. A Handler created on
 * the calling thread turns message 0 into onSuccess with the packet and message 1 into onError
 * with a negative code. Connect and write timeouts are capped at 3 s, while the read uses the
 * caller's full timeout. The singleton keeps only the latest SocketKit in kit, which each new send
 * overwrites.
 */
package com.core.net.connection;

import android.os.Handler;
import android.os.Message;

import com.core.net.codec.MessageParser;
import com.velvinix.util.AppUtils;

//tcpsocket网络层，支持不需要维持心跳、不需要记录消息队列等操作的轻量级请求
public class SocketRequester {

    public interface ResultCallback<T> {
        void onError(Integer errCode);

        void onSuccess(T Data);
    }

    public static final SocketRequester getInstance() {
        return InstanceHolder.instance;
    }

    private static class InstanceHolder {
        private static final SocketRequester instance = new SocketRequester();
    }

    /**
     * Holds the kit of the most recently started SendThread.
     */
    SocketKit kit;

    class SendThread extends Thread {
        final String host;
        final int port;
        final byte[] data;
        final int timeout;
        final Handler handler;
        final String key;

        SendThread(String host, int port, byte[] data, int timeout, Handler handler, String key) {
            this.host = host;
            this.port = port;
            this.data = data;
            this.timeout = timeout;
            this.handler = handler;
            this.key = key;
        }

        @Override
        public void run() {
            kit = new SocketKit(host, port, new SocketKit.SocketListener<MessageParser.Packet>() {
                @Override
                public void onConnected(SocketKit kit) {
                    System.out.print("连接成功");
                    // The write timeout is capped, so a timeout of 10 becomes 3 and a timeout of 2
                    // stays 2.
                    kit.write(data, timeout > 3 ? 3 : timeout);
                    if (!kit.socket.isClosed()) {// 写入失败时已报错并关闭
                        // The read timeout is not capped and is given in seconds.
                        kit.startReadThread(18, timeout);// 先读取进来前18位
                    }
                }

                @Override
                public void onError(SocketKit kit, SocketKit.SocketListener.SocketError err) {
                    System.out.print("发生错误");
                    kit.close();
                    // Each error closes the kit and is mapped to a code from -404 down to -400;
                    // any other error posts null, which the handler turns into -99999.
                    if (err == SocketKit.SocketListener.SocketError.CONNECTION_TIMEOUT) {
                        sendMessage(handler, 1, new Integer(-404));
                    } else if (err == SocketKit.SocketListener.SocketError.WRITE_TIMEOUT) {
                        sendMessage(handler, 1, new Integer(-403));
                    } else if (err == SocketKit.SocketListener.SocketError.WRITE_ERROR) {
                        sendMessage(handler, 1, new Integer(-402));// 错误报下
                    } else if (err == SocketKit.SocketListener.SocketError.READ_TIMEOUT) {
                        sendMessage(handler, 1, new Integer(-401));
                    } else if (err == SocketKit.SocketListener.SocketError.READ_ERROR) {
                        sendMessage(handler, 1, new Integer(-400));// 错误报下

                    } else {
                        sendMessage(handler, 1, null);
                    }
                }

                @Override
                public void onData(MessageParser.Packet packet, SocketKit kit) {
                    kit.close();
                    // A result of 0 succeeds, 2 and 51 are reported as their negatives, and any
                    // other result becomes -1.
                    if (packet.result == 0) {
                        sendMessage(handler, 0, packet);
                    } else if (packet.result == 2) {
                        sendMessage(handler, 1, new Integer(-2));//收到错误报文
                    } else if (packet.result == 51) {
                        sendMessage(handler, 1, new Integer(-51));
                    } else {
                        sendMessage(handler, 1, new Integer(-1));//收到错误报文
                    }
                }
            }, key);
            kit.connect(timeout > 3 ? 3 : timeout);
        }
    }

    /**
     * A new Message is built for each post because a sent message belongs to the Handler's queue.
     */
    final void sendMessage(Handler mHandler, int what, Object obj) {
        Message m = new Message();
        m.what = what;
        m.obj = obj;
        mHandler.sendMessage(m);
    }

    public void send(String host, int port, byte[] data, ResultCallback callback, int timeout) {
        sendWithKey(host, port, data, callback, timeout, null);
    }

    /**
     * An empty host or no network is reported as -405 synchronously on the calling thread, before
     * any thread starts.
     */
    public void sendWithKey(String host, int port, byte[] data, ResultCallback callback, int timeout, String key) {
        if (host == null || host.equals("")) {
            callback.onError(-405);
            return;
        }
        if (AppUtils.isNetworkConnected() == false) {
            callback.onError(-405);
            return;
        }

        final ResultCallback callproxy = callback;
        // The no-argument Handler binds to the calling thread's Looper, so the caller needs one,
        // and the callbacks run on that thread.
        Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0: {
                        callproxy.onSuccess(msg.obj);
                        break;
                    }
                    case 1: {
                        // Every error code reaches the callback as a primitive int, with -99999
                        // standing in for null.
                        callproxy.onError((msg.obj == null) ? -99999 : ((Integer) msg.obj).intValue());
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        };
        // Each call starts its own thread and socket, and nothing is pooled.
        new SendThread(host, port, data, timeout, mHandler, key).start();
    }
}
