/*
 * Listens on one UDP port and hands each decodable frame to a Handler as message 20. It reads
 * datagrams of up to 2048 bytes and keeps only those at least 18 bytes long whose first two bytes
 * read 515; MessageParser decodes these. interrupt() stops it by closing the socket, which makes
 * the blocked receive fail so the loop sees the stop flag.
 */
package com.core.net.udp;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.core.net.codec.MessageParser;
import com.velvinix.util.BitUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;

public class UdpReceiver extends Thread {
    private int port;
    private DatagramSocket socket;
    private MessageParser.Packet received;
    // Set to true to stop the receive loop.
    private volatile boolean stopped = false;
    private Handler handler;

    /**
     * Binds at construction, so a port already in use throws SocketException to the caller instead
     * of failing later in run.
     */
    public UdpReceiver(int port, Handler handler) throws SocketException {
        this.port = port;
        this.handler = handler;
        if (this.socket == null) {
            this.socket = new DatagramSocket(this.port);
        }

    }

    /**
     * Blocks until a datagram arrives and returns a copy trimmed to its real length. For example,
     * a 60-byte datagram gives a 60-byte array, not size bytes. Any IOException, including the one
     * caused by interrupt() closing the socket, yields an empty array that run skips.
     */
    public byte[] receivePacket(int size) {
        try {
            if (this.socket == null) {
                this.socket = new DatagramSocket(this.port);
            }

            byte[] buffer = new byte[size];
            DatagramPacket packet = new DatagramPacket(buffer, 0, size);
            this.socket.receive(packet);
            return Arrays.copyOf(packet.getData(), packet.getLength());
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    /**
     * Flag first, then close: the closed socket wakes the blocked receive and the loop then exits
     * on the flag.
     */
    public void interrupt() {
        this.stopped = true;
        if (this.socket != null) {
            this.socket.close();
        }
        super.interrupt();
    }

    /**
     * An error in one iteration is logged and the loop goes on until stopped.
     */
    public void run() {
        while (!this.stopped) {
            try {
                byte[] data = this.receivePacket(2048);
                if (data.length >= 18) {
                    short header = BitUtil.bytesToShort(new byte[]{data[0], data[1]});
                    // Frames with another header, or that decodeFrame returns as null, are dropped
                    // silently.
                    if (header == 515) {
                        this.received = MessageParser.decodeFrame(data, 18);
                        if (this.received != null) {
                            Message message = new Message();
                            message.what = 20;
                            message.obj = this.received;
                            this.handler.sendMessage(message);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("udpReceive", "udp接收错误");
            }
        }
    }
}
