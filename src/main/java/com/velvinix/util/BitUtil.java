/*
 * Converts between Java numbers, strings and the byte arrays of a binary protocol, and holds a few
 * colour and bit helpers. Numbers are packed most significant byte first and read back as
 * unsigned. Strings travel as UTF-8 in fixed-size, zero-padded fields.
 */
package com.velvinix.util;

import android.graphics.Color;

import com.core.net.codec.HexUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte packing for the gateway protocol. Multi-byte values are big-endian.
 */
public class BitUtil {

    public static byte[] shortToBytes(short value) {
        // Example: 0x0201 gives {0x02, 0x01}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte shortToByte(short value) {
        // Keeps only the low byte, so 0x0201 gives 0x01.
        return (byte) value;
    }

    public static byte[] intToBytes(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] longToBytes(long value) {
        byte[] bytes = new byte[8];
        // Fills from the last index backwards, taking the low byte each time, so bytes[0] ends up
        // as the most significant byte.
        for (int i = 7; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    public static short bytesToShort(byte[] bytes) {
        // Reads only the first two bytes; a shorter array throws ArrayIndexOutOfBoundsException.
        return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
    }

    /**
     * Reads 1 to 4 bytes as one unsigned number, so 2 bytes give 0..65535.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        for (byte b : bytes) {
            // Each byte shifts the sum left by 8, so {0x01, 0x02} gives 258. With four bytes and
            // the top bit set the result is negative, and past four bytes the first ones are
            // shifted out.
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    public static boolean isBitSet(byte value, int bit) {
        // Bit 0 is the least significant: isBitSet(0x05, 2) is true and isBitSet(0x05, 1) is
        // false.
        return ((value >> bit) & 1) == 1;
    }

    public static byte setBit(byte value, int bit, boolean on) {
        // Example: setBit(0x05, 1, true) gives 0x07, and setBit(0x05, 0, false) gives 0x04.
        return (byte) (on ? value | (1 << bit) : value & ~(1 << bit));
    }

    /**
     * Parses "b7b6...b0", most significant bit first.
     */
    public static byte binaryStringToByte(String bits) {
        // The int is cut to its low 8 bits, so "11111111" gives -1 as a signed byte.
        return (byte) Integer.parseInt(bits, 2);
    }

    /**
     * Device class 0 is a device, 1 a transmitter.
     */
    public static boolean isDevClassOf(byte devClass, int type) {
        // Masking with 0xFF compares the byte as unsigned, so a byte of -1 matches type 255.
        return (devClass & 0xFF) == type;
    }

    public static int rgbToColor(int red, int green, int blue) {
        return Color.rgb(red, green, blue);
    }

    public static int[] colorToRgb(int color) {
        return new int[]{Color.red(color), Color.green(color), Color.blue(color)};
    }

    /**
     * The angle in radians at which ColorPicker shows the colour's hue.
     */
    public static float colorToPosition(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // hsv[0] is the hue in degrees, 0 to 360; pure green has hue 120, which is about 2.094
        // radians.
        return (float) Math.toRadians(hsv[0]);
    }

    /**
     * "AA:BB:CC:DD:EE:FF", upper case, as GatewayCache keys gateways.
     */
    public static String bytesToMac(byte[] bytes) {
        return HexUtil.toHex(bytes, ":");
    }

    public static String bytesToIp(byte[] bytes) {
        return (bytes[0] & 0xFF) + "." + (bytes[1] & 0xFF) + "." + (bytes[2] & 0xFF) + "." + (bytes[3] & 0xFF);
    }

    public static String bytesToHex(byte[] bytes) {
        return HexUtil.toHex(bytes, "");
    }

    public static String byteToHex(byte b) {
        return AppUtils.byteToHex(b);
    }

    public static byte[] stringToBytes(String str) {
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The UTF-8 bytes in a field of exactly length bytes: zero-padded, or cut.
     */
    public static byte[] stringToBytes(String str, int length) {
        // Example: "abc" with length 5 gives a, b, c, 0, 0. A cut inside a multi-byte character
        // leaves a partial UTF-8 sequence.
        return Arrays.copyOf(stringToBytes(str), length);
    }

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static byte[] trimTrailingZeros(byte[] bytes) {
        int end = bytes.length;
        // Only trailing zeros are removed, so {0x41, 0, 0x42, 0} gives {0x41, 0, 0x42}; an
        // all-zero array gives an empty one.
        while (end > 0 && bytes[end - 1] == 0) {
            end--;
        }
        return Arrays.copyOf(bytes, end);
    }
}
