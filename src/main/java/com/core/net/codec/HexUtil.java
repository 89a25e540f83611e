/*
 * Formats bytes as upper-case, two-digit hex text. toHex covers a whole array and is used by
 * AesCipher's debug output.
 */
package com.core.net.codec;

import java.util.Locale;

public class HexUtil {
    
    //////////////////////////////////////////////////////////////////////////
    //                          public functions                            //
    //////////////////////////////////////////////////////////////////////////
    /**
     * Formats a byte range as upper-case hex pairs joined by the separator.
     * Returns null if the range lies outside the data.
     */
    public static String toHexWithSeparator(byte[] data, int offset, int range, String sep) {
        String result = null;
        
        // A zero range returns an empty string before any bounds check, even when data is null.
        if (range == 0) {
            return "";
        }

        int end = offset + range;
        // Requires offset + range to lie within the array; null data or a short array leaves
        // result null.
        if (data != null && data.length >= end) {	
            StringBuilder sb = new StringBuilder();
            for (int i = offset; i < end; i++) {
                // Masking with 0xff makes negative bytes positive, so -1 gives "ff", then "FF".
                // Single digits get a leading zero, so {0x0A, 0xFF} with " " yields "0A FF".
                String n = Integer.toHexString(data[i] & 0xff).toUpperCase(Locale.ENGLISH);
                if (n.length() < 2) {
                    n = "0" + n;
                }
                sb.append(n);
                sb.append(sep);
            }

            /* remove the trailing separator */
            sb.setLength(sb.length() - sep.length());

            result = sb.toString();
        }
        
        return result;
    }
    
    public static String toHex(byte[] data, String sep) {
        // Delegates to toHexWithSeparator with offset 0 and the full array length, so an empty
        // array gives an empty string.
        return HexUtil.toHexWithSeparator(data, 0, data.length, sep);
    }
}
