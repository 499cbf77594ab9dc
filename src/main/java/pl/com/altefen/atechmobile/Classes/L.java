/*
 * Logging helpers that send any object's string form to the Android log under one tag, plus a
 * byte-to-hex formatter.
 */
package pl.com.altefen.atechmobile.Classes;

import android.util.Log;

import java.math.BigInteger;

public class L {
	private static String TAG = "AtechMobileLogs";
	
	 public static void d(Object msg) {
	 	Log.d(TAG, String.valueOf(msg));
	 }
	 public static void e(Object msg) {
	 Log.e(TAG, String.valueOf(msg));
	 }
	 /**
	  * Example: bytes 0x0A,0xFF give width 4, so "%04X" yields "0AFF"; the width keeps leading
	  * zero bytes.
	  */
	 public static String toHex(byte[] bytes) {
	 BigInteger bi = new BigInteger(1, bytes);
	 return String.format("%0" + (bytes.length << 1) + "X", bi);
	 }
}
