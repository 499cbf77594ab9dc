/*
 * Builds a map marker bitmap for a vehicle. It draws a status-coloured circle, an optional black
 * dot inside it, and then either a pin rotated by the heading or a plain circle frame on top. The
 * paints and the two scaled source images are created on the first call and cached in static
 * fields. After that, each call only allocates and draws the result bitmap. The display density at
 * the first call fixes the icon and circle sizes for the rest of the process.
 */
package pl.com.altefen.atechmobile.Classes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import pl.com.altefen.atechmobile.R;

public class PrepareVehicleIcon {

	/**
	 * Overwritten on every call, but read only on the first call, to load and size the images.
	 */
	static	Context mContext;
	
	private static Paint mPaint_black;
	private static Paint mPaint_red;
	private static Paint mPaint_green;
	private static Paint mPaint_dark_gray;
	private static Paint mPaint_orange;
	private static Paint mPaint_yellow;
	
	private static Bitmap pin_icon;
	private static Bitmap pin_icon_circle;
	/**
	 * This placeholder is replaced on the first call by 12dp in pixels, before any drawing uses
	 * it.
	 */
	private static float circle_size=30;
	

	public static Bitmap getVehicleIcon(Context context,int azimuth,int status,int showPin, Boolean showBlackDot) {
		
		mContext=context;
		
		// Each paint is built once; the null check makes every later call reuse it.
		if( mPaint_black==null){
			mPaint_black = new Paint();
			mPaint_black.setStyle(Paint.Style.FILL);
			mPaint_black.setColor(Color.BLACK);
			mPaint_black.setAntiAlias(true);
			mPaint_black.setFilterBitmap(true);
			mPaint_black.setDither(true);
		}
		
		if( mPaint_red==null){
			mPaint_red = new Paint();
			mPaint_red.setStyle(Paint.Style.FILL);
			mPaint_red.setColor(0xFFDB090B);
			mPaint_red.setAntiAlias(true);
			mPaint_red.setFilterBitmap(true);
			mPaint_red.setDither(true);
		}
		
		if( mPaint_green==null){
			mPaint_green = new Paint();
			mPaint_green.setStyle(Paint.Style.FILL);
			mPaint_green.setColor(0xFF57C54F);
			mPaint_green.setAntiAlias(true);
			mPaint_green.setFilterBitmap(true);
			mPaint_green.setDither(true);
			}
	
		
		if( mPaint_dark_gray==null){
			mPaint_dark_gray = new Paint();
			mPaint_dark_gray.setStyle(Paint.Style.FILL);
			mPaint_dark_gray.setColor(0xFF7B7B7B);
			mPaint_dark_gray.setAntiAlias(true);
			mPaint_dark_gray.setFilterBitmap(true);
			mPaint_dark_gray.setDither(true);
			}
		
		if( mPaint_orange==null){
			mPaint_orange = new Paint();
			mPaint_orange.setStyle(Paint.Style.FILL);
			mPaint_orange.setColor(0xFFFF8900);
			mPaint_orange.setAntiAlias(true);
			mPaint_orange.setFilterBitmap(true);
			mPaint_orange.setDither(true);
			}
		
		if( mPaint_yellow==null){
			mPaint_yellow = new Paint();
			mPaint_yellow.setStyle(Paint.Style.FILL);
			mPaint_yellow.setColor(0xFFFFE215);
			mPaint_yellow.setAntiAlias(true);
			mPaint_yellow.setFilterBitmap(true);
			mPaint_yellow.setDither(true);
			}
		
		// Both images are scaled to 50dp square, and the originals are recycled because only the
		// scaled copies are kept. For example, at density 2.0 the images become 100 px with a 24
		// px circle radius.
		if(   pin_icon==null){
			float IMG_SIZE_DP=50;
			float IMG_SIZE_PX=Utils.dpToPixels(mContext,IMG_SIZE_DP);
			circle_size=Utils.dpToPixels(mContext,12f);
			Resources resources = mContext.getResources();
			
			Bitmap bitmap =BitmapFactory.decodeResource(resources,
												  								R.drawable.vehicle_pin);
			pin_icon=Bitmap.createScaledBitmap(bitmap, (int)IMG_SIZE_PX, (int)IMG_SIZE_PX, true);
		    bitmap.recycle();
		    
		    bitmap=BitmapFactory.decodeResource(resources,
																	  		   R.drawable.vehicle_pin_circle);
		    pin_icon_circle=Bitmap.createScaledBitmap(bitmap, (int)IMG_SIZE_PX, (int)IMG_SIZE_PX, true);
		    bitmap.recycle();
		    
		    
		}

		
		// The result is exactly the pin's size, so the circle, dot and pin all share one center.
		Bitmap bitmapResult =Bitmap.createBitmap( pin_icon.getWidth(),pin_icon.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c= new Canvas(bitmapResult);
		
		
		

	    // Status 1 gives green, 2 yellow and 3 dark gray; any other value, including 0 or a
	    // negative value, gives red.
	    c.drawCircle(pin_icon.getWidth()/2, pin_icon.getHeight()/2, circle_size, 
	    		status==1?mPaint_green:
	    			status==2?mPaint_yellow:
	    				status==3?mPaint_dark_gray:mPaint_red);

	    // A null showBlackDot throws when unboxed. The dot radius is 70% of the circle, e.g. 24 px
	    // becomes 16.8 px.
	    if(showBlackDot){
	    	 c.drawCircle(pin_icon.getWidth()/2, pin_icon.getHeight()/2, circle_size*0.7f, mPaint_black);
	    }
	   
	    
		if( showPin>0){
			// Adding 720 keeps the modulo non-negative for azimuths down to -720. For example, 90
			// gives 810%360=90 and a rotation of 270; -30 gives 330, then 30; 0 gives 360, a full
			// turn.
			int angleCount=(360-(azimuth+720)%360);
			
			// save and restore confine the rotation to the pin, so the canvas is not left rotated.
			c.save();
	        c.rotate(angleCount, pin_icon.getWidth()/2, pin_icon.getHeight()/2);   
		    // The pin is drawn after the circle and dot, so it lies on top of them.
		    c.drawBitmap(pin_icon, 0, 0, mPaint_orange);
		    c.restore();
		}else{
		    c.drawBitmap(pin_icon_circle, 0, 0, mPaint_orange);
		}
		
		
        // A new bitmap is created on each call and handed to the caller; the cache keeps no
        // reference to it.
        return (bitmapResult);
	}
	
	
}
