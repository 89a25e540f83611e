/*
 * Reads framed packets from a socket in a loop: first a packetLength-byte header parsed by
 * MessageParser, then a body of the header's payload length, decrypted with the configured key and
 * posted to the handler as message 20 with the packet in obj. End of stream or an I/O error ends
 * the loop and posts message 4, unless this side had already closed the socket. interrupt only
 * sets a flag that is checked between packets, so a read that is already blocked returns only when
 * data arrives or the socket is closed.
 */
package com.core.net.connection;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.core.net.NetConfig;
import com.core.net.codec.MessageParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public class ReceiveThread extends Thread {
    private MessageParser.Packet response;
    /**
     * Checked once per packet; it is set by interrupt, by a failed constructor, or by an I/O
     * error.
     */
    private boolean stopped = false;
    private InputStream inputStream;
    private int packetLength;
    private Handler handler;
    private Socket socket;

    @Override
    public void interrupt() {
        this.stopped = true;
        super.interrupt();
    }

    public ReceiveThread(Socket socket, int packetLength, Handler handler) {


        this.packetLength = packetLength;
        this.handler = handler;
        this.socket = socket;

        try {
            inputStream = socket.getInputStream();
        } catch (IOException e) {
            // With no input stream the loop never runs, and nothing is posted.
            this.stopped = true;
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        while (!this.stopped) {

            try {
                int len = 0, readlen = 0;
                byte[] data = new byte[this.packetLength];//首次读入包头


                // read may return fewer bytes than asked, so the loop keeps filling from the
                // offset reached; for example, 10 then 8 bytes complete an 18-byte header, while
                // -1 means the peer closed.
                readlen = inputStream.read(data, 0, data.length);
                while (readlen < data.length) {
                    if (readlen < 0 || (len = inputStream.read(data, readlen, data.length - readlen)) < 0) {
                        throw new EOFException();//对端关闭连接
                    }
                    readlen += len;
                }

                if (readlen < this.packetLength) {
                    continue;
                }


                //read successfully, parse packet

                response = MessageParser.parseHeader(data);
                // An unparseable header is dropped and the next header is read from the current
                // stream position.
                if (response == null) {
                    continue;
                }

                // A header-only packet is discarded and never posted.
                if (response.payloadLength <= 0) {
                    //do nothing
                    continue;
                }
                data = new byte[response.payloadLength];//读入包体
                readlen = inputStream.read(data, 0, data.length);
                while (readlen < data.length) {
                    if (readlen < 0 || (len = inputStream.read(data, readlen, data.length - readlen)) < 0) {
                        throw new EOFException();//对端关闭连接
                    }
                    readlen += len;
                }

                // decryptInto fills the parsed header's packet with the body and returns null if
                // it fails, in which case the packet is dropped.
                response = MessageParser.decryptInto(data, NetConfig.getConfig().encryptKey, response);
                if (response == null) continue;
                Log.e("收到数据", "收到数据" + response.msgType);


                Message msg = new Message();
                msg.what = 20;
                msg.obj = response;
                handler.sendMessage(msg);

            } catch (IOException e) {
                //连接断开，停止读取；不是本端关闭的则通知断开
                this.stopped = true;
                // isClosed is true only after a local close, so shutting down from this side does
                // not report a disconnection.
                if (!socket.isClosed()) {
                    handler.sendEmptyMessage(4);
                }
            } catch (Exception e) {
            }
        }
    }
}
