/*
 * Plain data record for one alarm event, with public fields filled and read directly; only
 * GEO_LOCATION and NOT_END carry defaults.
 */
package pl.com.altefen.atechmobile.Classes;

public class AlarmClass {
	
	public String	ID;
	public String	FROM_DATE;
	public int	EVENT_TYPE_ID;
	public String	REG_NO;
	public String	TO_DATE;
	public String	EVENT_NAME;
	public String	MODIFY_DATE;
	public String	DRIVER;
	public int	ROAD_LENGTH;
	public int TACHO_LENGTH;
	public int	VALUE;
	public VehicleClass VEH_OBJ;
	public double	LON_BEGIN;
	public double	LAT_BEGIN;
	public double	LON_PREV;
	public double	LAT_PREV;
	/**
	 * Default text kept until another value is assigned.
	 */
	public String	GEO_LOCATION="[brak informacji]";
	public Boolean SELECTED;
	/**
	 * Starts at -1 rather than the int default of zero.
	 */
	public int NOT_END= -1;
}
