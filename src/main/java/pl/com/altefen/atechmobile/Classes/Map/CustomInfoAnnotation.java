/*
 * Shows a map bubble with a title and a date string given at construction. onOpen closes bubbles
 * already open on the map, then splits the date at fixed positions: the first 10 characters become
 * the date and everything from index 11 becomes the description.
 */
package pl.com.altefen.atechmobile.Classes.Map;

import android.widget.TextView;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import pl.com.altefen.atechmobile.R;

public class CustomInfoAnnotation extends InfoWindow {

    TextView txtTitle  = ((TextView) mView.findViewById(R.id.bubble_title));
    TextView txtDate = ((TextView) mView.findViewById(R.id.position_date));
    TextView txtDescription = ((TextView) mView.findViewById(R.id.bubble_description));
    String date;
    String title;
    MapView mapView;


    public CustomInfoAnnotation(int layoutResId, MapView mapView, String title, String date)
    {
        super(layoutResId, mapView);
        this.mapView=mapView;
        this.title = title;
        this.date = date;
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onOpen(Object o) {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        txtTitle = ((TextView) mView.findViewById(R.id.bubble_title));
        txtDate = ((TextView) mView.findViewById(R.id.position_date));
        txtTitle.setText(title);
        // A date shorter than 11 characters makes these substring calls throw.
        txtDate.setText(date.substring(0,10));
        txtDescription.setText(date.substring(11,date.length()));
    }

}
