/*
 * Wraps one long-lived client socket to ip:port and reports its state to a Handler: connect posts
 * 2 on success and 3 on failure, and write posts 4 when the socket is not connected or a write
 * fails. connect blocks its thread for up to timeout seconds. socket is public so that other
 * classes, such as HeartbeatManager's probe, can use it directly.
 */
package com.core.net.connection;

import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketConnection {
    /**
     * Each write that reaches the socket ends in exactly one of these callbacks; empty data or a
     * missing output stream returns without any of them.
     */
    public interface ConnectionListener {
        void onDisconnected();

        void onWriteTimeout();

        void onWriteSuccess();
    }

    private OutputStream outputStream;
    public Socket socket;
    private Handler handler;
    private String ip;
    private int port;

    public SocketConnection(String ip, int port, Handler handler) {
        this.ip = ip;
        this.port = port;
        this.handler = handler;
    }

    public void close() {
        try {
            if (!socket.isClosed()) {
                socket.close();
                socket = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void connect(int timeout) {
        // The previous socket is closed first so that a reader blocked on it fails and lets go of
        // it.
        if (socket != null && !socket.isClosed())
            try {
                //如果socket还连接着，先关闭让上一次连接断开
                System.out.println("关闭上一次连接");
                socket.close();
                System.out.println("关闭完成");
            } catch (IOException e) {
                e.printStackTrace();
            }

        socket = new Socket();

        System.out.println("开始连接");

        try {
            System.out.println("即将开始连接");
            // timeout is in seconds, so 5 becomes 5000 ms; 0 means wait without limit.
            socket.connect(new InetSocketAddress(ip, port), timeout * 1000);
            handler.sendEmptyMessage(2);
        } catch (IOException ex) {
            ex.printStackTrace();
            System.out.println("连接失败");
            handler.sendEmptyMessage(3);
        }
    }


    public void write(byte[] data, int timeout, ConnectionListener listner) {
        System.out.println("开始写入 " + data.length);

        if (data.length == 0 || data == null) return;

        // isConnected stays true once a socket has ever connected, so a socket closed later passes
        // here and fails at the write instead.
        if (!socket.isConnected()) {
            listner.onDisconnected();
            handler.sendEmptyMessage(4);
            return;
        }

        try {
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            outputStream = null;
        }
        if (outputStream == null) return;

        try {
            outputStream.write(data);
            Log.e("socket", "写入成功");
            listner.onWriteSuccess();
        } catch (SocketTimeoutException timeoutErr) {
            timeoutErr.printStackTrace();
            listner.onWriteTimeout();
            Log.e("socket", "写入超时");
        } catch (Exception e) {
            e.printStackTrace();
            listner.onDisconnected();
            Log.e("socket", "写入错误 连接断开");
            handler.sendEmptyMessage(4);
        }
    }
}
