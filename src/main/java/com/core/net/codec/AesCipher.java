/*
 * Wraps one javax.crypto Cipher, built from an algorithm name and an optional mode/padding string,
 * and encrypts or decrypts whole byte arrays in one shot. encrypt and decrypt each re-initialise
 * the shared cipher with a new key and IV, then pass the data to a private finish step that runs
 * doFinal. An optional Transformer reshapes plaintext before encryption and after decryption.
 * Checked crypto exceptions are printed to standard output rather than thrown, so a failing
 * doFinal gives a null result.
 */
package com.core.net.codec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES cipher wrapper for encrypting and decrypting protocol payloads.
 */
public class AesCipher {
     /**
      * When true, both finish steps print the input and the output to standard output as hex,
      * length and default-charset text.
      */
     private static boolean debug = false;
    /**
     * Also used as the SecretKeySpec algorithm, so the keys built here always name the same
     * algorithm family as the cipher.
     */
    private String algorithm;

    /**
     * Shared by encrypt and decrypt; each call re-runs init, so doFinal always uses the mode, key
     * and IV of the latest call.
     */
    private Cipher cipher;

    /**
     * When null, data passes through the finish steps unchanged.
     */
    private Transformer transform;
    /**
     * Applied in both directions: transformInput runs before encryption in finishEncrypt, and
     * transformOutput runs after decryption in finishDecrypt.
     */
    interface Transformer {
        // Transform plain input data into another form before encrypting
        byte[] transformInput(byte[] source);
        
        // Transform the decrypted data into the desired data form.
        byte[] transformOutput(byte[] source);
    }

     public AesCipher(String algorithm, String transformation) {
        this.algorithm = algorithm;
        
        try {
            // Only checks that the algorithm is known; the returned parameters are discarded, and
            // a miss is just printed.
            AlgorithmParameters.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            System.out.println(e.getMessage());
        }
        
        try {
            // Without a transformation, the provider's default mode and padding for the algorithm
            // apply; otherwise the names are joined, so "AES" and "CBC/PKCS5Padding" give
            // "AES/CBC/PKCS5Padding".
            if(transformation == null) {
                cipher = Cipher.getInstance(algorithm);
            } else {
                cipher = Cipher.getInstance(algorithm + "/" + transformation);
            }
        } catch (NoSuchAlgorithmException e1) {
            System.out.println(e1.getMessage());
        } catch (NoSuchPaddingException e2) {
            System.out.println(e2.getMessage());
        }
    }
    
    //////////////////////////////////////////////////////////////////////////
    //                        private functions                             //
    //////////////////////////////////////////////////////////////////////////
    private byte[] finishDecrypt(byte[] input) {
        byte[] result = null;
        try {
            // doFinal processes the whole input and strips any padding; on a block-size or padding
            // error, result stays null.
            result = cipher.doFinal(input);
        } catch (IllegalBlockSizeException e1) {
            System.out.println(e1.getMessage());
        } catch (BadPaddingException e2) {
            System.out.println(e2.getMessage());
        }
        
        if(debug) {
            System.out.println("Encrypted data={" + HexUtil.toHex(input, " ") + "}, " + 
                    "length=" + input.length + ", text=" + new String(input));
            System.out.println("Decrypted data={" + HexUtil.toHex(result, " ") + "}, " + 
                    "length=" + result.length + ", text=" + new String(result));
        }
        
        // The transform receives plaintext that already has its padding removed.
        if(transform != null) {
            result = transform.transformOutput(result);
        }
        
        return result;
    }
    
    private byte[] finishEncrypt(byte[] input) {
        // Runs before doFinal, so the ciphertext covers the transformed bytes and not the caller's
        // original input.
        if(transform != null) {
            input = transform.transformInput(input);
        }
        
        byte[] result = null;
        try {
            result = cipher.doFinal(input);
        } catch (IllegalBlockSizeException e1) {
            System.out.println(e1.getMessage());
        } catch (BadPaddingException e2) {
            System.out.println(e2.getMessage());
        }
        
        if(debug) {
            System.out.println("Plain data={" + HexUtil.toHex(input, " ") + "}, " + 
                    "length=" + input.length + ", text=" + new String(input));
            System.out.println("Encrypted data={" + HexUtil.toHex(result, " ") + "}, " +
                    "length=" + result.length + ", text=" + new String(result));
        }
        
        return result;
    }
    
    //////////////////////////////////////////////////////////////////////////
    //                          public functions                            //
    //////////////////////////////////////////////////////////////////////////
    public byte[] decrypt(byte[] input, byte[] key, byte[] iv) {
        // Init must come before finishDecrypt so that an earlier encrypt call leaves no encrypt
        // mode or old IV behind.
        SecretKeySpec keyspec = new SecretKeySpec(key, algorithm);
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        
        try {
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        } catch (InvalidKeyException e1) {
            System.out.println(e1.getMessage());
        } catch (InvalidAlgorithmParameterException e2) {
            System.out.println(e2.getMessage());
        }
        
        return finishDecrypt(input);
    }

    public byte[] encrypt(byte[] input, byte[] key, byte[] iv) {
        IvParameterSpec ivspec = new IvParameterSpec(iv);
        SecretKeySpec keyspec = new SecretKeySpec(key, algorithm);
        
        try {
            // Same order as decrypt: init with this key and IV, then a single doFinal.
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        } catch (InvalidKeyException e1) {
            System.out.println(e1.getMessage());
        } catch (InvalidAlgorithmParameterException e) {
            System.out.println(e.getMessage());
        }
        
        return finishEncrypt(input);
    }
}
