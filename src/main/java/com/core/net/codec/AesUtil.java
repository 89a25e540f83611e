/*
 * Static AES/CBC/PKCS5Padding helpers that build a new AesCipher on every call and use the UTF-8
 * bytes of one string as both the key and the IV. Also generates the random 16-character
 * alphanumeric strings that fit that key size.
 */
package com.core.net.codec;

import java.io.UnsupportedEncodingException;

/**
 * AES/CBC/PKCS5Padding helpers; the key bytes serve as both key and IV.
 */
public class AesUtil {
    public static byte[] decryptAes(byte[] content, String key) {
        AesCipher aes = new AesCipher("AES", "CBC/PKCS5Padding");
        
        byte[] result=null;
        try {
            // Key and IV must each encode to 16 bytes for AES-128 in CBC mode; a 16-character
            // ASCII string does. UTF-8 is always supported, so the catch does not run in practice,
            // and result would stay null if it did.
            result = aes.decrypt(content, key.getBytes("UTF-8"), key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
         
        }
        return result;
    }
    
    public static byte[] encryptAes(byte[] content, String key) {
        AesCipher aes = new AesCipher("AES", "CBC/PKCS5Padding");
        byte[] result=null;
        try {
            result = aes.encrypt(content, key.getBytes("UTF-8"), key.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
         
        }

        return result;
    }
    
    public static String randomAlphanumeric() {
        StringBuilder sb = new StringBuilder();
        
        // Sixteen ASCII characters encode to 16 UTF-8 bytes, which is the key and IV length the
        // helpers above need.
        int count = 16;
        while(count-- > 0) {
            char c = 0;
            // The group is chosen first and then a character within it, so each digit has
            // probability 1/30 and each letter 1/78.
            int rndGroup = (int)(Math.random() * 3);
            switch(rndGroup) {
                case 2: // digit
                    c = (char)(Math.random() * 10 + '0');
                    break;
                case 0: // lower case letter
                    c = (char)(Math.random() * 26 + 'a');
                    break;
                case 1: // upper case letter
                    c = (char)(Math.random() * 26 + 'A');
                    break;
                default:
                    break;
            }
            sb.append(c);
        }
        
        return sb.toString();
    }
}
