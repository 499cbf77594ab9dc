/*
 * Plain holder of public fields describing one alarm acceptance record.
 */
package pl.com.altefen.atechmobile.Classes;

public class AlarmAcceptClass {
	public String ID;
	public String FROM_DATE;
	public int EVENT_TYPE_ID;
	public String REG_NO;
	public String NOTICE;
	public int POSITION;
}
