/*
 * An osmdroid Marker that carries a VehicleClass in the public vehObj field; the one-argument
 * constructor leaves that field null.
 */
package pl.com.altefen.atechmobile.Classes.Map;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;

import pl.com.altefen.atechmobile.Classes.VehicleClass;

public class CustomMarker extends Marker {
    public VehicleClass vehObj;

    public CustomMarker(MapView mapView) {
        super(mapView);
    }

    public CustomMarker(MapView mapView, VehicleClass vehObj) {
        super(mapView);
        this.vehObj = vehObj;
    }

}
