/*
 * Shows the live details of one vehicle, taken by index from the shared AppStatics.VEHICLES list,
 * and offers three actions: dial a contact number, download and show the vehicle's route, or
 * centre the map on it. The index comes from the launching intent or from saved state, and the
 * vehicle is then bound to mItem. The refreshData handler copies mItem's fields into the views,
 * both right after creation and whenever a positions broadcast arrives. A local receiver,
 * registered in onCreate and unregistered in onDestroy, also routes route-refresh broadcasts to
 * the showRoute handler. That handler restores the route button and hands over to the monit screen
 * through flags set in AppStatics.
 */
package pl.com.altefen.atechmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import pl.com.altefen.atechmobile.Asyncs.download_route;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.VehicleClass;

/**
 * Binds to an element of the shared AppStatics.VEHICLES list, not to a copy of it, so every
 * refresh reads whatever that object holds at the time.
 */
public class vehiclelist_details extends AppCompatActivity {
    /**
     * The vehicle this screen is presenting.
     */
    private VehicleClass mItem;
    /**
     * Index of mItem in AppStatics.VEHICLES. onSaveInstanceState writes it out and onCreate reads
     * it back, so the same vehicle is bound again after the activity is recreated.
     */
    private int position = 0;

    /**
     * Does not call super; it finishes directly so that the exit animation can be suppressed.
     */
    @Override
    public void onBackPressed() {
        finish();
        // Must come after finish(); passing 0, 0 removes the transition animation for this exit.
        overridePendingTransition(0, 0);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehiclelist_activity_details);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // Every action bar call sits inside this check, because getSupportActionBar only returns
        // the toolbar once setSupportActionBar has run.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            actionBar.setTitle("Informacje szczegółowe");
            actionBar.show();
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);

        }

        // Get the selected position from the intent or the saved state
        if (savedInstanceState == null) {

            Bundle arguments = getIntent().getExtras();

            // Without a "position" extra, mItem stays null; the view filling and all three click
            // listeners below are then skipped, and position keeps its default of 0.
            if (arguments != null && arguments.containsKey("position")) {
                mItem = AppStatics.VEHICLES.get(arguments.getInt("position"));
                position = arguments.getInt("position");
            } else {
                mItem = null;
            }
        } else {
                // The value was stored with putSerializable in onSaveInstanceState, so it comes
                // back as a boxed Integer and is unboxed into position.
                position = (Integer) savedInstanceState.getSerializable("position");
                mItem = AppStatics.VEHICLES.get(position);


        }

        if (mItem != null) {
            // Fills the views through the handler rather than directly. The handler was built on
            // the main thread, so the message is handled on the main looper after onCreate
            // returns.
            refreshData.sendEmptyMessage(0);


            findViewById(R.id.show_route).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The selected flag is set and the download is started while holding the lock
                    // shared through AppStatics, so code that synchronizes on the same object
                    // never sees the flag change halfway through this step.
                    synchronized (AppStatics.synchroRouteObject) {
                        mItem.selected = true;
                      // The button stays hidden and the spinner visible until the showRoute
                      // handler swaps them back on a route-refresh broadcast.
                      findViewById(R.id.showRoute).setVisibility(View.GONE);
                      findViewById(R.id.showRoute_progress).setVisibility(View.VISIBLE);

                      // THREAD_POOL_EXECUTOR lets the download run alongside other AsyncTasks
                      // instead of waiting in the default serial queue.
                      new download_route(vehiclelist_details.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mItem.VEHICLE_ID);
                    }
                }
            });

            findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mItem == null)
                        return;

                    try {
                        // A number counts only if it is longer than 3 characters, and the driver's
                        // number wins over the service number. For example, service "600100200"
                        // with driver "12" dials the service number. If neither qualifies, the
                        // dialer opens with an empty "tel:" number.
                        String phone = "";
                        if (mItem.PHONE_SERVICE != null) {
                            if (mItem.PHONE_SERVICE.length() > 3)
                                phone = mItem.PHONE_SERVICE;
                        }

                        if (mItem.DRIVER_1_PHONE != null) {
                            if (mItem.DRIVER_1_PHONE.length() > 3) {
                                phone = mItem.DRIVER_1_PHONE;
                            }
                        }
                        String uri = "tel:" + phone;
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                        // Any exception from starting the dialer, such as no app handling
                        // ACTION_DIAL, is swallowed and the tap simply does nothing.
                        startActivity(intent);
                    } catch (Exception e) {

                    }

                }
            });

            findViewById(R.id.show_vehicle_on_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The map screen reads these two AppStatics fields once it is brought forward,
                    // so they must be set before startActivity.
                    AppStatics.centerOnSelectedVehicle=true;
                    AppStatics.requestedCenterOnSelectedVehicle=mItem;

                    Intent intent = new Intent(getApplicationContext(), monit.class);
                    // CLEAR_TOP with SINGLE_TOP closes the activities above an existing monit
                    // instance, this one included, and delivers the intent to that instance
                    // instead of creating a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            });
        }

        // Registered after the listeners but whether or not mItem was found. Registration lasts
        // until onDestroy, so broadcasts keep arriving while the screen is paused.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AppStatics.ACTION_REFRESH_ROUTE);
        intentFilter.addAction(AppStatics.ACTION_REFRESH_POSITIONS);
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshReceiver,intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity and keep a reference to it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshReceiver);
    }



    /**
     * Runs on the main thread once a route-refresh broadcast arrives. It reverses the button and
     * spinner swap made in the show_route click handler, marks the route overlay for redraw on
     * mItem, and then opens the map.
     */
    private final Handler showRoute = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message inputMessage)
                    {
                        findViewById(R.id.showRoute_progress).setVisibility(View.GONE);
                        findViewById(R.id.showRoute).setVisibility(View.VISIBLE);

                        AppStatics.forceRefeshRouteOverlay=true;
                        AppStatics.forceRefeshRouteOverlaySelectedVEH=mItem;

                        Intent intent=new Intent(getApplicationContext(),monit.class);
                        // Unlike the map button, this intent omits FLAG_ACTIVITY_SINGLE_TOP.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        return true;
                    }
    });

    /**
     * Re-reads every displayed field of mItem and rewrites the views, so it can run any number of
     * times. Each call also resets every view's visibility, so a refresh can hide sections that an
     * earlier refresh showed.
     */
    private final Handler refreshData = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message inputMessage)
        {
            ((TextView) findViewById(R.id.reg_no)).setText(mItem.REG_NO);
            ((TextView) findViewById(R.id.point_date)).setText(mItem.POINT_DATE);

            ((TextView) findViewById(R.id.velocity2)).setText(Integer.toString(mItem.VELOCITY) + " km/h");
            ((TextView) findViewById(R.id.place_nominatim)).setText(mItem.GEO_LOCATION);

            // Zero and negative fuel levels both count as unknown and show the placeholder text.
            if (mItem.FUEL_LEVEL_CALC>0)
            {
                ((TextView) findViewById(R.id.fuel_level)).setText(Double.toString(mItem.FUEL_LEVEL_CALC) + " l");
            }
            else {
                ((TextView) findViewById(R.id.fuel_level)).setText("[brak informacji]");
            }
            // Unlike fuel, a speed of 0 is shown as a value; only negative numbers show the
            // placeholder. The result goes into the view named tonnage.
            if (mItem.ENGINE_SPEED>=0)
                ((TextView) findViewById(R.id.tonnage)).setText(Integer.toString(mItem.ENGINE_SPEED) + " obr/min");
            else
                ((TextView) findViewById(R.id.tonnage)).setText("[brak informacji]");


            if (mItem.DRIVER_1!=null) {
                ((TextView) findViewById(R.id.driver_name)).setText(mItem.DRIVER_1);
            }
            else {
                ((TextView) findViewById(R.id.driver_name)).setText("[brak informacji]");
            }
            if (mItem.DRIVER_2!=null) {
                ((TextView) findViewById(R.id.passanger_name)).setText(mItem.DRIVER_2);
            }
            else {
                ((TextView) findViewById(R.id.passanger_name)).setText("[brak informacji]");
            }
            // The counter is divided by 1000 and printed with '.' as the thousands separator and
            // no fraction. For example, 2500000 becomes "2.500 km".
            if (mItem.COUNTER_KM>0) {
                DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
                otherSymbols.setGroupingSeparator('.');
                otherSymbols.setDecimalSeparator(',');
                NumberFormat formatter = new DecimalFormat("###,###", otherSymbols);
                ((TextView) findViewById(R.id.counter_km)).setText(formatter.format(mItem.COUNTER_KM/1000)+" km");
            }
            else {
                ((TextView) findViewById(R.id.counter_km)).setText("[brak informacji]");
            }

            // Index of the last used row of thermometers (four per row), -1 when there are none
            int ithermNo=-1;
            // Thermometer i fills the views named t(i+1) and td(i+1), looked up by name at run
            // time. ithermNo ends as (n-1)/4 for n thermometers. With n = 5 that gives 1, so rows
            // 1 and 2 are shown; with n = 0 it stays -1 and every row is hidden.
            for (int i = 0; i < mItem.T.size(); i++) {
                ithermNo=(i/4);
                int textId = getResources().getIdentifier("t" + (i + 1), "id", getPackageName());
                ((TextView) findViewById(textId)).setText(Double.toString(mItem.T.get(i).VALUE) + " °C");
                findViewById(textId).setVisibility(View.VISIBLE);
                textId = getResources().getIdentifier("td" + (i + 1), "id", getPackageName());
                ((TextView) findViewById(textId)).setText(mItem.T.get(i).DESCRIPTION);
                findViewById(textId).setVisibility(View.VISIBLE);
            }
            // The layout has four rows (therm_header1..4 and therm_values1..4). Row i is shown
            // only when i <= ithermNo+1.
            for (int i = 1; i < 5; i++) {
                int layoutId = getResources().getIdentifier("therm_header" + i, "id", getPackageName());
                findViewById(layoutId).setVisibility(i<=ithermNo+1?View.VISIBLE:View.GONE);
                layoutId = getResources().getIdentifier("therm_values" + i, "id", getPackageName());
                findViewById(layoutId).setVisibility(i<=ithermNo+1?View.VISIBLE:View.GONE);
            }

            // For each of the four inputs, a negative value means the input is absent, 0 shows
            // "---" and any positive value shows "ZAŁ". INVISIBLE rather than GONE keeps the
            // cell's space, so the other inputs do not shift sideways.
            if (mItem.INOUT_1>=0) {
                ((TextView) findViewById(R.id.in1)).setText(mItem.INOUT_1>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.ind1)).setText(mItem.INPUT_1_DESC);
                findViewById(R.id.in1).setVisibility(View.VISIBLE);
                findViewById(R.id.ind1).setVisibility(View.VISIBLE);

            }
            else {
                findViewById(R.id.in1).setVisibility(View.INVISIBLE);
                findViewById(R.id.ind1).setVisibility(View.INVISIBLE);
            }
            if (mItem.INOUT_2>=0) {
                ((TextView) findViewById(R.id.in2)).setText(mItem.INOUT_2>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.ind2)).setText(mItem.INPUT_2_DESC);
                findViewById(R.id.in2).setVisibility(View.VISIBLE);
                findViewById(R.id.ind2).setVisibility(View.VISIBLE);

            }
            else {
                findViewById(R.id.in2).setVisibility(View.INVISIBLE);
                findViewById(R.id.ind2).setVisibility(View.INVISIBLE);
            }
            if (mItem.INOUT_3>=0) {
                ((TextView) findViewById(R.id.in3)).setText(mItem.INOUT_3>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.ind3)).setText(mItem.INPUT_3_DESC);
                findViewById(R.id.in3).setVisibility(View.VISIBLE);
                findViewById(R.id.ind3).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.in3).setVisibility(View.INVISIBLE);
                findViewById(R.id.ind3).setVisibility(View.INVISIBLE);
            }

            if (mItem.INOUT_4>=0) {
                ((TextView) findViewById(R.id.in4)).setText(mItem.INOUT_4>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.ind4)).setText(mItem.INPUT_4_DESC);

                findViewById(R.id.in4).setVisibility(View.VISIBLE);
                findViewById(R.id.ind4).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.in4).setVisibility(View.INVISIBLE);
                findViewById(R.id.ind4).setVisibility(View.INVISIBLE);
            }
            // The whole input section is removed only when all four inputs are absent; a single
            // present input keeps the section visible.
            if (mItem.INOUT_1<0 && mItem.INOUT_2<0 &&  mItem.INOUT_3<0  && mItem.INOUT_4<0) {
                findViewById(R.id.inouts_header).setVisibility(View.GONE);
                findViewById(R.id.inouts_values).setVisibility(View.GONE);

            }
            else {
                findViewById(R.id.inouts_header).setVisibility(View.VISIBLE);
                findViewById(R.id.inouts_values).setVisibility(View.VISIBLE);
            }

            // The four outputs follow the same rule as the inputs: a negative value hides the cell
            // but keeps its space, 0 shows "---", and a positive value shows "ZAŁ".
            if (mItem.OUTPUT_1>=0) {
                ((TextView) findViewById(R.id.out1)).setText(mItem.OUTPUT_1>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.outd1)).setText(mItem.OUTPUT_1_DESC);
                findViewById(R.id.out1).setVisibility(View.VISIBLE);
                findViewById(R.id.outd1).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.out1).setVisibility(View.INVISIBLE);
                findViewById(R.id.outd1).setVisibility(View.INVISIBLE);
            }

            if (mItem.OUTPUT_2>=0) {
                ((TextView) findViewById(R.id.out2)).setText(mItem.OUTPUT_2>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.outd2)).setText(mItem.OUTPUT_2_DESC);
                findViewById(R.id.out2).setVisibility(View.VISIBLE);
                findViewById(R.id.outd2).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.out2).setVisibility(View.INVISIBLE);
                findViewById(R.id.outd2).setVisibility(View.INVISIBLE);
            }

            if (mItem.OUTPUT_3>=0) {
                ((TextView) findViewById(R.id.out3)).setText(mItem.OUTPUT_3>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.outd3)).setText(mItem.OUTPUT_3_DESC);
                findViewById(R.id.out3).setVisibility(View.VISIBLE);
                findViewById(R.id.outd3).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.out3).setVisibility(View.INVISIBLE);
                findViewById(R.id.outd3).setVisibility(View.INVISIBLE);
            }

            if (mItem.OUTPUT_4>=0) {
                ((TextView) findViewById(R.id.out4)).setText(mItem.OUTPUT_4>0?"ZAŁ":"---");
                ((TextView) findViewById(R.id.outd4)).setText(mItem.OUTPUT_4_DESC);
                findViewById(R.id.out4).setVisibility(View.VISIBLE);
                findViewById(R.id.outd4).setVisibility(View.VISIBLE);
            }
            else {
                findViewById(R.id.out4).setVisibility(View.INVISIBLE);
                findViewById(R.id.outd4).setVisibility(View.INVISIBLE);
            }
            // Like the inputs, the output section is removed only when all four outputs are
            // negative.
            if (mItem.OUTPUT_1<0 && mItem.OUTPUT_2<0 &&  mItem.OUTPUT_3<0  && mItem.OUTPUT_4<0) {
                findViewById(R.id.inouts_header2).setVisibility(View.GONE);
                findViewById(R.id.inouts_values2).setVisibility(View.GONE);

            }
            else {
                findViewById(R.id.inouts_header2).setVisibility(View.VISIBLE);
                findViewById(R.id.inouts_values2).setVisibility(View.VISIBLE);

            }

            // A null notice hides the whole row; the placeholder text is set anyway, so the text
            // view is never left holding a previous notice.
            if (mItem.NOTICE!=null) {
                ((TextView) findViewById(R.id.notices)).setText(mItem.NOTICE);
                findViewById(R.id.notices_row).setVisibility(View.VISIBLE);
            }
            else {
                ((TextView) findViewById(R.id.notices)).setText("[brak informacji]");
                findViewById(R.id.notices_row).setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.battery)).setText( mItem.BATTERY_VOLTAGE>0?mItem.BATTERY_VOLTAGE+" V":"----");
            ((ImageView) findViewById(R.id.key_exists)).setImageResource(mItem.KEY_EXISTS ? R.drawable.ic_key_black: R.drawable.blank);
            // Vehicle type 9 gets a three-level icon from the battery percentage: 20 or more is
            // full, 10 to 19 is the plain icon, and below 10 or -1 is empty. For example, 15 picks
            // ic_battery_black. The percentage text is shown even for -1, as "-1%". All other
            // types show only a presence icon taken from BATTERY_EXISTS.
            if (mItem.VEHICLE_TYPE_ID==9)
            {
                  if (mItem.BATTERY_LEVEL_PERCENT!=-1)
                  {
                      if (mItem.BATTERY_LEVEL_PERCENT>=20) {
                          ((ImageView) findViewById(R.id.battery_exists)).setImageResource(R.drawable.ic_battery_black_full);
                      }
                      else {
                          if (mItem.BATTERY_LEVEL_PERCENT >= 10) {
                              ((ImageView) findViewById(R.id.battery_exists)).setImageResource(R.drawable.ic_battery_black);
                          } else {
                              ((ImageView) findViewById(R.id.battery_exists)).setImageResource(R.drawable.ic_battery_black_empty);
                          }
                      }
                  }
                  else {
                      ((ImageView) findViewById(R.id.battery_exists)).setImageResource(R.drawable.ic_battery_black_empty);
                  }
             ((TextView) findViewById(R.id.battery_level_percent)).setText(Integer.toString(mItem.BATTERY_LEVEL_PERCENT) + "%");
             findViewById(R.id.battery_level_percent).setVisibility(View.VISIBLE);
            }
            else {
             ((ImageView) findViewById(R.id.battery_exists)).setImageResource(mItem.BATTERY_EXISTS ? R.drawable.ic_battery_black : R.drawable.blank);
             findViewById(R.id.battery_level_percent).setVisibility(View.GONE);
            }
            ((ImageView) findViewById(R.id.gps_exists)).setImageResource(mItem.GPS_ERROR ? R.drawable.ic_gps_error_black : R.drawable.blank);
            // Alarms take precedence over data age: any alarm turns the indicator red. Without
            // alarms, time_diff_type 3 gives grey, 2 gives yellow, and any other value gives
            // green.
            if (mItem.ALARMS_NO>0) {
                findViewById(R.id.indicator).setBackgroundResource(R.color.position_red);
            }
            else {
                if (mItem.time_diff_type == 3) {
                    findViewById(R.id.indicator).setBackgroundResource(R.color.position_gray);
                } else if (mItem.time_diff_type == 2) {
                    findViewById(R.id.indicator).setBackgroundResource(R.color.position_yellow);
                } else {
                    findViewById(R.id.indicator).setBackgroundResource(R.color.position_green);
                }
            }

            // Uses the same number rule as the call button's click handler, so the button is
            // hidden exactly when a tap would dial an empty number. The two copies must be changed
            // together.
            String phone="";
            if (mItem.PHONE_SERVICE!=null )
            {
                if (mItem.PHONE_SERVICE.length()>3)
                    phone=mItem.PHONE_SERVICE;
            }
            if (mItem.DRIVER_1_PHONE!=null )
            {
                if (mItem.DRIVER_1_PHONE.length()>3)
                {
                    phone=mItem.DRIVER_1_PHONE;
                }
            }
            findViewById(R.id.call).setVisibility(phone.length()>0?View.VISIBLE:View.GONE);

            // Returning true marks the message as handled by this callback.
            return true;
        }
    });

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stored before super so that the value is in the bundle onCreate receives when the
        // activity is recreated.
        outState.putSerializable("position",position);
        super.onSaveInstanceState(outState);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's up arrow goes back to the vehicle list through NavUtils, while the
            // back button only finishes this screen.
            NavUtils.navigateUpTo(this, new Intent(this, vehiclelist.class));
            overridePendingTransition(0, 0);
            return true;

        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Forwards each action to its handler and returns; the intent filter admits only these two
     * actions, and anything else would fall through untouched.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals(AppStatics.ACTION_REFRESH_ROUTE))
            {
                showRoute.sendEmptyMessage(0);
                return;
            }
            if (intent.getAction().equals(AppStatics.ACTION_REFRESH_POSITIONS))
            {
                refreshData.sendEmptyMessage(0);
                return;
            }


            }
        };

    /**
     * onPause and onResume only call through to super; the receiver is managed in onCreate and
     * onDestroy instead, so it stays active across pauses.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
