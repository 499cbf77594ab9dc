/*
 * Process-wide shared state kept in static fields: intent action names, server endpoint URLs, the
 * current vehicle, alarm and route point lists, login credentials, and flags for map refresh and
 * centering. Fields are read and written directly, with no accessors. The three final Object
 * fields do nothing except serve as lock objects. Being final, each lock keeps the same identity
 * for the life of the process.
 */
package pl.com.altefen.atechmobile.Classes;

import java.util.ArrayList;

import pl.com.altefen.atechmobile.Asyncs.download_alarms_nominatim;

public class AppStatics {
	
	/**
	 * Each action string is prefixed with the app package, following Android's convention for
	 * custom intent actions.
	 */
	public static final String ACTION_REFRESH_POSITIONS="pl.com.altefen.atechmobile.ACTION_REFRESH_POSITIONS";
	public static final String ACTION_REFRESH_ROUTE="pl.com.altefen.atechmobile.ACTION_REFRESH_ROUTE";
	public static final String ACTION_REFRESH_NOMINATIM="pl.com.altefen.atechmobile.ACTION_REFRESH_NOMINATIM";
	
	
	public static Boolean DEBUG=false;
	public static long lastRefreshDate=0;
	public static ArrayList<VehicleClass> VEHICLES = new ArrayList<VehicleClass>();
	public static ArrayList<AlarmClass> ALARMS= new ArrayList<AlarmClass>();
	
	public static final String MAIN_URL="https://tracking.example/app";
	/**
	 * Each endpoint appends a path to MAIN_URL, so changing the base moves all three endpoints.
	 */
	public static final String ALARMS_URL=MAIN_URL+"/alarms/monit";
	public static final String ALARMS_ACCEPT_URL=MAIN_URL+"/alarms/accept";
	public static final String ROUTE_URL=MAIN_URL+"/route";
	
	/**
	 * Credentials start as empty strings, not null, and are kept in memory as plain text.
	 */
	public static String  LOGGED_USER_NAME="";
	public static String  LOGGED_CUSTOMER_NAME="";
	public static String  LOGGED_USER_PASSWD="";
	
	
	
	/**
	 * The object is never read or changed, only used as a monitor for synchronized blocks.
	 */
	public final static Object synchroReloginObject = new Object();
	/**
	 * Boxed Boolean that starts false rather than null.
	 */
	public static Boolean ReloginResult=false;
	
	
	public final static Object synchroAlarmObject = new Object();
	public static download_alarms_nominatim nominatimAlarm ;
	
	
	public final static Object synchroRouteObject = new Object();
	public static ArrayList<RoutePointClass> routePoints =new ArrayList<RoutePointClass>();
	/**
	 * Both vehicle references start null and both Boolean flags start false until code elsewhere
	 * sets them.
	 */
	public static Boolean 			 forceRefeshRouteOverlay=false;
	public static VehicleClass 		 forceRefeshRouteOverlaySelectedVEH=null;
	
	public static VehicleClass 		 requestedCenterOnSelectedVehicle=null;
	public static Boolean 			 centerOnSelectedVehicle=false;
	

	
}
