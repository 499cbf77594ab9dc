/*
 * One route point: a date string plus longitude and latitude, defaulting to empty and zero.
 */
package pl.com.altefen.atechmobile.Classes;

public class RoutePointClass {
	
	public String POINT_DATE="";
	public double  LON=0;
	public double  LAT=0;
}
