/*
 * Process-wide preferences held in mutable static fields, so every reader sees the same values; no
 * code here saves them.
 */
package pl.com.altefen.atechmobile.Classes;

public class AppSettings {
	
	public static Boolean  monitAutoScale=true;
	public static Boolean  monitAutoCenter=true;
	
	public static Boolean  loginRememberClient=false;
	public static Boolean  loginRememberUser=false;
	public static Boolean  loginRememberPasswd=true;
	
	public static Boolean  mapTilesScaledToDpi=false;
	
	public static Boolean  monit_time_diff= false;


	/**
	 * Zero by default; what each value means is decided by the code that reads it.
	 */
	public static int  sortVehiclesListBy=0;
}
