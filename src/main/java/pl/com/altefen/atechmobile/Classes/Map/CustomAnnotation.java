/*
 * Shows one vehicle's details in an osmdroid map bubble. The constructor stores the map and a
 * VehicleClass. onOpen fills the layout with the registration, the position date and time or the
 * time-difference text (chosen by AppSettings.monit_time_diff), the key, GPS-error and battery
 * indicators, and the velocity. refreshBubble rewrites the same views from the current vehObj
 * fields while the bubble stays shown.
 */
package pl.com.altefen.atechmobile.Classes.Map;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.VehicleClass;
import pl.com.altefen.atechmobile.R;

public class CustomAnnotation extends InfoWindow
{
    /**
     * These initializers run after the InfoWindow constructor has set mView, so the lookups find
     * views in the given layout.
     */
    TextView txtTitle  = (TextView) mView.findViewById(R.id.bubble_title);
    TextView txtDescription = (TextView) mView.findViewById(R.id.bubble_description);
    TextView txtDate = (TextView) mView.findViewById(R.id.position_date);
    ImageView hour_glass = (ImageView) mView.findViewById(R.id.hourglass);
    VehicleClass vehObj;
    MapView mapView;



    public CustomAnnotation(int layoutResId, MapView mapView, VehicleClass vehObj)
    {
        super(layoutResId, mapView);
        this.mapView=mapView;
        this.vehObj = vehObj;
    }

    public VehicleClass getVehicleInfo()
    {
        return this.vehObj;
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onOpen(Object o) {
        // Bubbles opened earlier on this map are closed before this one is filled.
        InfoWindow.closeAllInfoWindowsOn(mapView);
        txtTitle = (TextView) mView.findViewById(R.id.bubble_title);
        txtDescription = (TextView) mView.findViewById(R.id.bubble_description);
        txtDate = (TextView) mView.findViewById(R.id.position_date);
        txtTitle.setText(vehObj.REG_NO);
            if(!AppSettings.monit_time_diff) {
                hour_glass.setVisibility(View.GONE);
                // POINT_DATE is split at fixed positions: characters 0–9 become the date line, and
                // everything from index 11 becomes the description, so index 10 is skipped. A
                // 19-character value gives a 10-character date and an 8-character time, and a
                // value shorter than 11 characters makes substring throw.
                txtDate.setText(vehObj.POINT_DATE.substring(0, 10));
                txtDescription.setText(vehObj.POINT_DATE.substring(11, vehObj.POINT_DATE.length()));
            }
            else {
                hour_glass.setVisibility(View.VISIBLE);
                txtDate.setText(vehObj.TIME_DIFF_STR);
                txtDescription.setText("");
            }
        mView.findViewById(R.id.veh_icons).setBackgroundResource(vehObj.KEY_EXISTS ? R.drawable.rounded_tile_annotations_blue : R.drawable.rounded_tile_annotations_gray);
        mView.findViewById(R.id.gps_error).setVisibility(vehObj.GPS_ERROR ? View.VISIBLE : View.INVISIBLE);
        // The battery icon also stays hidden for VEHICLE_TYPE_ID 9, even when BATTERY_EXISTS is
        // set.
        mView.findViewById(R.id.battery_power).setVisibility((vehObj.BATTERY_EXISTS && vehObj.VEHICLE_TYPE_ID!=9) ? View.VISIBLE : View.INVISIBLE);
        ((TextView) mView.findViewById(R.id.velocity)).setText(Integer.toString(vehObj.VELOCITY));
    }

    /**
     * Unlike onOpen, this leaves the hourglass visibility and other bubbles unchanged, and it
     * shows the battery icon whenever BATTERY_EXISTS is set, with no vehicle-type check.
     */
    public void refreshBubble()
    {
        txtTitle = (TextView) mView.findViewById(R.id.bubble_title);
        txtDescription = (TextView) mView.findViewById(R.id.bubble_description);
        txtDate = (TextView) mView.findViewById(R.id.position_date);
        txtTitle.setText(vehObj.REG_NO);
        if(!AppSettings.monit_time_diff) {
            txtDate.setText(vehObj.POINT_DATE.substring(0, 10));
            txtDescription.setText(vehObj.POINT_DATE.substring(11, vehObj.POINT_DATE.length()));
        }
        else {
            txtDate.setText(vehObj.TIME_DIFF_STR);
            txtDescription.setText("");
        }
        mView.findViewById(R.id.veh_icons).setBackgroundResource(vehObj.KEY_EXISTS?R.drawable.rounded_tile_annotations_blue:R.drawable.rounded_tile_annotations_gray);
        mView.findViewById(R.id.gps_error).setVisibility(vehObj.GPS_ERROR?View.VISIBLE:View.INVISIBLE);
        mView.findViewById(R.id.battery_power).setVisibility(vehObj.BATTERY_EXISTS?View.VISIBLE:View.INVISIBLE);
        ((TextView) mView.findViewById(R.id.velocity)).setText(Integer.toString(vehObj.VELOCITY));
    }
}
