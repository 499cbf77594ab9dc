/*
 * Shows the alarms in AppStatics.ALARMS in a swipe list beside an osmdroid map, filtered by the
 * registration number passed in the "REG_NO" extra. Tapping a row marks it selected and replaces
 * the map overlays with one marker and an info bubble at the alarm's start point. A right swipe
 * reveals the row's back view. The adapter is given dismissItemHandler, which asks for a note and
 * starts accept_alarm. resultHandler then removes the accepted alarm from the shared list and
 * refilters, or shows the error. The handlers are created with the activity on the main thread, so
 * their callbacks run there.
 */
package pl.com.altefen.atechmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

import pl.com.altefen.atechmobile.Adapters.alarmsListAdapter;
import pl.com.altefen.atechmobile.Asyncs.accept_alarm;
import pl.com.altefen.atechmobile.Classes.AlarmAcceptClass;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.Map.CustomInfoAnnotation;
import pl.com.altefen.atechmobile.Classes.Map.CustomMarker;
import pl.com.altefen.atechmobile.Classes.PrepareVehicleIcon;
import pl.com.altefen.atechmobile.Classes.Utils;
import pl.com.altefen.atechmobile.SwipeListView.BaseSwipeListViewListener;
import pl.com.altefen.atechmobile.SwipeListView.SwipeListView;

public class alarms extends AppCompatActivity {

MapView map;

alarmsListAdapter m_adapter;
/**
 * Registration number used as the list filter. It is an empty string when the extra is missing or
 * when the activity is recreated from saved state.
 */
String REG_NO;

SwipeListView swipeListView;

/**
 * Reapplies the REG_NO filter and refreshes the rows. It is sent as an empty message after changes
 * to AppStatics.ALARMS so the filtered view follows the shared list.
 */
private final Handler notifyDatasetHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
        m_adapter.getFilter().filter(REG_NO);
        m_adapter.notifyDataSetChanged();
        return false;
    }
});

/**
 * Handed to the adapter. When the shared list holds at least one alarm, it simulates a tap on row
 * 0.
 */
private final Handler showOnMapFirstAlarm = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
        if (AppStatics.ALARMS.size() > 0)
            swipeListView.performItemClick(swipeListView, 0, swipeListView.getItemIdAtPosition(0));

        return false;
    }
});

private final Handler hideAllObjectsOnMap = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }
});

/**
 * Receives accept_alarm's outcome as a "result" flag and the "position" of the accepted row.
 */
private final Handler resultHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message message) {
        Bundle bundle = message.getData();
        if (bundle.getBoolean("result", false)) {
            // The position indexes the adapter's filtered rows, so the alarm object is fetched
            // through m_adapter and then removed from the shared list with List.remove(Object),
            // which drops the first equal element.
            int position = bundle.getInt("position");
            AppStatics.ALARMS.remove(m_adapter.getItem(position));
            // Refiltering makes the removed alarm disappear from the displayed rows.
            notifyDatasetHandler.sendEmptyMessage(0);
            // Closes the swiped row whose back view started the acceptance.
            swipeListView.closeOpenedItems();
        }
        else {
            // On failure the text comes from accept_alarm's static info_error field, not from the
            // message bundle.
            Toast.makeText(alarms.this, "Wyst\u0105pi\u0142 problem: " + accept_alarm.info_error, Toast.LENGTH_SHORT).show();
        }
        return false;
    }
});

/**
 * Rebuilds the alarm to accept from the bundle keys reg_no, from_date, event_type_id, position and
 * id. The position travels along so resultHandler can find the row again later.
 */
