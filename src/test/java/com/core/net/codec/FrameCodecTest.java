/*
 * Checks the frame format in both directions. A login request built by ConnectServer.sendOnline
 * decodes with FrameCodec.decodeFrame to command 0x0202, its sequence and a length-prefixed email.
 * A reply built by FrameCodec.buildFrame is read back by MessageParser as a result byte, a
 * sequence and a ConnectServer holding the session key. The key is put in NetConfig before the
 * request is built. The last step shows that a frame built under another key yields no packet.
 */
package com.core.net.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.core.net.NetConfig;
import com.core.net.model.ConnectServer;
import com.velvinix.util.BitUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FrameCodecTest {

    private static final String KEY = "0123456789abcdef";

    @Test
    public void onlineRequestAndReplyRoundTrip() {
        NetConfig.getConfig().encryptKey = KEY;
        byte[] request = ConnectServer.sendOnline((short) 7, "user@example.com");

        MessageParser.Packet got = FrameCodec.decodeFrame(request, KEY);
        assertEquals(0x0202, BitUtil.bytesToShort(got.command));
        assertEquals(7, BitUtil.bytesToShort(got.sequence));
        assertEquals(16, got.payload[0]);
        assertEquals("user@example.com", new String(got.payload, 1, 16));

        // A reply carries the result byte before its payload: 0 = success, then len | session key.
        byte[] body = ByteBuffer.allocate(18).put((byte) 0).put((byte) 16).put("sessionkey123456".getBytes()).array();
        ByteBuffer reply = FrameCodec.buildFrame(3, 1, "AA:BB:CC:DD:EE:01", "FF:FF:FF:FF:FF:FF", body,
                (short) 7, BitUtil.shortToBytes((short) 0x0202), KEY);
        // flip sets the limit to the bytes written, so frame gets exactly the built frame.
        reply.flip();
        byte[] frame = new byte[reply.limit()];
        reply.get(frame);

        MessageParser.Packet packet = MessageParser.decodeFrame(frame, 18);
        assertEquals(0, packet.result);
        assertArrayEquals(new byte[] {0, 7}, packet.sequence);
        ConnectServer online = (ConnectServer) MessageParser.parseMessage(packet);
        assertEquals("sessionkey123456", online.getKey());

        // A frame that does not decrypt under the key the app holds is no packet.
        ByteBuffer other = FrameCodec.buildFrame(3, 1, "AA:BB:CC:DD:EE:01", "FF:FF:FF:FF:FF:FF", body,
                (short) 8, BitUtil.shortToBytes((short) 0x0202), "fedcba9876543210");
        // other is not flipped, so its position still marks the end of what buildFrame wrote, and
        // copyOf cuts the backing array there.
        assertNull(MessageParser.decodeFrame(Arrays.copyOf(other.array(), other.position()), 18));
    }
}
