/*
 * Shows tracked vehicles as markers on an osmdroid map built from the shared AppStatics.VEHICLES
 * list, and lets the user select one to call, navigate to or open in a details screen. Two Timers
 * post to the main thread every 30 s (positions) and 60 s (alarms) to start background download
 * tasks, each skipped while that task's static RUNNING flag is set. A local
 * ACTION_REFRESH_POSITIONS broadcast then triggers the refreshVehiclePositions handler, which
 * syncs markers with the list and then auto-scales or auto-centers the map. Routes, centering
 * requests from other screens and the auto-scale and auto-center toggles all pass through static
 * fields in AppStatics and AppSettings, which onResume reads again. Logout, from the drawer or a
 * quick double back press, clears that shared state and the cookies, then restarts at the login
 * screen.
 */
package pl.com.altefen.atechmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.osmdroid.api.IMapController;
import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.infowindow.InfoWindow;

import pl.com.altefen.atechmobile.Asyncs.download_alarms;
import pl.com.altefen.atechmobile.Asyncs.vehicle_positions;
import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.L;
import pl.com.altefen.atechmobile.Classes.Map.CustomAnnotation;
import pl.com.altefen.atechmobile.Classes.Map.CustomMarker;
import pl.com.altefen.atechmobile.Classes.PrepareVehicleIcon;
import pl.com.altefen.atechmobile.Classes.Utils;
import pl.com.altefen.atechmobile.Classes.VehicleClass;

