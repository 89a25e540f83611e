/*
 * Pins the byte conversions used for device messages. Numbers are packed big-endian and read back
 * unsigned, names fill fixed-width zero-padded fields, and bit, MAC and IP bytes turn into the
 * forms the app shows.
 */
package com.velvinix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BitUtilTest {

    @Test
    public void numbersPackBigEndianAndReadBackUnsigned() {
        // High byte first: 0x050B becomes 05 then 0B.
        assertArrayEquals(new byte[] {0x05, 0x0B}, BitUtil.shortToBytes((short) 0x050B));
        assertEquals(0x050B, BitUtil.bytesToShort(new byte[] {0x05, 0x0B}));
        byte[] devId = BitUtil.intToBytes(0x80FF0102);
        assertArrayEquals(new byte[] {(byte) 0x80, (byte) 0xFF, 0x01, 0x02}, devId);
        assertEquals(0x80FF0102, BitUtil.bytesToInt(devId));
        // A 2-byte field such as the heartbeat interval reads as 0..65535.
        assertEquals(0xFFFE, BitUtil.bytesToInt(new byte[] {(byte) 0xFF, (byte) 0xFE}));
        assertEquals(1700000000123L, BitUtil.bytesToLong(BitUtil.longToBytes(1700000000123L)));
        // (byte) 200 holds -56, and it reads back as 200.
        assertEquals(200, BitUtil.unsignedByteToInt((byte) 200));
    }

    @Test
    public void namesFillTheirFieldAndTrimBack() {
        // Four name bytes in a 17-byte field leave zeros behind them, and trimTrailingZeros
        // removes those zeros before decoding.
        byte[] field = BitUtil.stringToBytes("Lamp", 17);
        assertEquals(17, field.length);
        assertEquals(0, field[16]);
        assertEquals("Lamp", BitUtil.bytesToString(BitUtil.trimTrailingZeros(field)));
        // A longer string is cut to the field width.
        assertEquals(32, BitUtil.stringToBytes("a-very-long-ssid-that-exceeds-the-field", 32).length);
    }

    @Test
    public void weekBitsAndAddresses() {
        // Setting bits 0 and 6 gives 0b01000001, and clearing bit 6 again leaves only bit 0.
        byte days = BitUtil.setBit(BitUtil.setBit((byte) 0, 0, true), 6, true);
        assertTrue(BitUtil.isBitSet(days, 6));
        assertFalse(BitUtil.isBitSet(BitUtil.setBit(days, 6, false), 6));
        // The first character is the highest bit, so "10000001" becomes 0x81.
        assertEquals((byte) 0b10000001, BitUtil.binaryStringToByte("10000001"));
        // Each byte becomes two upper-case hex digits, so the leading zero of 0x0A is kept.
        assertEquals("0A:BB:CC:DD:EE:01",
                BitUtil.bytesToMac(new byte[] {0x0A, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, 0x01}));
        // Bytes are read unsigned, so (byte) 192 prints as 192.
        assertEquals("192.168.1.200", BitUtil.bytesToIp(new byte[] {(byte) 192, (byte) 168, 1, (byte) 200}));
    }
}
