/*
 * Runs one request/response exchange over a short-lived socket: connect with one retry, write the
 * frame, then a ReadThread reads a header and a body and hands the decrypted packet to the
 * SocketListener. Every outcome arrives through the listener. connect and write call it on the
 * caller's thread, and reads call it on the ReadThread. The order is connect, then write and
 * startReadThread from onConnected, because ReadThread takes the socket's input stream when it is
 * constructed. A non-null key replaces the configured encryption key for decrypting the body.
 */
package com.core.net.connection;

import com.core.net.NetConfig;
import com.core.net.codec.MessageParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * 该类代表一次TCP通讯
 */
public class SocketKit {
    public interface SocketListener<T> {
        /**
         * ReadThread reports end of stream as READ_TIMEOUT, and connect reports any connect
         * IOException as CONNECTION_TIMEOUT.
         */
        enum SocketError {
            CONNECTION_TIMEOUT, //连接超时
            WRITE_TIMEOUT, //写入超时
            READ_TIMEOUT, //读取超时
            DISCONNECT, // 服务器断开连接
            WRITE_ERROR, //写入失败
            READ_ERROR, //读入失败
            ERROR_OTHER, //其它错误
        }

        void onConnected(SocketKit kit);

        void onError(SocketKit kit, SocketError err);

        void onData(T data, SocketKit kit);
    }

    public String ip;
    public int port;
    private String key;
    public SocketListener listener;
    /**
     * Counts failed connect attempts and is reset only when the limit is reached, not on success.
     */
    private int connectFailCount = 0;
    private int maxConnectFails = 2;
    private OutputStream outputStream;
    public Socket socket;
    private ReadThread readThread;

    public SocketKit(String ip, int port, SocketListener listener, String key) {
        this.ip = ip;
        this.port = port;
        this.listener = listener;
        this.key = key;
    }

