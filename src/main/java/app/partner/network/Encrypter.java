/*
 * Converts strings to and from Base64-encoded AES/CBC/PKCS5Padding ciphertext, taking key, IV and
 * text as UTF-16LE bytes. Both public methods turn their strings into byte arrays, pass them to
 * doCipher with a mode flag, then either Base64-encode the encrypted bytes or decode the decrypted
 * bytes back into a string. Output from encrypt therefore decrypts only with the same key and IV
 * strings. Encoding failures are logged and give null, while cipher exceptions propagate to the
 * caller.
 */
package app.partner.network;

import android.annotation.SuppressLint;
import android.util.Base64;

import com.soltetix.contour.DataManager;

import app.util.AppLogger;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {

    @SuppressLint("NewApi")
	public static String decrypt(String strEncrypted, String encryptionKey, String ivString) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if (null == strEncrypted) {
            return null;
        }

        // Decoding with Base64.DEFAULT also accepts the single-line NO_WRAP output that encrypt
        // produces.
        byte[] encrypted = Base64.decode(strEncrypted, Base64.DEFAULT);        
        byte[] key=null;        
        byte[] iv=null;
        try {
        	 // UTF-16LE uses two bytes per basic-plane character, so the key string must be 8, 12
        	 // or 16 characters (16, 24 or 32 bytes) and the IV string 8 characters (16 bytes).
        	 // Other lengths make init throw InvalidKeyException or
        	 // InvalidAlgorithmParameterException. A null key or IV string throws an uncaught
        	 // NullPointerException here.
        	 key= encryptionKey.getBytes("UTF-16LE");
             iv=ivString.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			DataManager
            .getInstance()
            .getLogger()
            .logMessage(
                    4,
                    "ANDROID",
                    29,
                    "SYNC :: Encrypter :: decrypt"
                            + " ::Unsupported encoding decrypt");
			if(AppLogger.logsEnabled) e.printStackTrace();
			return null;
		}
                
        byte[] secret = doCipher(false, encrypted,key,iv);        
        return new String(secret,Charset.forName("UTF-16LE"));  
    }
	
	/**
	 * Runs one complete cipher pass with a new Cipher instance on every call, so no cipher state
	 * is shared between calls or threads. If any input array is null it logs and returns null.
	 */
	private static byte[] doCipher(boolean encrypt, byte[] data, byte[] key, byte[] vector) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if (null == data || key == null || vector==null)
        {
        	DataManager
            .getInstance()
            .getLogger()
            .logMessage(
                    5,
                    "ANDROID",
                    29,
                    "SYNC :: Encrypter :: doCipher"
                            + " ::returning null data");
            return null;
        }

        int cipherMode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        Cipher cipher=Cipher.getInstance("AES/CBC/PKCS5Padding");

        Key secretKey = new SecretKeySpec(key, "AES");        
        cipher.init(cipherMode, secretKey, new IvParameterSpec(vector));
        return cipher.doFinal(data);
    }



    @SuppressLint("NewApi")
	public static String encrypt(String strEncrypted, String encryptionKey, String ivString) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        if (null == strEncrypted) {
            return null;
        }

        byte[] key=null;
        byte[] iv=null;
        byte[] encrypted;
        

        try {
			key= encryptionKey.getBytes("UTF-16LE");
			iv=ivString.getBytes("UTF-16LE");
			// The text in strEncrypted is encoded the same way decrypt decodes it, so a
			// 3-character text becomes 6 bytes and pads to one 16-byte block.
			encrypted=strEncrypted.getBytes("UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			DataManager
            .getInstance()
            .getLogger()
            .logMessage(
                    4,
                    "ANDROID",
                    29,
                    "SYNC :: Encrypter :: encrypt"
                            + " ::Unsupported encoding encrypt");
			if(AppLogger.logsEnabled) e.printStackTrace();
			return null;
		}
        String result;
        try {
        	byte[] secret = doCipher(true, encrypted,key,iv);
        	 result =  Base64.encodeToString(secret,Base64.NO_WRAP);

		}catch (OutOfMemoryError e) {
			if(AppLogger.logsEnabled) e.printStackTrace();
			result="";
		}

        return result;
    }
		
}
