/*
 * Robolectric tests for the vehicle details screen. Each test reaches it by logging in to the map
 * screen, opening the vehicle list from the drawer and showing the details at a list position. The
 * helpers read a view's text, its visibility, or the resource an image was created from, so each
 * test can compare the screen with the vehicles loaded at login. The tests also follow the
 * screen's buttons outward: dialling, redrawing after a refresh broadcast, fetching today's route
 * back to the map, and centring the map on one vehicle. Positions 0 to 3 index
 * AppStatics.VEHICLES, so every expectation depends on the order in which login returns the
 * vehicles.
 */
package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Polyline;

import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.RoutePointClass;
import pl.com.altefen.atechmobile.Classes.VehicleClass;

public class DetailsTest extends AppTestBase {

    /**
     * Goes from the map to the drawer's vehicle list, then to the details for the given list
     * position. The activity returned is the one the list started, so position picks a vehicle in
     * list order.
     */
    vehiclelist_details details(monit map, int position) {
        vehiclelist list = openFromDrawer(map, R.id.drawer_vehicleslist, vehiclelist.class);
        list.showDetails(position);
        return startNext(list, vehiclelist_details.class);
    }

    /**
     * Works only for ids whose view is a TextView; any other view type fails with
     * ClassCastException.
     */
    static String text(vehiclelist_details activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int visibility(vehiclelist_details activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Returns the drawable resource id Robolectric records for the image, so icons are compared by
     * resource rather than by pixels.
     */
    static int image(vehiclelist_details activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailsShowEveryFieldOfTheVehicle() {
        // Position 0 is the first vehicle loaded at login: six thermometers, two inputs, two
        // outputs, a key, a plain battery and an alarm.
        vehiclelist_details activity = details(loginToMonit(), 0);
        assertEquals("SK 1234A", text(activity, R.id.reg_no));
        assertEquals("62 km/h", text(activity, R.id.velocity2));
        assertEquals("220.0 l", text(activity, R.id.fuel_level));
        assertEquals("1450 obr/min", text(activity, R.id.tonnage));
        assertEquals("Jan Kowalski", text(activity, R.id.driver_name));
        assertEquals("Naczepa N-12", text(activity, R.id.passanger_name));
        // The odometer value is grouped in threes with dots.
        assertEquals("1.234.567 km", text(activity, R.id.counter_km));
        assertEquals("27.6 V", text(activity, R.id.battery));
        assertEquals("Dostawa do Katowic", text(activity, R.id.notices));
        assertEquals(View.VISIBLE, visibility(activity, R.id.notices_row));
        // six thermometers fill two rows of four
        assertEquals("4.5 °C", text(activity, R.id.t1));
        assertEquals("Chłodnia przód", text(activity, R.id.td1));
        assertEquals("T6", text(activity, R.id.td6));
        // Six values need a second row, whose spare cells from t7 on are INVISIBLE and so still
        // take their space, while the third header row is GONE.
        assertEquals(View.VISIBLE, visibility(activity, R.id.therm_values2));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.t7));
        assertEquals(View.GONE, visibility(activity, R.id.therm_header3));
        // inputs 1-2 and outputs 1-2 reported, the others keep their cells empty
        assertEquals("ZAŁ", text(activity, R.id.in1));
        // Input 2 is reported but shows the placeholder ---, unlike unreported input 3, whose cell
        // is hidden.
        assertEquals("---", text(activity, R.id.in2));
        assertEquals("Drzwi", text(activity, R.id.ind1));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.in3));
        assertEquals("Blokada", text(activity, R.id.outd1));
        assertEquals(View.VISIBLE, visibility(activity, R.id.inouts_values2));
        assertEquals(R.drawable.ic_key_black, image(activity, R.id.key_exists));
        assertEquals(R.drawable.ic_battery_black, image(activity, R.id.battery_exists));
        // With this battery type the percentage view is GONE; compare the type 9 vehicle in the
        // next test.
        assertEquals(View.GONE, visibility(activity, R.id.battery_level_percent));
        // an alarm on the vehicle paints the indicator red
        assertEquals(R.color.position_red, shadowOf(activity.findViewById(R.id.indicator).getBackground()).getCreatedFromResId());
    }

    @Test
    public void detailsRulesForBatteryTypeSectionsAndTheCallButton() {
        monit map = loginToMonit();
        // type 9 at 15 %: the middle battery icon and the percentage; a GPS error; no inputs or outputs
        vehiclelist_details battery = details(map, 1);
        assertEquals(R.drawable.ic_battery_black, image(battery, R.id.battery_exists));
        assertEquals("15%", text(battery, R.id.battery_level_percent));
        assertEquals(R.drawable.ic_gps_error_black, image(battery, R.id.gps_exists));
        assertEquals(View.GONE, visibility(battery, R.id.inouts_header));
        assertEquals(View.GONE, visibility(battery, R.id.inouts_header2));
        assertEquals(View.GONE, visibility(battery, R.id.therm_header1));
        assertEquals(View.GONE, visibility(battery, R.id.notices_row));
        assertEquals("[brak informacji]", text(battery, R.id.driver_name));
        // no driver's phone: the service phone is called
        battery.findViewById(R.id.call).performClick();
        // Only the dial intent's data is checked; the intent is read from the activity's shadow
        // and is not really started.
        assertEquals("tel:+48325550001", shadowOf(battery).getNextStartedActivity().getData().toString());

        // Raising the level from 15 to 25 and sending the refresh broadcast straight to the
        // screen's receiver switches the icon to the full battery, so the icon choice has a
        // threshold between those two values.
        AppStatics.VEHICLES.get(1).BATTERY_LEVEL_PERCENT = 25;
        battery.refreshReceiver.onReceive(battery, new Intent(AppStatics.ACTION_REFRESH_POSITIONS));
        // Gives the main looper time to run the receiver's update before the icon is read.
        idleFor(10);
        assertEquals(R.drawable.ic_battery_black_full, image(battery, R.id.battery_exists));

        // no phone at all hides the call button; no key leaves the key slot blank
        vehiclelist_details none = details(map, 3);
        assertEquals(View.GONE, visibility(none, R.id.call));
        assertEquals(R.drawable.blank, image(none, R.id.key_exists));
        // Unlike position 0, this vehicle's indicator gets the gray background.
        assertEquals(R.color.position_gray, shadowOf(none.findViewById(R.id.indicator).getBackground()).getCreatedFromResId());
    }

    @Test
    public void todaysRouteIsDrawnFittedAndClearedByTheInfoButton() {
        monit map = loginToMonit();
        vehiclelist_details activity = details(map, 0);
        // The progress view shows at once, before any route reply arrives.
        activity.findViewById(R.id.show_route).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.showRoute_progress));
        // The route is ready once the details screen starts its next activity; peek leaves that
        // intent in place for getNextStartedActivity below.
        waitUntil("route", () -> shadowOf(activity).peekNextStartedActivity() != null);
        // The same 24 points must later reach the polyline on the map.
        assertEquals(24, AppStatics.routePoints.size());
        assertEquals(View.GONE, visibility(activity, R.id.showRoute_progress));

        // back on the map, now without auto-scale, the route is drawn and fitted
        monit back = startMonit(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppSettings.monitAutoScale);
        // The last Polyline among the overlays is taken as the route; if none was drawn, route
        // stays null and the size check throws NullPointerException.
        Polyline route = null;
        for (Object overlay : back.map.getOverlays()) {
            if (overlay instanceof Polyline) {
                route = (Polyline) overlay;
            }
        }
        assertEquals(24, route.getActualPoints().size());
        // Every route point must lie inside the visible box, which is how the fit is checked.
        for (RoutePointClass point : AppStatics.routePoints) {
            assertTrue(back.map.getBoundingBox().contains(point.LAT, point.LON));
        }
        ImageView info = back.findViewById(R.id.showInfo);
        // While a route is shown, the info button carries the clear icon.
        assertEquals(R.drawable.ic_clear_white_48dp, shadowOf(info.getDrawable()).getCreatedFromResId());

        // The clear click empties the shared route list, removes that very polyline and hides the
        // button.
        info.performClick();
        assertTrue(AppStatics.routePoints.isEmpty());
        assertFalse(back.map.getOverlays().contains(route));
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    @Test
    public void showVehicleOnMapCentresAndSelectsIt() {
        monit map = loginToMonit();
        vehiclelist_details activity = details(map, 2);
        // Position 2 is the vehicle whose marker, registered SO 9999C, is checked below.
        activity.findViewById(R.id.show_vehicle_on_map).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Only the target class is checked; the map instance that already exists is the one that
        // gets updated.
        assertEquals(monit.class.getName(), intent.getComponent().getClassName());
        // the running map comes to the front
        monits.get(0).pause().resume();
        idleFor(10);
        VehicleClass vehicle = AppStatics.VEHICLES.get(2);
        assertEquals(vehicle, map.selectedVehicle);
        IGeoPoint center = map.map.getMapCenter();
        assertEquals(vehicle.LAT, center.getLatitude(), 0.01);
        assertEquals(vehicle.LON, center.getLongitude(), 0.01);
        assertEquals(vehicle.GEO_LOCATION, ((TextView) map.findViewById(R.id.current_geoposition)).getText().toString());
        assertTrue(MonitTest.marker(map, "SO 9999C").isInfoWindowOpen());
        // The centring request is cleared once it has been handled.
        assertNull(AppStatics.requestedCenterOnSelectedVehicle);
    }
}
