/*
 * Static helpers: a login code from two chained MD5 hashes, dp/pixel conversion from the display
 * metrics, and hiding the soft keyboard.
 */
package pl.com.altefen.atechmobile.Classes;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	
	
	
	// MD5 of the password as hex, then MD5 of token, customer login, user login and that hex
	public static String getLoginCode(String token, 
			String customerLogin, 
			String userLogin, 
			String passwd) throws NoSuchAlgorithmException 
	{
		
		MessageDigest digester = MessageDigest.getInstance("MD5");
		byte[] md5bytesResult;
		String stepresult1 = "";
		String stepresult2 = "";
		
		int pos=0;
		
		
		// getBytes uses the platform default charset, so non-ASCII passwords hash in that
		// encoding. A null passwd throws here.
		digester.update(passwd.getBytes());
		
		// digest() resets the digester, so the second hash below starts clean on the same
		// instance.
		md5bytesResult 	  = digester.digest();
		pos=0;
		while(pos<md5bytesResult.length)
		{
			
			// Masking turns the signed byte into 0..255, and values up to 0x0f get a leading zero,
			// e.g. 0x07 becomes "07". Each of the 16 bytes therefore gives two lowercase hex
			// characters, 32 in total.
			int val = md5bytesResult[pos] & 0xff;
			if (val <= 0x0f) stepresult1 += "0";
			stepresult1 +=  Integer.toHexString(val);
			pos++;
		}

		// A null token or login is concatenated as the text "null" rather than throwing.
		stepresult2 = token + customerLogin + userLogin+stepresult1;
		
		
		digester.update(stepresult2.getBytes());
		md5bytesResult 	  = digester.digest();
		
		pos=0;
		stepresult1="";
		while(pos<md5bytesResult.length)
		{
			
			int val = md5bytesResult[pos] & 0xff;
			if (val <= 0x0f) stepresult1 += "0";
			stepresult1 +=  Integer.toHexString(val);
			pos++;
		}
		
		
		return( stepresult1);
		
	}   
	
	
	public static float pxToDp(final float px, Context mContext) {
		// Divides by densityDpi/160; for example, 300 px at 480 dpi gives 300/3 = 100 dp.
		return px / (mContext.getResources().getDisplayMetrics().densityDpi / 160f);
	}
	

	public static float dpToPixels(Context context, float dpValue) {
	    // Scales by the display density, e.g. 12 dp at density 2.0 gives 24 px.
	    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, context.getResources().getDisplayMetrics());
	}
	
	public static void hideKeyboard(Activity act){
		
		
		InputMethodManager imm = (InputMethodManager)act.getSystemService(
			      Activity.INPUT_METHOD_SERVICE);
			View view = act.getCurrentFocus();
			// A new View keeps the next call from dereferencing null when nothing has focus. Being
			// unattached, it has no window token.
			if (view == null) {
			    view = new View(act);
			}
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}
	

	
}
