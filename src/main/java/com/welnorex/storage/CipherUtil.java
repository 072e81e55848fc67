/*
 * Wraps one DESede cipher behind the static shared instance, keyed once in the constructor from
 * AppHelper.getKeyMaterial. encrypt takes UTF-8 text to Base64 ciphertext, and decrypt reverses
 * it. Both re-initialise the same Cipher before use, and both log any failure and return null.
 * xorDecode is the static helper AppHelper uses to produce the key string.
 */
package com.welnorex.storage;

import android.util.Log;

import com.welnorex.codec.Base64Codec;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class CipherUtil {
	
	/**
	 * Created when the class loads. If the constructor fails, cipher and secretKey stay null, and
	 * every later encrypt or decrypt logs the resulting exception and returns null.
	 */
	static CipherUtil shared = new CipherUtil();
	
	public static CipherUtil getInstance(){
		return shared;
	}
	
    private String keyString;
    private String algorithm;
    private KeySpec keySpec;
    private SecretKeyFactory keyFactory;
    private Cipher cipher;
    
    public CipherUtil() {
        try {
        	keyString = AppHelper.getKeyMaterial();
        	algorithm = new StringBuffer().append('D').append('E').append('S').append('e').append('d').append('e').toString(); // DESede
            keyBytes = keyString.getBytes("UTF8");
            // DESedeKeySpec takes the first 24 bytes of the key. A shorter key throws
            // InvalidKeyException, which the catch below logs.
            keySpec = new DESedeKeySpec(keyBytes);
            keyFactory = SecretKeyFactory.getInstance(algorithm);
            // With no mode or padding named, the provider's default transformation for DESede is
            // used.
            cipher = Cipher.getInstance(algorithm);
            secretKey = keyFactory.generateSecret(keySpec);
        } catch (Exception e) {
        	Log.e("CCC", "error", e);
        }
    }

    byte[] keyBytes;
    
    // Encrypt input
    public String encrypt(String inString) {
    	String outString = null;
        try {
            // Re-initialising before each call resets the cipher, so one object can serve both
            // encrypt and decrypt in turn.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // Encode the string into bytes using utf-8
            byte[] inBytes = inString.getBytes("UTF8");
            // Encrypt
            byte[] outBytes = cipher.doFinal(inBytes);
            // Encode bytes to base64 to get a string
            outString = new String(Base64Codec.encode(outBytes));
        } catch (Exception e) {
        	Log.e("CCC", "error", e);
        }
        return outString;
    }

    SecretKey secretKey;

	public static String xorDecode(String enc, String key)
	{
		String res = "";
		try {
			// The key bytes come from the platform default charset.
			res = new String(new String(xor(Base64Codec.decode(enc), key.getBytes())));
		} catch (Exception ex) {
			Log.e("CCC", "error", ex);
		}
		return res;
	}
	
	public String decrypt(String inString) {
        String outString = null;

        try {
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // Decode base64 to get bytes
            byte[] inBytes = Base64Codec.decode(inString);
            // Decrypt
            byte[] outBytes = cipher.doFinal(inBytes);
            // Decode using the default charset
            outString = new String(outBytes);
        } catch (Exception e) {
        	Log.e("CCC", "error", e);
        }
 
        return outString;
    }

	/**
	 * The output has the same length as the input, and the key repeats cyclically. With a 3-byte
	 * secret, input byte 4 is XORed with secret[1].
	 */
	private static byte[] xor(final byte[] input, final byte[] secret) {
        final byte[] output = new byte[input.length];
        for (int i = 0; i < input.length; ++i) {
           output[i] = (byte) (input[i] ^ secret[i % secret.length]);
        }
        return output;
     }
}