    /**
     * Closing the socket also makes a ReadThread blocked in read fail with an exception.
     */
    public void close() {
        try {
            if (!socket.isClosed()) {
                socket.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // After ReadThread's own interrupt has run, isInterrupted may be true, which skips a
        // second interrupt.
        if (readThread != null && !readThread.isInterrupted())
            readThread.interrupt();
    }

    public void connect(int timeout) {
        if (socket != null && !socket.isClosed())
            try {
                //如果socket还连接着，先关闭让上一次连接断开
                System.out.println("关闭上一次连接");
                socket.close();
                System.out.println("关闭完成");
            } catch (IOException e) {
                e.printStackTrace();
            }
        if (readThread != null && !readThread.isInterrupted()) {
            System.out.println("停止上一个连接线程");
            readThread.interrupt();
        }

        socket = new Socket();
        System.out.println("开始连接");
        try {
            System.out.println("即将开始连接");
            socket.connect(new InetSocketAddress(ip, port), timeout * 1000);
            listener.onConnected(this);
        } catch (IOException ex) {
            ex.printStackTrace();
            // With maxConnectFails at 2, the first failure reconnects recursively and the second
            // reports CONNECTION_TIMEOUT and resets the count.
            connectFailCount++;
            if (connectFailCount >= maxConnectFails) {
                connectFailCount = 0;
                listener.onError(this, SocketListener.SocketError.CONNECTION_TIMEOUT);
            } else {
                connect(timeout);
            }
        }
    }

    public void startReadThread(int packetLength, int readTimeout) {
        if (readThread != null && !readThread.isInterrupted())
            readThread.interrupt();
        // readTimeout is given in seconds; 0 leaves SO_TIMEOUT as it is.
        readThread = new ReadThread(this, packetLength, readTimeout * 1000);
        readThread.start();
    }

    public void write(byte[] data, int timeout) {
        System.out.println("开始写入" + data.length);
        if (data.length == 0 || data == null) return;
        try {
            outputStream = socket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            outputStream = null;
        }
        if (outputStream == null) return;

        try {
            // SO_TIMEOUT governs reads, so this value stays in force for the reply when ReadThread
            // gets a readTimeout of 0.
            socket.setSoTimeout(timeout * 1000);
            outputStream.write(data);
            System.out.println("写入完成");
        } catch (SocketTimeoutException timeoutErr) {
            timeoutErr.printStackTrace();
            // write never closes the socket itself; closing is left to the listener's onError.
            listener.onError(this, SocketListener.SocketError.WRITE_TIMEOUT);
        } catch (IOException e) {
            e.printStackTrace();
            listener.onError(this, SocketListener.SocketError.WRITE_ERROR);
        }
    }

    /**
     * A two-phase reader: while packet is null the buffer holds a header, and once it is parsed
     * should becomes the payload length so that the next pass reads the body.
     */
    private class ReadThread extends Thread {
        private byte[] buffer;
        private MessageParser.Packet packet;
        private boolean stopped = false;
        private InputStream inputStream;
        private int packetLength;
        private int readTimeout;
        private SocketKit kit;

        @Override
        public void interrupt() {
            stopped = true;
            super.interrupt();
        }

        public ReadThread(SocketKit kit, int packetLength, int readTimeout) {
            this.kit = kit;
            this.readTimeout = readTimeout;
            this.packetLength = packetLength;
            try {
                inputStream = kit.socket.getInputStream();
            } catch (IOException e) {
                stopped = true;
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            int readlen = 0;
            int len;
            // should is the number of bytes wanted in the current phase.
            int should = packetLength;//首次读入头
            // After a body, packet stays set and should is unchanged, so the loop relies on the
            // listener calling close, which sets stopped; SocketRequester does this in both onData
            // and onError.
            while (!stopped && should > 0) {
                System.out.println("开始读取 +" + should);
                buffer = new byte[should];
                try {
                    if (readTimeout > 0) {
                        kit.socket.setSoTimeout(readTimeout);
                    }
                    readlen = inputStream.read(buffer, 0, buffer.length);
                    // A -1 from read at any point is reported as READ_TIMEOUT, and the thread ends
                    // without calling interrupt.
                    if (readlen >= 0) {
                        while (readlen < should) {
                            len = inputStream.read(buffer, readlen, buffer.length - readlen);
                            if (len < 0) {
                                packet = null;
                                kit.listener.onError(kit, SocketListener.SocketError.READ_TIMEOUT);
                                return;
                            }
                            readlen += len;
                        }
                    } else {
                        packet = null;
                        kit.listener.onError(kit, SocketListener.SocketError.READ_TIMEOUT);
                        return;
                    }

                    //read over and quick deal with
                    if (packet == null) {
                        // For example, a header giving payload length 40 makes the next pass
                        // allocate and fill a 40-byte body buffer.
                        packet = MessageParser.parseHeader(buffer);
                        should = packet.payloadLength;
                        // A header with no body is reported as READ_ERROR, and should <= 0 then
                        // ends the loop.
                        if (should <= 0) {// 没有包体
                            kit.listener.onError(kit, SocketListener.SocketError.READ_ERROR);
                        }
                    } else if (MessageParser.decryptInto(buffer, key == null ? NetConfig.getConfig().encryptKey : key, packet) == null) {
                        kit.listener.onError(kit, SocketListener.SocketError.READ_ERROR);// 解密失败
                    } else {
                        kit.listener.onData(packet, kit);
                    }

                } catch (SocketTimeoutException timeout) {
                    timeout.printStackTrace();
                    packet = null;
                    kit.listener.onError(kit, SocketListener.SocketError.READ_TIMEOUT);
                    break;
                } catch (IOException e) {
                    e.printStackTrace();
                    packet = null;
                    kit.listener.onError(kit, SocketListener.SocketError.READ_ERROR);
                    break;
                }
            }
            // Marks the thread stopped so that close and startReadThread do not interrupt it
            // again.
            interrupt();
        }
    }

    @Override
    public String toString() {
        return "SocketKit{" +
                "socket=" + socket +
                ", ip='" + ip + '\'' +
                ", port=" + port +
                '}';
    }
}