public class monit extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Bound to the main looper, so anything posted to it runs on the UI thread whatever thread
     * posts it.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Assigned in onCreate; every handler below dereferences it, so none may run before onCreate
     * has set it.
     */
    MapView map = null;
    /**
     * Initial zoom used when there is no saved instance state to restore.
     */
    double zoom_level = 9;
    /**
     * Forces one auto-scale on the first refresh that has points, even when monitAutoScale is off.
     * onCreate sets it false after a restore so the restored viewport is kept.
     */
    Boolean firstRefresh = true;
    DrawerLayout drawer;

    /**
     * A single polyline reused for every route; it is added to and removed from the overlays,
     * never recreated. Whether it is in the overlay list is how the route handler tells that a
     * route is already drawn.
     */
    Polyline routeOverlay;

    /**
     * Drives the position downloads; onDestroy cancels it, and a cancelled Timer cannot be
     * scheduled again.
     */
    Timer timer = new Timer();
    /**
     * Drives the alarm downloads and is cancelled together with the positions timer.
     */
    Timer timer_alarms = new Timer();
    /**
     * Static, so it holds the most recently started positions task across activity instances;
     * onDestroy cancels it.
     */
    static vehicle_positions downloadPositions;
    static download_alarms downloadAlarms;
    /**
     * Null when nothing is selected. Its value decides whether the call, navigation, info and
     * geoposition views are shown.
     */
    VehicleClass selectedVehicle;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Created during construction on the main thread; it runs the once-per-second refresh status
     * check.
     */
    private final Handler updateAutoRefreshStateHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById below, since every view lookup depends on
        // it.
        setContentView(R.layout.monit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Points osmdroid's storage at the app cache on newer Android versions before the map is
        // configured.
        OsmDroidFix(this);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(drawerToggle);
        // Syncs the hamburger icon with the drawer's current state; onPostCreate repeats this
        // after state restore.
        drawerToggle.syncState();

        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        navView.setNavigationItemSelectedListener(this);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle("Monitoring");
            actionbar.setDisplayUseLogoEnabled(false);
            actionbar.setDisplayShowHomeEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowCustomEnabled(false);
            actionbar.setIcon(R.mipmap.ic_launcher);
            actionbar.show();
        }

        // Loads the three monitoring preferences into static AppSettings fields. Auto-center and
        // auto-scale default to on and the time-diff option to off.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        AppSettings.monitAutoCenter = settings.getBoolean("monit_autocenter", true);
        AppSettings.monitAutoScale = settings.getBoolean("monit_autoscale", true);
        AppSettings.monit_time_diff = settings.getBoolean("monit_time_diff", false);

        map = (MapView) findViewById(R.id.map_view);
        map.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        IMapController mapController = map.getController();

        // Scales tiles to screen density so map labels keep a readable size on high-dpi screens.
        map.setTilesScaledToDpi(true);

        // osmdroid sends this value as the User-Agent header of tile requests.
        Configuration.getInstance().setUserAgentValue("pl.com.altefen.atechmobile");

        // After a rotation or process restore, the saved zoom and center are reapplied. Turning
        // off firstRefresh stops the first refresh from refitting the view, unless auto-scale is
        // on.
        if (savedInstanceState != null) {
            firstRefresh = false;
            mapController.setZoom(savedInstanceState.getDouble("zoom", zoom_level));
            mapController.setCenter(new GeoPoint(savedInstanceState.getDouble("lat", 50.2), savedInstanceState.getDouble("lon", 18.0)));
        } else {
            mapController.setZoom(zoom_level);
            mapController.setCenter(new GeoPoint(50.2, 18.0));
        }


        // Centred scale bar, shifted 90 dp horizontally and 10 px vertically.
        ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(map);
        myScaleBarOverlay.setCentred(true);
        myScaleBarOverlay.setScaleBarOffset((int) Utils.dpToPixels(this, 90), 10);
        map.getOverlays().add(myScaleBarOverlay);

        // The route line is prepared here but added to the map only by refreshVehicleRoute. With
        // no info window and no click listener, tapping the line opens no bubble.
        routeOverlay = new Polyline(map);
        routeOverlay.setColor(0xCC0D91E0);
        routeOverlay.setWidth(10.0f);
        routeOverlay.setInfoWindow(null);
        routeOverlay.setOnClickListener(null);

        // Each refresh broadcast becomes a message to refreshVehiclePositions; onDestroy
        // unregisters this receiver.
        IntentFilter refresh = new IntentFilter();
        refresh.addAction(AppStatics.ACTION_REFRESH_POSITIONS);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver, refresh);

        findViewById(R.id.showInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // With two or more route points, the button acts as "clear route" instead of
                // opening details, even when a vehicle is selected.
                if (AppStatics.routePoints.size() >= 2) {
                    // Clearing the shared route points also stops refreshVehicleRoute from
                    // redrawing the line, because it needs at least two points.
                    AppStatics.routePoints.clear();
                    ((ImageView) findViewById(R.id.showInfo)).setImageResource(R.drawable.ic_information_variant_white_36dp);
                    map.getOverlays().remove(routeOverlay);
                    map.invalidate();

                    // Once the route is cleared, the button stays visible only while a vehicle is
                    // selected, where it reverts to its info role.
                    if (selectedVehicle == null) {
                        findViewById(R.id.showInfo).setVisibility(View.INVISIBLE);
                    }


                    return;
                }

                if (selectedVehicle == null) {
                    return;
                }

                // Linear search by REG_NO for the selected vehicle's index in the shared list. The
                // details screen receives this index, not the vehicle itself.
                int i = 0;
                for (i = 0; i < AppStatics.VEHICLES.size(); i++) {
                    if (AppStatics.VEHICLES.get(i).REG_NO.equals(selectedVehicle.REG_NO)) {
                        break;
                    }
                }

                // vehicle not found in the list: fall back to the first position
                if (i >= AppStatics.VEHICLES.size()) {
                    i = 0;
                }

                // Opens the details screen with the transition animation suppressed.
                Intent intent = new Intent(monit.this, vehiclelist_details.class);
                intent.putExtra("position", i);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Does nothing unless a vehicle has been selected by tapping its marker or through
                // a centering request.
                if (selectedVehicle == null) {
                    return;
                }

                try {
                    String number = "";

                    // A phone counts only when longer than 3 characters, and the driver phone
                    // overrides the service phone. Example: service "600100200" and driver "12"
                    // dials the service number; if neither qualifies, the dialer opens with an
                    // empty "tel:" number.
                    if (selectedVehicle.PHONE_SERVICE != null && selectedVehicle.PHONE_SERVICE.length() > 3) {
                        number = selectedVehicle.PHONE_SERVICE;
                    }

                    if (selectedVehicle.DRIVER_1_PHONE != null && selectedVehicle.DRIVER_1_PHONE.length() > 3) {
                        number = selectedVehicle.DRIVER_1_PHONE;
                    }

                    String uri = "tel:" + number;
                    // ACTION_DIAL only opens the dialer with the number filled in and needs no
                    // call permission. Any exception from starting it is swallowed.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    startActivity(intent);

                } catch (Exception ignored) {
                }
            }
        });


        findViewById(R.id.run_navigation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A position of exactly 0,0 is treated as having no fix, so navigation is not
                // offered for it.
                if (selectedVehicle == null || (selectedVehicle.LAT == 0 && selectedVehicle.LON == 0)) {
                    return;
                }


                String navigationInstruction = "";

                // Locale.ROOT with 6 decimals gives a dot separator whatever the device locale.
                // Example: LAT 50.1234567 and LON 18.7654321 give
                // "google.navigation:q=50.123457,18.765432&mode=d".
                navigationInstruction += "google.navigation:q=" + String.format(Locale.ROOT, "%.6f", selectedVehicle.LAT);
                navigationInstruction = navigationInstruction.replace(',', '.');

                navigationInstruction += "," + String.format(Locale.ROOT, "%.6f", selectedVehicle.LON).replace(',', '.');
                navigationInstruction += "&mode=d";

                Uri gmmIntentUri = Uri.parse(navigationInstruction);
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Limited to the Google Maps app. When it is not installed, resolveActivity
                // returns null and the tap does nothing.
                mapIntent.setPackage("com.google.android.apps.maps");

                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });

        // First status check one second after creation; after that the runnable reposts itself.
        updateAutoRefreshStateHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAutoRefreshState.run();
            }
        }, 1000);

        // Draws markers at once from whatever VEHICLES already holds, before the first download
        // finishes.
        refreshVehiclePositions.sendEmptyMessage(0);

        // Both calls schedule with zero delay, so a download of each kind starts right away.
        downloadVehiclePositions();
        downloadAlarms();
    }

    /**
     * On API 30 (R) and later, the osmdroid base path and its "tile" cache move under the app's
     * cache directory. Older versions return early and keep osmdroid's default paths.
     */
    private void OsmDroidFix(ContextWrapper cw) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        IConfigurationProvider provider = Configuration.getInstance();
        provider.setOsmdroidBasePath(new File(getCacheDir().getAbsolutePath(), "osmdroid"));
        provider.setOsmdroidTileCache(new File(provider.getOsmdroidBasePath().getAbsolutePath(), "tile"));
    }


    /**
     * The TimerTask runs on the Timer's background thread. It posts to a Handler created on the
     * calling main thread, so the AsyncTask is created and started on the UI thread.
     */
    public void downloadAlarms() {

        Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run() {
                        // The same lock guards the positions runnable, so checking RUNNING and
                        // starting a task happen as one step.
                        synchronized (syncObject) {
                            try {
                                // A previous alarm download still in progress makes this tick a
                                // no-op, so downloads never overlap.
                                if (download_alarms.RUNNING) {
                                    return;
                                }
                                downloadAlarms = new download_alarms();
                                // The thread pool executor lets this task run in parallel with the
                                // positions task instead of queuing behind it on AsyncTask's
                                // default serial executor.
                                downloadAlarms.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Boolean[]) null);

                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        };
        // Runs at once, then every 60 000 ms until onDestroy cancels the timer.
        timer_alarms.schedule(doAsynchronousTask, 0, 60000);
    }

    /**
     * Static lock shared by the alarm and position scheduling runnables.
     */
    final static Object syncObject = new Object();

    public void downloadVehiclePositions() {

        Handler handler = new Handler();
        TimerTask doAsynchronousTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @SuppressWarnings("unchecked")
                    public void run() {
                        synchronized (syncObject) {
                            try {
                                // Skips this tick while the previous positions download is still
                                // running.
                                if (vehicle_positions.RUNNING) {
                                    return;
                                }

                                // The task receives this activity as its constructor argument.
                                downloadPositions = new vehicle_positions(monit.this);
                                downloadPositions.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
                            } catch (Exception ignored) {
                            }
                        }
                    }
                });
            }
        };
        // Runs at once, then every 30 000 ms until onDestroy cancels the timer.
        timer.schedule(doAsynchronousTask, 0, 30000);
    }

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action; the check keeps the receiver from acting on
            // any other.
            if (intent.getAction().equals(AppStatics.ACTION_REFRESH_POSITIONS)) {
                refreshVehiclePositions.sendEmptyMessage(0);
            }
        }
    };

    /**
     * Redraws the map from AppStatics.VEHICLES each time it gets a message. It is fed by the
     * broadcast receiver, onCreate, onResume and the menu toggles, and always runs on the main
     * thread.
     */
    public final Handler refreshVehiclePositions = new Handler(new Handler.Callback() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean handleMessage(Message msg) {

            if (AppStatics.DEBUG)
                L.d("Refreshing positions on map...");

            // Collects the positions of displayed vehicles only; auto-scale fits the view to
            // these.
            ArrayList<GeoPoint> points = new ArrayList<>();

            for (int i = 0; i < AppStatics.VEHICLES.size(); i++) {
                VehicleClass vehObj = AppStatics.VEHICLES.get(i);
                CustomMarker vehMarker = null;

                // Finds this vehicle's existing marker by REG_NO among the overlays. This scan
                // keeps the list at most one marker per vehicle.
                for (int j = 0; j < map.getOverlays().size(); j++)
                    if (map.getOverlays().get(j) instanceof CustomMarker) {
                        CustomMarker m = (CustomMarker) map.getOverlays().get(j);

                        if (m != null && m.vehObj.REG_NO.equals(vehObj.REG_NO)) {
                            vehMarker = m;
                            break;
                        }
                    }

                // A vehicle whose selected flag is off, or whose position is 0,0, loses its marker
                // and adds nothing to auto-scale.
                if (!vehObj.selected || (vehObj.LAT == 0 && vehObj.LON == 0)) {
                    if (vehMarker != null) {
                        map.getOverlays().remove(vehMarker);
                    }
                    continue;
                }

                // The icon is rebuilt on each refresh from heading, speed and key state. Pending
                // alarms (ALARMS_NO above 0) pass 4 in place of time_diff_type.
                vehObj.icon = new BitmapDrawable(getResources(), PrepareVehicleIcon.getVehicleIcon(getApplicationContext(), vehObj.AZIMUTH, (vehObj.ALARMS_NO > 0 ? 4 : vehObj.time_diff_type), vehObj.VELOCITY, vehObj.KEY_EXISTS));
                // Markers are created once per vehicle and reused afterwards. A 0.5,0.5 anchor
                // centers the icon on the position.
                if (vehMarker == null) {
                    vehMarker = new CustomMarker(map, vehObj);
                    vehMarker.setAnchor(0.5f, 0.5f);
                    vehMarker.setInfoWindow(new CustomAnnotation(R.layout.custom_bubble, map, vehObj));
                    // Tapping a marker toggles selection: a different vehicle becomes selected,
                    // and tapping the selected one clears it.
                    vehMarker.setOnMarkerClickListener(new Marker.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker, MapView mapView) {

                            // The vehicle comes from the marker's info window and is compared by
                            // reference with the current selection.
                            VehicleClass curObj = ((CustomAnnotation) marker.getInfoWindow()).getVehicleInfo();
                            if (selectedVehicle == null || selectedVehicle != curObj) {

                                TextView text = findViewById(R.id.current_geoposition);
                                if (text != null) {
                                    text.setText(curObj.GEO_LOCATION);
                                }
                                findViewById(R.id.current_geoposition).setVisibility(View.VISIBLE);
                                findViewById(R.id.run_navigation).setVisibility(View.VISIBLE);

                                String number = "";

                                if (curObj.PHONE_SERVICE != null && curObj.PHONE_SERVICE.length() > 3) {
                                    number = curObj.PHONE_SERVICE;
                                }

                                if (curObj.DRIVER_1_PHONE != null && curObj.DRIVER_1_PHONE.length() > 3) {
                                    number = curObj.DRIVER_1_PHONE;
                                }

                                // The call button shows only when the same phone rule as the dial
                                // action finds a number.
                                findViewById(R.id.call).setVisibility(number.length() != 0 ? View.VISIBLE : View.INVISIBLE);

                                findViewById(R.id.showInfo).setVisibility(View.VISIBLE);
                                selectedVehicle = curObj;

                                // Returning true consumes the tap, so osmdroid's default marker
                                // handling does not also run.
                                marker.showInfoWindow();
                                return true;

                            } else if (selectedVehicle.equals(curObj)) {

                                // Deselects and hides the selection controls.
                                selectedVehicle = null;
                                findViewById(R.id.current_geoposition).setVisibility(View.INVISIBLE);
                                findViewById(R.id.run_navigation).setVisibility(View.INVISIBLE);

                                // The info button stays while a route is drawn, because it then
                                // acts as the clear-route button.
                                if (AppStatics.routePoints.size() < 2) {
                                    findViewById(R.id.showInfo).setVisibility(View.INVISIBLE);
                                }

                                findViewById(R.id.call).setVisibility(View.INVISIBLE);
                                ((TextView) findViewById(R.id.current_geoposition)).setText("");

                                // Closes every bubble on this map, not only this marker's.
                                InfoWindow.closeAllInfoWindowsOn(mapView);
                                return true;
                            }

                            return false;
                        }
                    });
                    map.getOverlays().add(vehMarker);
                }

                // Existing markers are moved, and new ones placed, at the latest coordinates.
                points.add(new GeoPoint(vehObj.LAT, vehObj.LON));
                vehMarker.setPosition(new GeoPoint(vehObj.LAT, vehObj.LON));

                vehMarker.setIcon(vehObj.icon);
                ((CustomAnnotation) vehMarker.getInfoWindow()).refreshBubble();
            }

            // Redraws the map after marker changes, before any camera move.
            map.invalidate();

            // Auto-scale takes precedence over auto-center. It uses integer microdegrees (E6).
            // Example: points 50.0,18.0 and 51.0,19.5 give spanLat 1000000, spanLng 1500000 and
            // center 50500000,18750000.
            if ((AppSettings.monitAutoScale || firstRefresh) && points.size() > 0 && map != null && map.getController() != null) {
                int minLat = Integer.MAX_VALUE;
                int minLong = Integer.MAX_VALUE;
                int maxLat = Integer.MIN_VALUE;
                int maxLong = Integer.MIN_VALUE;

                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i).getLongitudeE6() < minLong) {
                        minLong = points.get(i).getLongitudeE6();
                    }
                    if (points.get(i).getLatitudeE6() < minLat) {
                        minLat = points.get(i).getLatitudeE6();
                    }
                    if (points.get(i).getLongitudeE6() > maxLong) {
                        maxLong = points.get(i).getLongitudeE6();
                    }
                    if (points.get(i).getLatitudeE6() > maxLat) {
                        maxLat = points.get(i).getLatitudeE6();
                    }
                }

                // From here on, only the monitAutoScale setting decides whether the view is
                // refitted.
                firstRefresh = false;
                int spanLat = (maxLat - minLat);
                int spanLng = (maxLong - minLong);
                int midLat = minLat + spanLat / 2;
                int midLng = minLong + spanLng / 2;

                map.getController().setCenter(new GeoPoint(midLat, midLng));
                map.getController().zoomToSpan(spanLat, spanLng);
            } else if (AppSettings.monitAutoCenter && selectedVehicle != null) {
                map.getController().setCenter(new GeoPoint(selectedVehicle.LAT, selectedVehicle.LON));
            }


            // Without a selected vehicle that has a position, there is no bubble or label to
            // update.
            if (selectedVehicle == null || (selectedVehicle.LAT == 0 && selectedVehicle.LON == 0)) {
                return true;
            }

            // An open bubble is reopened at the vehicle's new position, 50 dp above it, so it
            // follows the moving marker; closed bubbles stay closed.
            for (int j = 0; j < map.getOverlays().size(); j++)
                if (map.getOverlays().get(j) instanceof CustomMarker) {
                    CustomMarker m = (CustomMarker) map.getOverlays().get(j);

                    if (m.isInfoWindowOpen() && m.vehObj.REG_NO.equals(selectedVehicle.REG_NO)) {
                        m.getInfoWindow().open(this, new GeoPoint(selectedVehicle.LAT, selectedVehicle.LON), 0, (int) (-1 * Utils.dpToPixels(monit.this, 50)));
                    }
                }

            map.invalidate();

            ((TextView) findViewById(R.id.current_geoposition)).setText(selectedVehicle.GEO_LOCATION);
            // Keeps the geoposition label and the navigation button shown for the selected vehicle
            // after each refresh.
            findViewById(R.id.current_geoposition).setVisibility(View.VISIBLE);
            findViewById(R.id.run_navigation).setVisibility(View.VISIBLE);


            return true;
        }
    });

    /**
     * Handles a centering request that another screen leaves in AppStatics. It selects that
     * vehicle, shows its controls, opens its bubble and centers the map on it.
     */
    public final Handler centerOnSelectedVehicle = new Handler(new Handler.Callback() {
        @SuppressWarnings("deprecation")
        @Override
        public boolean handleMessage(Message msg) {

            // Both the flag and a pending vehicle are needed. Clearing the pending vehicle below
            // means each request is handled once.
            if (AppStatics.centerOnSelectedVehicle && AppStatics.requestedCenterOnSelectedVehicle != null) {

                TextView text = findViewById(R.id.current_geoposition);
                if (text != null) {
                    text.setText(AppStatics.requestedCenterOnSelectedVehicle.GEO_LOCATION);
                }
                findViewById(R.id.current_geoposition).setVisibility(View.VISIBLE);
                findViewById(R.id.run_navigation).setVisibility(View.VISIBLE);

                // Uses the same rule as the call button: the driver phone overrides the service
                // phone, and only numbers longer than 3 characters count.
                String number = "";

                if (AppStatics.requestedCenterOnSelectedVehicle.PHONE_SERVICE != null && AppStatics.requestedCenterOnSelectedVehicle.PHONE_SERVICE.length() > 3) {
                    number = AppStatics.requestedCenterOnSelectedVehicle.PHONE_SERVICE;
                }

                if (AppStatics.requestedCenterOnSelectedVehicle.DRIVER_1_PHONE != null && AppStatics.requestedCenterOnSelectedVehicle.DRIVER_1_PHONE.length() > 3) {
                    number = AppStatics.requestedCenterOnSelectedVehicle.DRIVER_1_PHONE;
                }

                findViewById(R.id.call).setVisibility(number.length() != 0 ? View.VISIBLE : View.INVISIBLE);
                findViewById(R.id.showInfo).setVisibility(View.VISIBLE);

                selectedVehicle = AppStatics.requestedCenterOnSelectedVehicle;
                AppStatics.requestedCenterOnSelectedVehicle = null;

                // Opens the bubble only if the vehicle already has a marker. The map is centered
                // on it even when it has none.
                for (int i = 0; i < map.getOverlays().size(); i++)
                    if (map.getOverlays().get(i) instanceof CustomMarker) {
                        CustomMarker vehMarker = (CustomMarker) map.getOverlays().get(i);
                        if (vehMarker != null && vehMarker.vehObj.REG_NO.equals(selectedVehicle.REG_NO)) {
                            vehMarker.getInfoWindow().open(this, new GeoPoint(selectedVehicle.LAT, selectedVehicle.LON), 0, (int) (-1 * Utils.dpToPixels(monit.this, 50)));
                        }
                    }

                map.getController().setCenter(new GeoPoint(selectedVehicle.LAT, selectedVehicle.LON));
            }

            return true;
        }
    });

    /**
     * Draws AppStatics.routePoints as the route polyline and turns the info button into a
     * clear-route button.
     */
    public final Handler refreshVehicleRoute = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // A forced refresh removes the current line so the check below lets it be rebuilt from
            // the new points.
            if (AppStatics.forceRefeshRouteOverlay) {
                AppStatics.forceRefeshRouteOverlay = false;
                map.getOverlays().remove(routeOverlay);
            }

            // A route already on the map is left as it is.
            if (map.getOverlays().contains(routeOverlay)) {
                return true;
            }

            // At least two points are needed to draw a line; with fewer, nothing is drawn.
            if (AppStatics.routePoints.size() < 2) {
                return true;
            }

            findViewById(R.id.showInfo).setVisibility(View.VISIBLE);

            // Clears the old points first so nothing from a previous route remains.
            routeOverlay.getPoints().clear();
            ((ImageView) findViewById(R.id.showInfo)).setImageResource(R.drawable.ic_clear_white_48dp);


            ArrayList<GeoPoint> points = new ArrayList<>();
            for (int j = 0; j < AppStatics.routePoints.size(); j++) {
                points.add(new GeoPoint(AppStatics.routePoints.get(j).LAT, AppStatics.routePoints.get(j).LON));
            }

            routeOverlay.setPoints(points);

            // The route is fitted only while auto-scale is off, so the vehicle auto-scale does not
            // override it; onResume turns auto-scale off when a forced route refresh is pending.
            // Example: points 50.0,18.0 and 50.2,18.4 give spans 0.2 and 0.4 and center 50.1,18.2.
            if(!AppSettings.monitAutoScale && points.size() > 0 && map != null && map.getController() != null) {
                double minLat = Double.MAX_VALUE;
                double minLong = Double.MAX_VALUE;
                // -Double.MAX_VALUE is the lowest double; Double.MIN_VALUE is the smallest
                // positive value and would not work as a starting maximum.
                double maxLat = -Double.MAX_VALUE;
                double maxLong = -Double.MAX_VALUE;

                for (int i = 0; i < points.size(); i++) {
                    if (points.get(i).getLongitude() < minLong) {
                        minLong = points.get(i).getLongitude();
                    }
                    if (points.get(i).getLatitude() < minLat) {
                        minLat = points.get(i).getLatitude();
                    }
                    if (points.get(i).getLongitude() > maxLong) {
                        maxLong = points.get(i).getLongitude();
                    }
                    if (points.get(i).getLatitude() > maxLat) {
                        maxLat = points.get(i).getLatitude();
                    }
                }

                double spanLat = (maxLat - minLat);
                double spanLng = (maxLong - minLong);
                double midLat = minLat + spanLat / 2;
                double midLng = minLong + spanLng / 2;

                map.getController().zoomToSpan(spanLat, spanLng);
                map.getController().setCenter(new GeoPoint(midLat, midLng));
            }

            // Added last, so the route is drawn above the vehicle markers.
            map.getOverlays().add(routeOverlay);
            map.invalidate();

            return true;
        }
    });


    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first; the logout logic below runs only when it is closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            // a second press within a second logs out
            if (SystemClock.elapsedRealtime() - backPressTime < 1000) {
                // The logout steps run after a 250 ms delay on this thread's looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears static state that would otherwise carry over into the next
                        // session, then empties the map.
                        download_alarms.MAX_FROM_DATE = null;
                        AppStatics.routePoints.clear();
                        AppStatics.forceRefeshRouteOverlay = false;
                        AppStatics.ALARMS.clear();
                        AppStatics.VEHICLES.clear();
                        if(map.getOverlays().contains(routeOverlay)) {
                            map.getOverlays().remove(routeOverlay);
                        }
                        selectedVehicle = null;
                        InfoWindow.closeAllInfoWindowsOn(map);
                        map.getOverlays().clear();
                        map.invalidate();
                        // Dropping the stored cookies means the next session must log in again.
                        HttpPostRequest.clearCookieManager();

                        ((ImageView) findViewById(R.id.showInfo)).setImageResource(R.drawable.ic_information_variant_white_36dp);
                        findViewById(R.id.showInfo).setVisibility(View.INVISIBLE);
                        findViewById(R.id.call).setVisibility(View.INVISIBLE);

                        Intent intent = new Intent(getApplicationContext(), login.class);
                        // These flags clear the task so login becomes its only activity, and
                        // finish closes this screen.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, 250);
            } else {
                // The first press records the time and shows a toast. A second press within 1000
                // ms logs out.
                backPressTime = SystemClock.elapsedRealtime();
                Toast.makeText(this, "Wyloguj z aplikacji", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the menu icons, since the auto-scale and auto-center flags may have changed on
        // other screens.
        invalidateOptionsMenu();

        // A pending forced route refresh turns auto-scale off and saves that, so the route fit is
        // not undone by vehicle auto-scaling.
        if (AppStatics.forceRefeshRouteOverlay) {
            AppSettings.monitAutoScale = false;
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            settings.edit().putBoolean("monit_autoscale", AppSettings.monitAutoScale).apply();
        }

        // The three messages go to the same main looper in this order, so a centering request is
        // applied after the position refresh and the route fit.
        refreshVehiclePositions.sendEmptyMessage(0);
        refreshVehicleRoute.sendEmptyMessage(0);
        centerOnSelectedVehicle.sendEmptyMessage(0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back in onCreate to restore the zoom and center.
        outState.putDouble("zoom", map.getZoomLevelDouble());
        outState.putDouble("lon", map.getMapCenter().getLongitude());
        outState.putDouble("lat", map.getMapCenter().getLatitude());
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The positions download and both timers are stopped, and the status check is no longer
        // reposted.
        downloadPositions.cancel(true);
        timer.cancel();
        timer_alarms.cancel();
        updateAutoRefreshStateHandler.removeCallbacksAndMessages(null);
        // Matches the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }

    private Runnable updateAutoRefreshState = new Runnable() {
        public void run() {
            // A lastRefreshDate of 0 means no refresh has happened yet, so the status view stays
            // as it is.
            if (AppStatics.lastRefreshDate != 0) {

                findViewById(R.id.current_refresh_status).setVisibility(View.VISIBLE);

                // A refresh in the last 120 s shows a green "OK", otherwise a red "Err". Example:
                // a refresh 90 s ago gives OK, one 130 s ago gives Err.
                if (Calendar.getInstance().getTimeInMillis() - AppStatics.lastRefreshDate < 120 * 1000) {
                    ((TextView) findViewById(R.id.current_refresh_status)).setText("OK");
                    ((TextView) findViewById(R.id.current_refresh_status)).setTextColor(Color.GREEN);
                } else {
                    ((TextView) findViewById(R.id.current_refresh_status)).setText("Err");
                    ((TextView) findViewById(R.id.current_refresh_status)).setTextColor(Color.RED);
                }
            }

            // The runnable reposts itself, so the status is rechecked every second until
            // onDestroy removes it.
            updateAutoRefreshStateHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Time of the last first back press on the elapsedRealtime clock. It starts at 0, so the first
     * press never counts as a second press.
     */
    long backPressTime = 0;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu holds the auto-scale and auto-center toggles, whose icons onPrepareOptionsMenu
        // sets.
        getMenuInflater().inflate(R.menu.monit_appbar_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each toggle shows its active or disabled icon to match the current AppSettings flag.
        menu.findItem(R.id.monit_autoscale).setIcon(AppSettings.monitAutoScale ? R.drawable.actionbar_autoscale : R.drawable.actionbar_autoscale_dis);
        menu.findItem(R.id.monit_autocenter).setIcon(AppSettings.monitAutoCenter ? R.drawable.actionbar_autocenter : R.drawable.actionbar_autocenter_dis);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home button opens the drawer when it is closed and closes it when open.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (drawer.isDrawerOpen(GravityCompat.START)) {
                    drawer.closeDrawers();
                } else {
                    drawer.openDrawer(GravityCompat.START);
                }
                break;
            // Flips the flag, updates the icon, saves the choice and redraws at once so the change
            // takes effect without waiting for the next download.
            case R.id.monit_autocenter:
                AppSettings.monitAutoCenter = !AppSettings.monitAutoCenter;
                invalidateOptionsMenu();
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                settings.edit().putBoolean("monit_autocenter", AppSettings.monitAutoCenter).apply();
                refreshVehiclePositions.sendEmptyMessage(0);
                break;
            // Same flow for auto-scale. Turning it on refits the view on this refresh.
            case R.id.monit_autoscale:
                AppSettings.monitAutoScale = !AppSettings.monitAutoScale;
                invalidateOptionsMenu();
                settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                settings.edit().putBoolean("monit_autoscale", AppSettings.monitAutoScale).apply();
                refreshVehiclePositions.sendEmptyMessage(0);
                break;
        }
        // The superclass result is returned for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {

        // Each drawer item starts its screen after a 250 ms delay, while the drawer is closed at
        // once below.
        switch (item.getItemId()) {
            case R.id.drawer_vehicleslist: {

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(getApplicationContext(), vehiclelist.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }, 250);

                break;
            }
            case R.id.drawer_alarms: {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(getApplicationContext(), alarms.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }, 250);
                break;
            }
            case R.id.drawer_settings: {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), settings.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }, 250);
                break;
            }
            case R.id.drawer_help: {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(getApplicationContext(), help.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                }, 250);
                break;
            }
            // Runs the same logout sequence as a double back press.
            case R.id.drawer_logout: {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        download_alarms.MAX_FROM_DATE = null;
                        AppStatics.routePoints.clear();
                        AppStatics.forceRefeshRouteOverlay = false;
                        AppStatics.ALARMS.clear();
                        AppStatics.VEHICLES.clear();
                        if(map.getOverlays().contains(routeOverlay)) {
                            map.getOverlays().remove(routeOverlay);
                        }
                        selectedVehicle = null;
                        InfoWindow.closeAllInfoWindowsOn(map);
                        map.getOverlays().clear();
                        map.invalidate();
                        HttpPostRequest.clearCookieManager();

                        ((ImageView) findViewById(R.id.showInfo)).setImageResource(R.drawable.ic_information_variant_white_36dp);
                        findViewById(R.id.showInfo).setVisibility(View.INVISIBLE);
                        findViewById(R.id.call).setVisibility(View.INVISIBLE);

                        Intent intent = new Intent(getApplicationContext(), login.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, 250);
                break;
            }
        }

        // The drawer closes for every item, before any of the delayed starts run.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        // Returning true has NavigationView show the tapped item as selected.
        return true;
    }
}
