/*
 * Sends one UDP datagram per call, to the broadcast address from NetUtils, to a named host, or to
 * a given InetAddress. Every method opens a new socket on a free local port, sends once and closes
 * it in finally, so no socket outlives a call and no reply can arrive on these sockets. A true
 * result means send returned without an exception, not that anyone received the data; a failure at
 * any step gives false.
 */
package com.core.net.udp;

import android.util.Log;

import com.core.net.NetUtils;
import com.velvinix.util.BitUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UdpBroadcaster {
    public UdpBroadcaster() {
    }

    /**
     * Broadcast must be enabled on the socket to send to a broadcast address. Any exception while
     * getting or logging the address returns false.
     */
    public boolean broadcast(byte[] data, int port) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
            return false;
        }

        // The packet carries the whole array, data.length bytes from offset 0.
        DatagramPacket packet = new DatagramPacket(data, data.length);

        try {
            InetAddress address = NetUtils.getBroadcastAddress();

            Log.e("UDP搜索包广播地址:", BitUtil.bytesToHex(address.getAddress()) );
            packet.setAddress(address);
        } catch (Exception e) {
            return false;
        }

        packet.setPort(port);

        try {
            socket.send(packet);
        } catch (IOException e) {
            return false;
        } finally {
            socket.close();
        }

        return true;
    }

    /**
     * A null host falls back to broadcast. Otherwise the name is resolved with
     * InetAddress.getByName, which can block on a DNS lookup for a hostname, and broadcast stays
     * enabled so a broadcast address string also works.
     */
    public boolean sendTo(byte[] data, String host, int port) {
        if (host == null) {
            return this.broadcast(data, port);
        } else {
            DatagramSocket socket;
            try {
                socket = new DatagramSocket();
                socket.setBroadcast(true);
            } catch (SocketException e) {
                return false;
            }

            DatagramPacket packet = new DatagramPacket(data, data.length);

            try {
                packet.setAddress(InetAddress.getByName(host));
            } catch (Exception e) {
                return false;
            }

            packet.setPort(port);

            try {
                socket.send(packet);
            } catch (IOException e) {
                return false;
            } finally {
                socket.close();
            }

            return true;
        }
    }

    /**
     * Like sendTo but with no name resolution, so the caller fixes the exact address.
     */
    public boolean sendToAddress(byte[] data, InetAddress address, int port) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(true);
        } catch (SocketException e) {
            return false;
        }

        DatagramPacket packet = new DatagramPacket(data, data.length);

        try {
            packet.setAddress(address);
        } catch (Exception e) {
            return false;
        }

        packet.setPort(port);

        try {
            socket.send(packet);
        } catch (IOException e) {
            return false;
        } finally {
            socket.close();
        }

        return true;
    }

    /**
     * Broadcast is left off, so this targets a single host; only UnknownHostException is caught at
     * resolution.
     */
    public boolean unicast(byte[] data, String host, int port) {
        DatagramSocket socket;
        try {
            socket = new DatagramSocket();
            socket.setBroadcast(false);
        } catch (SocketException e) {
            return false;
        }

        DatagramPacket packet = new DatagramPacket(data, data.length);

        try {
            packet.setAddress(InetAddress.getByName(host));
        } catch (UnknownHostException e) {
            return false;
        }

        packet.setPort(port);

        try {
            socket.send(packet);
        } catch (IOException e) {
            return false;
        } finally {
            socket.close();
        }

        return true;
    }
}