private final Handler dismissItemHandler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {
        Bundle b = msg.getData();
        final AlarmAcceptClass alarm = new AlarmAcceptClass();
        alarm.REG_NO = b.getString("reg_no");
        alarm.FROM_DATE = b.getString("from_date");
        alarm.EVENT_TYPE_ID = b.getInt("event_type_id");
        alarm.POSITION = b.getInt("position");
        alarm.ID = b.getString("id");
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies the container for the note
        // field.
        final View promptsView = li.inflate(R.layout.dialog_notices, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(alarms.this);
        // Not cancellable, so the dialog closes only through OK or Anuluj.
        builder.setView(promptsView).setCancelable(false)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The note is read and the task started while holding
                    // AppStatics.synchroAlarmObject.
                    synchronized (AppStatics.synchroAlarmObject) {
                        alarm.NOTICE = ((EditText) promptsView.findViewById(R.id.notice)).getText().toString();
                        // THREAD_POOL_EXECUTOR lets acceptances run in parallel instead of
                        // queueing on AsyncTask's default serial executor.
                        new accept_alarm(alarms.this, resultHandler).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, alarm);
                    }
                    // Refilters at once, before the task reports. The row itself is removed only
                    // later, in resultHandler.
                    notifyDatasetHandler.sendEmptyMessage(0);
                }
            })
            .setNegativeButton("Anuluj", new DialogInterface.OnClickListener() {
                // Cancelling only closes the dialog; the alarm stays in the list and no request is
                // sent.
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
        return false;
    }
});

    @Override
    public void onBackPressed() {
        finish();
        // Passing zero for both animations turns off the closing transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarms);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            ab.setTitle("Wykaz alarm\u00f3w");
            ab.show();
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        map = (MapView) findViewById(R.id.map_view);
        // Until an alarm is selected, the map shows MAPNIK tiles at zoom 9 centred on 50.20,
        // 18.00.
        map.setTileSource(TileSourceFactory.MAPNIK);
        map.setBuiltInZoomControls(false);
        map.setMultiTouchControls(true);
        IMapController mapController = map.getController();
        mapController.setZoom(9);
        IGeoPoint startPoint = new GeoPoint(50.20, 18.00);
        mapController.setCenter(startPoint);
        map.setTilesScaledToDpi(true);
        // The scale bar overlay is kept in a local so onClickFrontView can add it back after
        // clearing all overlays.
        ScaleBarOverlay mScaleBarOverlay = new ScaleBarOverlay(map);
        mScaleBarOverlay.setCentred(true);

        // Offsets the centred scale bar 90 dp horizontally (converted to pixels) and 10 px
        // vertically.
        mScaleBarOverlay.setScaleBarOffset((int) Utils.dpToPixels(this, 90), 10);
        map.getOverlays().add(mScaleBarOverlay);
        swipeListView = (SwipeListView) findViewById(R.id.list);
        // The adapter is handed AppStatics.ALARMS itself, plus the three handlers it can post to.
        m_adapter = new alarmsListAdapter(this, R.layout.alarms_row, AppStatics.ALARMS, dismissItemHandler, showOnMapFirstAlarm, hideAllObjectsOnMap);
        swipeListView.setAdapter(m_adapter);
        // Only right swipes are accepted, and they reveal the back view. Long press does not open
        // a row, only one row may be opened by its back view, and scrolling closes open rows.
        swipeListView.setSwipeOpenOnLongPress(false);
        swipeListView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_NONE);
        swipeListView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
        swipeListView.setSwipeMode(SwipeListView.SWIPE_MODE_RIGHT);
        swipeListView.setLimitOpenedByBackView(true);
        swipeListView.setSwipeCloseAllItemsWhenMoveList(true);
        swipeListView.setEmptyView(findViewById(R.id.empty_list));
        // Only a fresh start reads the extra and auto-selects the first row. A recreated activity
        // resets REG_NO to "" and selects nothing.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null || !extras.containsKey("REG_NO")) {
                REG_NO = "";
            } else {
                REG_NO = extras.getString("REG_NO");
            }
            // Filtering runs asynchronously, so the first-row click waits in the FilterListener
            // until the filtered rows exist.
            m_adapter.getFilter().filter(REG_NO, new Filter.FilterListener() {
                @Override
                public void onFilterComplete(int count) {
                    if (m_adapter.getCount() > 0)
                        swipeListView.performItemClick(swipeListView, 0, swipeListView.getItemIdAtPosition(0));
                }
            });
        } else {
            REG_NO = "";
        }
        swipeListView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            public void onClickFrontView(int position) {
                // Clears SELECTED on every alarm in the shared list, including those hidden by the
                // filter, so exactly one alarm ends up selected.
                for (int i = 0; i < AppStatics.ALARMS.size(); i++) {
                    AppStatics.ALARMS.get(i).SELECTED = false;
                }
                m_adapter.getItem(position).SELECTED = true;
                m_adapter.notifyDataSetChanged();
                // The icon is built with fixed arguments, so every alarm marker looks the same.
                BitmapDrawable d = new BitmapDrawable(getResources(), PrepareVehicleIcon.getVehicleIcon(getApplicationContext(), 0, 3, 0, false));
                // Overlays are rebuilt from scratch (clear, scale bar, one marker), so at most one
                // alarm marker is ever on the map.
                map.getOverlays().clear();
                map.getOverlays().add(mScaleBarOverlay);
                CustomMarker marker = new CustomMarker(map);
                marker.setPosition(new GeoPoint(m_adapter.getItem(position).LAT_BEGIN, m_adapter.getItem(position).LON_BEGIN));
                // An anchor of (0.5, 1.0) puts the bottom centre of the icon on the alarm's point.
                marker.setAnchor(0.5f, 1.0f);
                marker.setIcon(d);
                marker.setInfoWindow(new CustomInfoAnnotation(R.layout.custom_alarm_bubble, map, m_adapter.getItem(position).EVENT_NAME, m_adapter.getItem(position).FROM_DATE));
                marker.showInfoWindow();
                map.getOverlays().add(marker);
                map.getController().setZoom(15);
                // Centres 0.002 degrees north of the alarm at zoom 15. For example, an alarm at
                // latitude 50.2000 centres the map at 50.2020, leaving the marker just below the
                // centre.
                map.getController().setCenter(new GeoPoint(m_adapter.getItem(position).LAT_BEGIN + 0.002, m_adapter.getItem(position).LON_BEGIN));
                // Forces a redraw with the new overlays and view.
                map.invalidate();
            }

            public void onClickBackView(int position) {

            }

            public void onLongClickFrontView(int position) {

            }

            public void onLongClickBackView(int position) {


            }

            public void onDismiss(int[] reverseSortedPositions) {

            }

            public void onOpened(int position, boolean toRight) {

            }

            public void onClosed(int position, boolean fromRight) {

            }

            public void onListChanged() {

            }

            public void onMove(int position, float x) {

            }

            public void onStartOpen(int position, int action, boolean right) {
                // Closes any row already open before another starts opening, keeping one back view
                // visible at a time.
                swipeListView.closeOpenedItems();
            }

            public void onStartClose(int position, boolean right) {
            }
        });
        // The action mode has no menu items. When it ends, the list's choice states are cleared.
        swipeListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

            }

            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                return true;
            }

            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;
            }

            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                return false;
            }

            public void onDestroyActionMode(ActionMode mode) {
                swipeListView.unselectedChoiceStates();
            }
        });
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes to vehiclelist through NavUtils.navigateUpTo, again without a transition
            // animation.
            NavUtils.navigateUpTo(this, new Intent(this, vehiclelist.class));
            overridePendingTransition(0, 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
