/*
 * Robolectric tests of the map screen after login: one marker per positioned vehicle, marker
 * colours, position polling with address look-ups and a silent relogin, marker taps, toolbar
 * toggles, the call and navigation buttons, drawer items and both logout paths. The marker helpers
 * collect CustomMarker overlays and find one by registration; DetailsTest reuses marker. settle
 * and tap work through real drawing and touch events, because the drawer slides frame by frame and
 * markers take taps where they were last drawn. State is shared through AppStatics, so waits on
 * RUNNING flags and lastRefreshDate keep background polls in step with the assertions.
 */
package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.List;
import java.util.TimerTask;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.osmdroid.views.overlay.Overlay;

import pl.com.altefen.atechmobile.Asyncs.download_alarms;
import pl.com.altefen.atechmobile.Asyncs.vehicle_positions;
import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.Map.CustomMarker;
import pl.com.altefen.atechmobile.Classes.PrepareVehicleIcon;
import pl.com.altefen.atechmobile.Classes.VehicleClass;

public class MonitTest extends AppTestBase {

    /**
     * Keeps only CustomMarker overlays, in overlay order; polylines and other overlays are
     * skipped.
     */
    static List<CustomMarker> markers(monit activity) {
        List<CustomMarker> markers = new ArrayList<>();
        for (Overlay overlay : activity.map.getOverlays()) {
            if (overlay instanceof CustomMarker) {
                markers.add((CustomMarker) overlay);
            }
        }
        return markers;
    }

    /**
     * Matches on the REG_NO of the marker's vehicle. The first match wins, and when none matches
     * the test fails with AssertionError instead of getting null.
     */
    static CustomMarker marker(monit activity, String regNo) {
        for (CustomMarker marker : markers(activity)) {
            if (marker.vehObj.REG_NO.equals(regNo)) {
                return marker;
            }
        }
        throw new AssertionError("no marker of " + regNo);
    }

    /** The drawer slides as the screen is drawn, frame by frame. */
    static void settle(monit activity) {
        // Thirty frames with 20 ms of idle time each give the drawer about 600 ms of drawn frames
        // to finish sliding.
        for (int frame = 0; frame < 30; frame++) {
            screenshot(activity);
            idleFor(20);
        }
    }

    /** A real tap on the marker's place on the map. */
    static void tap(monit activity, CustomMarker marker) {
        // a marker takes taps where it was last drawn
        screenshot(activity);
        // Projecting the marker's geo position gives the screen pixel to press.
        Point p = activity.map.getProjection().toPixels(marker.getPosition(), null);
        long t = SystemClock.uptimeMillis();
        // DOWN, then UP 50 ms later at the same point, make a single tap.
        activity.map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        activity.map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Half a second lets the tap handling and the info window update run.
        idleFor(500);
    }

