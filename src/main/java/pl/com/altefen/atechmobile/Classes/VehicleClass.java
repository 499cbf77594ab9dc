/*
 * Mutable record of one vehicle's latest state: current and previous position, speed, heading,
 * drivers, battery, fuel, inputs and outputs with their descriptions, and a list of temperature
 * readings. All fields are public and read or written directly, with defaults assigned at
 * construction. Several numbers start at -1 rather than 0, so an unset value stays distinct from a
 * real zero.
 */
package pl.com.altefen.atechmobile.Classes;

import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;

public class VehicleClass {
	
	public String  REG_NO="";
	public String  POINT_DATE="";
	public String  TIME_DIFF_STR="";
	
	public String  VEHICLE_ID="v0";
	
	public int  VELOCITY=0;
	
	public Boolean  KEY_EXISTS=false;
	public Boolean  GPS_ERROR=false;
	
	public Boolean  BATTERY_EXISTS=false;
	
	public int 	ALARMS_NO=0;
	
	public double  LON=0;
	public double  LAT=0;
	
	/**
	 * ENGINE_SPEED, the two battery fields and both driver ids default to -1 rather than zero.
	 */
	public int  ENGINE_SPEED=-1;

	public int  AZIMUTH=0;
	
	public double  BATTERY_VOLTAGE=-1;
	public int 	BATTERY_LEVEL_PERCENT=-1;
	
	public String  DRIVER_1=null;
	public int     DRIVER_1_ID=-1;
	public String  DRIVER_1_PHONE=null;
	
	public String  DRIVER_2=null;
	public int     DRIVER_2_ID=-1;
	
	public double  FUEL_LEVEL_CALC=0;
	public double  COUNTER_KM=0;
	
	public String  NOTICE=null;
	public int     VEHICLE_TYPE_ID=1;
	
	/**
	 * The previous coordinates start at 0, like LON and LAT.
	 */
	public double	LON_PREV=0;
	public double	LAT_PREV=0;
	/**
	 * Default text uses angle brackets, unlike the square brackets in AlarmClass.GEO_LOCATION.
	 */
	public String	GEO_LOCATION="<brak informacji>";
	
	/**
	 * Null until assigned; nothing in this class creates the icon.
	 */
	public BitmapDrawable icon;
	/**
	 * Starts true, while AlarmClass.SELECTED is left null.
	 */
	public Boolean selected=true;
	
	public int	  time_diff_type=0;
	
	/**
	 * Static nested value and description pair. The no-argument constructor leaves VALUE at 0 and
	 * DESCRIPTION null.
	 */
	public static class THERM_INFO {
		public THERM_INFO(double _val,String _descr){
			VALUE = _val;
			DESCRIPTION = _descr;
		}
		public THERM_INFO(){};
		
		public double VALUE;
		public String DESCRIPTION;
	};
	
	
	/**
	 * Starts as an empty list rather than null.
	 */
	public ArrayList<THERM_INFO> T =new ArrayList<THERM_INFO>();
	
	
	/**
	 * Four input/output states and four outputs default to 0, while eight input descriptions are
	 * declared.
	 */
	public int	  INOUT_1=0;
	public int	  INOUT_2=0;
	public int	  INOUT_3=0;
	public int	  INOUT_4=0;
	
	public int	  OUTPUT_1=0;
	public int	  OUTPUT_2=0;
	public int	  OUTPUT_3=0;
	public int	  OUTPUT_4=0;
	
	public String PHONE_SERVICE="";

	public String OUTPUT_1_DESC="";
	public String OUTPUT_2_DESC="";
	public String OUTPUT_3_DESC="";
	public String OUTPUT_4_DESC="";
	
	public String INPUT_1_DESC="";
	public String INPUT_2_DESC="";
	public String INPUT_3_DESC="";
	public String INPUT_4_DESC="";
	public String INPUT_5_DESC="";
	public String INPUT_6_DESC="";
	public String INPUT_7_DESC="";
	public String INPUT_8_DESC="";


	
	
}
