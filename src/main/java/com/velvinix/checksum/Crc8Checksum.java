/*
 * Computes an 8-bit CRC behind the java.util.zip.Checksum interface. It uses a lookup table built
 * once when the class loads, and reset restores the zero start value.
 */
package com.velvinix.checksum;

public class Crc8Checksum implements java.util.zip.Checksum{
    private static final short[] CRC_TABLE = new short[256];

    private final short initialValue = 0;
    private short value;

    static {
        // Each entry shifts the byte right eight times, XORing 0x8C whenever a set bit falls out;
        // for example, dividend 1 gives 0x5E.
        for (int dividend = 0; dividend < CRC_TABLE.length; dividend++) {
            int currByte = dividend;
            for (int bit = 0; bit < 8; bit++) {
                if ((currByte & 0x01) != 0) {
                    currByte = (currByte >>> 1) ^ 0x8C;
                } else {
                    currByte = (currByte >>> 1);
                }
            }
            CRC_TABLE[dividend] = (short)currByte;
        }
    }


    public Crc8Checksum() {
        this.value = this.initialValue;
    }

    public void updateBytes(byte[] byteData){
        this.update(byteData, 0, byteData.length);
    }

    @Override
    public long getValue() {
        return value & 0xFF;
    }

    @Override
    public void reset() {
        this.value = this.initialValue;
    }

    @Override
    public void update(byte[] b, int off, int len) {
        for (int i = 0; i < len; i++) {
            byte data = b[off + i];
            // Only the low byte matters here: value << 8 touches only higher bits, and both the
            // table index and getValue mask with 0xFF.
            this.value = (short)(CRC_TABLE[(data ^ value) & 0xFF] ^ (value << 8));
        }
    }
    @Override
    public void update(int b) {
        this.update(new byte[]{(byte) b}, 0, 1);
    }
}