    @Test
    public void mapShowsAMarkerPerVehicleWithPositionFittedAndStatusOk() {
        monit activity = loginToMonit();
        List<CustomMarker> markers = markers(activity);
        // SK 0000D has no position
        assertEquals(3, markers.size());
        for (CustomMarker m : markers) {
            // Each marker lies inside the visible box, so the first view is fitted to them.
            assertTrue(activity.map.getBoundingBox().contains(m.getPosition()));
        }
        idleFor(1000);
        TextView status = activity.findViewById(R.id.current_refresh_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals("OK", status.getText().toString());

        // once destroyed, the status is no longer rechecked and the alarms timer takes no task
        monits.get(0).pause().stop().destroy();
        status.setText("");
        idleFor(2000);
        assertEquals("", status.getText().toString());
        // A cancelled java.util.Timer throws IllegalStateException on schedule, which shows that
        // the alarms timer was cancelled on destroy.
        assertThrows(IllegalStateException.class, () -> activity.timer_alarms.schedule(new TimerTask() {
            public void run() {
            }
        }, 0));
    }

    @Test
    public void markerIconIsColouredByState() {
        // Index 0 is a placeholder, so states 1 to 4 index their expected ARGB pixel directly.
        int[] expected = {0, 0xFF57C54F, 0xFFFFE215, 0xFF7B7B7B, 0xFFDB090B};
        for (int state = 1; state <= 4; state++) {
            // Only the state argument varies; the other arguments stay at 0 and false.
            Bitmap icon = PrepareVehicleIcon.getVehicleIcon(RuntimeEnvironment.getApplication(), 0, state, 0, false);
            // the ring leaves the middle showing the state's paint
            assertEquals(expected[state], icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
        }
    }

    @Test
    public void positionsRefreshAndAddressesAreLookedUp() {
        loginToMonit();
        // monit's timer polls at once; the poll hands on to the address look-up
        // "CC, postcode city, road"
        waitUntil("addresses", () -> AppStatics.VEHICLES.get(0).GEO_LOCATION.matches("PL, \\d\\d-\\d\\d\\d \\S+, .+"));
        assertTrue(AppStatics.lastRefreshDate > 0);
        VehicleClass second = AppStatics.VEHICLES.get(1);
        waitUntil("second address", () -> second.GEO_LOCATION.startsWith("PL, "));
        // After a poll LAT_PREV equals LAT exactly, with a tolerance of 0.
        assertEquals(second.LAT, second.LAT_PREV, 0);
    }

    @Test
    public void tappingAMarkerSelectsItAndTappingAgainDeselects() {
        monit activity = loginToMonit();
        CustomMarker marker = marker(activity, "SK 1234A");
        tap(activity, marker);
        assertTrue(marker.isInfoWindowOpen());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.current_geoposition).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.call).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.run_navigation).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.showInfo).getVisibility());
        assertEquals(marker.vehObj, activity.selectedVehicle);

        tap(activity, marker);
        assertNull(activity.selectedVehicle);
        assertFalse(marker.isInfoWindowOpen());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.call).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.showInfo).getVisibility());
    }

    @Test
    public void lostSessionLeadsToASilentRelogin() {
        loginToMonit();
        // Waiting until the first poll has ended keeps it from racing the manual polls below.
        waitUntil("first poll", () -> !vehicle_positions.RUNNING && AppStatics.lastRefreshDate > 0);
        // Clearing the cookies drops the session, and zeroing lastRefreshDate lets a later wait
        // tell a new successful poll from the old one.
        HttpPostRequest.clearCookieManager();
        AppStatics.lastRefreshDate = 0;
        new vehicle_positions(RuntimeEnvironment.getApplication()).execute();
        // The poll made without a session ends in a relogin, seen through ReloginResult.
        waitUntil("relogin", () -> AppStatics.ReloginResult);
        // the session is back: the next poll is answered
        new vehicle_positions(RuntimeEnvironment.getApplication()).execute();
        waitUntil("poll in the new session", () -> AppStatics.lastRefreshDate > 0);
    }

    @Test
    public void positionsKeepOldValuesOnNullResetAbsentOnesFoldTheHeadingAndMarkNoAddress() {
        loginToMonit();
        waitUntil("first poll", () -> !vehicle_positions.RUNNING && AppStatics.lastRefreshDate > 0);
        VehicleClass noPosition = AppStatics.VEHICLES.get(3);
        // Values are planted on the vehicle without a position to show which fields a poll keeps
        // and which it resets.
        noPosition.POINT_DATE = "2026-01-01 10:00:00";
        noPosition.LAT = 40.0;
        noPosition.LON = -30.0;
        noPosition.ENGINE_SPEED = 999;
        noPosition.DRIVER_1 = "x";
        AppStatics.lastRefreshDate = 0;
        new vehicle_positions(RuntimeEnvironment.getApplication()).execute();
        waitUntil("poll", () -> AppStatics.lastRefreshDate > 0);
        // A null position in the reply keeps the old date and coordinates.
        assertEquals("2026-01-01 10:00:00", noPosition.POINT_DATE);
        assertEquals(40.0, noPosition.LAT, 0);
        // far out at sea the look-up finds no address
        assertEquals(0, noPosition.ENGINE_SPEED);
        assertNull(noPosition.DRIVER_1);
        // azh 90, 180 and 270 become 540 - azh, folded once below 360
        assertEquals(90, AppStatics.VEHICLES.get(0).AZIMUTH);
        // Worked through: 90 gives 540 - 90 = 450, folded to 90; 180 gives 360, folded to 0; 270
        // gives 270, already below 360.
        assertEquals(0, AppStatics.VEHICLES.get(1).AZIMUTH);
        assertEquals(270, AppStatics.VEHICLES.get(2).AZIMUTH);
        // The planted point at 40, -30 is what gets looked up, and err marks that no address came
        // back.
        waitUntil("no address", () -> "err".equals(noPosition.GEO_LOCATION));
    }

    @Test
    public void toolbarShowsMonitoringAndHomeAndBackOpenAndCloseTheDrawer() {
        monit activity = loginToMonit();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("Monitoring", toolbar.getTitle().toString());
        assertTrue(toolbar.getNavigationIcon() != null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Home opens the drawer; settle draws frames until the slide ends.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer instead of starting the logout countdown.
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        // the back press closed the drawer, with no logout hint
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void toolbarTogglesAutoCenterAndAutoScale() {
        monit activity = loginToMonit();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        MenuItem autocenter = toolbar.getMenu().findItem(R.id.monit_autocenter);
        assertEquals(R.drawable.actionbar_autocenter, shadowOf(autocenter.getIcon()).getCreatedFromResId());
        // Both settings start enabled, as the plain autocenter icon shows, so each click turns one
        // off.
        shadowOf(activity).clickMenuItem(R.id.monit_autocenter);
        shadowOf(activity).clickMenuItem(R.id.monit_autoscale);
        idleFor(100);
        assertFalse(AppSettings.monitAutoCenter);
        assertFalse(AppSettings.monitAutoScale);
        // The default true passed to getBoolean means a false can only come from a stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("monit_autocenter", true));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("monit_autoscale", true));
        assertEquals(R.drawable.actionbar_autocenter_dis, shadowOf(toolbar.getMenu().findItem(R.id.monit_autocenter).getIcon()).getCreatedFromResId());
        assertEquals(R.drawable.actionbar_autoscale_dis, shadowOf(toolbar.getMenu().findItem(R.id.monit_autoscale).getIcon()).getCreatedFromResId());
    }

    @Test
    public void callDialsTheDriverAndNavigationStartsOnlyWhenResolvable() {
        monit activity = loginToMonit();
        // Selecting the vehicle first makes call and navigation act on it.
        tap(activity, marker(activity, "SK 1234A"));
        activity.findViewById(R.id.call).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // the driver's phone wins over the service phone
        assertEquals("tel:+48600100200", dial.getData().toString());

        activity.findViewById(R.id.run_navigation).performClick();
        // While no activity can handle the navigation intent, nothing is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("google.navigation");
        // An activity with a VIEW filter for the google.navigation scheme makes the navigation
        // intent resolvable.
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(maps, filter);
        activity.findViewById(R.id.run_navigation).performClick();
        Intent navigation = shadowOf(activity).getNextStartedActivity();
        VehicleClass vehicle = activity.selectedVehicle;
        // Coordinates are formatted to six decimals with Locale.ROOT, so no decimal comma can
        // appear.
        assertEquals(String.format(Locale.ROOT, "google.navigation:q=%.6f,%.6f&mode=d", vehicle.LAT, vehicle.LON), navigation.getData().toString());
    }

    @Test
    public void drawerOpensEachScreen() {
        monit activity = loginToMonit();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // items and screens are parallel arrays: each drawer id must start the class at the same
        // index.
        int[] items = {R.id.drawer_vehicleslist, R.id.drawer_alarms, R.id.drawer_settings, R.id.drawer_help};
        Class<?>[] screens = {vehiclelist.class, alarms.class, settings.class, help.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            idleFor(300);
            // getNextStartedActivity consumes each intent, so each loop step sees only the one its
            // own click started.
            assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void drawerLogoutClearsTheSessionAndReturnsToLogin() {
        monit activity = loginToMonit();
        // Waiting for alarms means logout has a non-empty alarm list to clear.
        waitUntil("alarms", () -> !AppStatics.ALARMS.isEmpty());
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.drawer_logout, 0);
        idleFor(300);
        assertLoggedOut(activity);
    }

    @Test
    public void backPressedTwiceWithinASecondLogsOut() {
        monit activity = loginToMonit();
        activity.onBackPressed();
        assertEquals("Wyloguj z aplikacji", ShadowToast.getTextOfLatestToast());
        // 1100 ms is past the one-second window, so the second press only shows the hint again and
        // starts nothing.
        idleFor(1100);
        activity.onBackPressed();
        idleFor(300);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The third press comes 300 ms after the second, within the window, and logs out.
        activity.onBackPressed();
        idleFor(300);
        assertLoggedOut(activity);
    }

    /**
     * Shared by both logout paths: the login screen is started, the map is finishing, the shared
     * lists are empty and no marker is left.
     */
    static void assertLoggedOut(monit activity) {
        assertEquals(login.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(AppStatics.VEHICLES.isEmpty());
        assertTrue(AppStatics.ALARMS.isEmpty());
        assertTrue(markers(activity).isEmpty());
        // without the session cookie the service lists no alarms
        new download_alarms().execute();
        // Waits for the download to end before checking that it added nothing.
        waitUntil("alarms download", () -> !download_alarms.RUNNING);
        assertTrue(AppStatics.ALARMS.isEmpty());
    }
}
