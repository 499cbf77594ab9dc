/*
 * Encrypts strings to Base64 text with a key string, and decrypts them back, using DES and UTF-8
 * by default. encrypt builds a secret key from the key's bytes, encrypts the message bytes, then
 * Base64-encodes the result. decrypt runs the same steps in reverse order. Both return null for a
 * null key or message and for any exception, so a bad key and corrupted input look the same to the
 * caller. The setters change algorithm, charset and Base64 flags for later calls, and a round trip
 * only works when both sides use the same settings.
 */
package pl.com.altefen.atechmobile.Classes;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Encryption {

		private String charsetName;
	    private String algorithm;
	    private int base64Mode;
	    
	    /**
	     * Defaults are UTF-8 for key and message bytes, DES, and Base64.DEFAULT, which wraps long
	     * output with line breaks.
	     */
	    public Encryption() {
	        charsetName = "UTF8";
	        algorithm = "DES";
	        base64Mode = Base64.DEFAULT;
	    }
	 
	    public String decrypt(String key, String message) {
	        if (key != null && message != null) {
	            try {
	                // Base64 decoding runs first, so malformed input is caught and returns null
	                // before any key work.
	                byte[] decodeValue = Base64.decode(message, base64Mode);
	                // DESKeySpec uses only the first eight key bytes and throws when there are
	                // fewer, so a key shorter than eight bytes returns null.
	                DESKeySpec keySpec = new DESKeySpec(key.getBytes(charsetName));
	                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
	                SecretKey secretKey = keyFactory.generateSecret(keySpec);
	                Cipher cipher = Cipher.getInstance(algorithm);
	                cipher.init(Cipher.DECRYPT_MODE, secretKey);
	                byte[] decryptedValue = cipher.doFinal(decodeValue);
	                return new String(decryptedValue);
	            } catch (Exception ex) {
	                return null;
	            }
	        } else {
	            return null;
	        }
	    }
	    
	    
	 
	    public String encrypt(String key, String message) {
	        if (key != null && message != null) {
	            try {
	                DESKeySpec keySpec = new DESKeySpec(key.getBytes(charsetName));
	                SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
	                SecretKey secretKey = keyFactory.generateSecret(keySpec);
	                byte[] clearText = message.getBytes(charsetName);
	                Cipher cipher = Cipher.getInstance(algorithm);
	                cipher.init(Cipher.ENCRYPT_MODE, secretKey);
	                return Base64.encodeToString(cipher.doFinal(clearText), base64Mode);
	            } catch (Exception ex) {
	                return null;
	            }
	        } else {
	            return null;
	        }
	    }
	 
	    public String getAlgorithm() {
	        return algorithm;
	    }
	 
	    public int getBase64Mode() {
	        return base64Mode;
	    }
	 
	    public String getCharsetName() {
	        return charsetName;
	    }
	 
	    /**
	     * Only later calls see the new value, and the key is still built through DESKeySpec
	     * whatever algorithm is set.
	     */
	    public void setAlgorithm(String algorithm) {
	        this.algorithm = algorithm;
	    }
	 
	    public void setBase64Mode(int base64Mode) {
	        this.base64Mode = base64Mode;
	    }
	 
	    public void setCharsetName(String charsetName) {
	        this.charsetName = charsetName;
	    }
}
