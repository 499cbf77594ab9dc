/*
 * Downloads the latest state of every monitored vehicle from the server on a background thread and
 * copies each entry onto the matching object in AppStatics.VEHICLES, which it finds by
 * registration number. doInBackground returns 2 when the server reports a destroyed session, 0 for
 * any other server error and 1 otherwise, including after an exception. onPostExecute runs on the
 * UI thread: for 2 it starts relogin_proceed; otherwise it broadcasts ACTION_REFRESH_POSITIONS and
 * starts vehicle_positions_nominatim through monit.mainHandler, unless that task is already
 * running.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.L;
import pl.com.altefen.atechmobile.Classes.VehicleClass;
import pl.com.altefen.atechmobile.monit;

public class vehicle_positions extends AsyncTask<Void, Void, Integer> {
    /**
     * Set to true in the constructor and back to false in onPostExecute, so it is true from
     * creation until the result has been delivered; it is static and so shared by every instance.
     */
    public static Boolean RUNNING = false;
    private Context mContext;

    /**
     * Returns the result code handed to onPostExecute; server vehicles with no local match are
     * ignored, and no vehicles are ever added or removed.
     */
    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (AppStatics.DEBUG)
                L.d("Getting positions from server...");

            HashMap<String, String> headerParams = new HashMap<>();
            headerParams.put("Accept", "application/json, text/javascript, */*; q=0.01");

            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("mobile", "1");

            // A body that is not a JSON object makes the constructor throw, which the outer catch
            // turns into result 1.
            String json = HttpPostRequest.performPostCall(AppStatics.MAIN_URL + "/monit/", "POST", postParams, headerParams);
            JSONObject jsonObject = new JSONObject(json);
            // Any "err" object ends the task before vehicles are touched; only the code
            // "session_destroy" is told apart, as 2, and everything else gives 0.
            if (jsonObject.has("err")) {
                JSONObject jsonErrObj = jsonObject.getJSONObject("err");
                if (jsonErrObj.has("code")) {
                    if (jsonErrObj.getString("code").equals("session_destroy")) {
                        L.d("SESSION DESTROYED");
                        return 2;
                    }
                }
                return 0;
            }

            // A missing "m" array throws here and skips the whole update, so lastRefreshDate keeps
            // its old value.
            JSONArray jsonArray = jsonObject.getJSONArray("m");
            for (int c = 0; c < jsonArray.length(); c++) {
                // Each entry has its own try, so one malformed vehicle is logged and skipped
                // without stopping the rest; fields assigned before the failing key keep their new
                // values.
                try {
                    JSONObject jsonVehicleObj = jsonArray.getJSONObject(c);
                    String regNo = jsonVehicleObj.getString("regno");

                    VehicleClass viewVehicle = null;
                    // Linear search; the first vehicle with an equal REG_NO wins.
                    for (int i = 0; i < AppStatics.VEHICLES.size(); i++) {
                        if (AppStatics.VEHICLES.get(i).REG_NO.equals(regNo)) {
                            viewVehicle = AppStatics.VEHICLES.get(i);
                            break;
                        }
                    }

                            if (viewVehicle == null)
                                continue;

                            // Speed, date, position and time-difference text are only overwritten
                            // when the key is present (and, for dt, lat and lon, not null), so the
                            // last known values survive a partial entry.
                            if (jsonVehicleObj.has("v"))
                                viewVehicle.VELOCITY = jsonVehicleObj.getInt("v");

                            if (jsonVehicleObj.has("dt")) {
                                if (!jsonVehicleObj.isNull("dt"))
                                    viewVehicle.POINT_DATE = jsonVehicleObj.getString("dt");
                            }

                            if (jsonVehicleObj.has("lat")) {
                                if (!jsonVehicleObj.isNull("lat"))
                                    viewVehicle.LAT = jsonVehicleObj.getDouble("lat");
                            }

                            if (jsonVehicleObj.has("lon")) {
                                if (!jsonVehicleObj.isNull("lon"))
                                    viewVehicle.LON = jsonVehicleObj.getDouble("lon");
                            }

                            // From here most fields fall back to a default when the key is absent
                            // (0, null or -1), so a missing key clears the previous reading
                            // instead of keeping it.
                            viewVehicle.ENGINE_SPEED = jsonVehicleObj.has("r") ? jsonVehicleObj.getInt("r") : 0;

                            int azimuth = jsonVehicleObj.has("azh") ? jsonVehicleObj.getInt("azh") : 0;
                            // The result is 540 minus azh, brought below 360 by one subtraction:
                            // azh 90 gives 450 and then 90, azh 0 gives 540 and then 180, and azh
                            // 200 gives 340.
                            azimuth = 270 - azimuth + 270;
                            viewVehicle.AZIMUTH = azimuth;
                            if (viewVehicle.AZIMUTH >= 360)
                                viewVehicle.AZIMUTH = viewVehicle.AZIMUTH - 360;

                            viewVehicle.DRIVER_1 = jsonVehicleObj.has("d1") ? jsonVehicleObj.getString("d1") : null;
                            viewVehicle.DRIVER_2 = jsonVehicleObj.has("d2") ? jsonVehicleObj.getString("d2") : null;

                            viewVehicle.DRIVER_1_PHONE = jsonVehicleObj.has("d1p") ? jsonVehicleObj.getString("d1p") : null;
                            if (jsonVehicleObj.has("dd"))
                                viewVehicle.TIME_DIFF_STR = jsonVehicleObj.getString("dd");
                            viewVehicle.BATTERY_VOLTAGE = jsonVehicleObj.has("al") ? jsonVehicleObj.getDouble("al") : -1;

                            viewVehicle.NOTICE = jsonVehicleObj.has("n") ? jsonVehicleObj.getString("n") : null;

                            if (!jsonVehicleObj.has("an")) {
                                viewVehicle.ALARMS_NO = 0;
                            } else {
                                viewVehicle.ALARMS_NO = jsonVehicleObj.getInt("an");
                            }
                            // These flags are true only for the exact values checked (pow and key
                            // equal to 1, ant above 0); an absent key gives false.
                            viewVehicle.BATTERY_EXISTS = jsonVehicleObj.has("pow") && jsonVehicleObj.getInt("pow") == 1;
                            viewVehicle.GPS_ERROR = jsonVehicleObj.has("ant") && jsonVehicleObj.getInt("ant") > 0;

                            viewVehicle.KEY_EXISTS = jsonVehicleObj.has("key") && jsonVehicleObj.getInt("key") == 1;
                            viewVehicle.COUNTER_KM = jsonVehicleObj.has("ckm") ? jsonVehicleObj.getInt("ckm") : 0;
                            viewVehicle.FUEL_LEVEL_CALC = jsonVehicleObj.has("f") ? jsonVehicleObj.getInt("f") : 0;
                            viewVehicle.PHONE_SERVICE = jsonVehicleObj.has("bp") ? jsonVehicleObj.getString("bp") : null;

                            // thermometer readings t1..t16 with optional descriptions td1..td16
                            viewVehicle.T = new ArrayList<>();
                            // The list is rebuilt on every refresh from keys t1 to t16; a reading
                            // without its td label is named "T" plus its number, e.g. "T3".
                            for (int t = 1; t < 17; t++) {
                                if (jsonVehicleObj.has("t" + t))
                                    viewVehicle.T.add(new VehicleClass.THERM_INFO(jsonVehicleObj.getDouble("t" + t), jsonVehicleObj.has("td" + t) ? jsonVehicleObj.getString("td" + t) : "T" + t));
                            }

                            // -1 marks an input or output state that the server did not send.
                            viewVehicle.INOUT_1 = jsonVehicleObj.has("i1") ? jsonVehicleObj.getInt("i1") : -1;
                            viewVehicle.INOUT_2 = jsonVehicleObj.has("i2") ? jsonVehicleObj.getInt("i2") : -1;
                            viewVehicle.INOUT_3 = jsonVehicleObj.has("i3") ? jsonVehicleObj.getInt("i3") : -1;
                            viewVehicle.INOUT_4 = jsonVehicleObj.has("i4") ? jsonVehicleObj.getInt("i4") : -1;
                            viewVehicle.OUTPUT_1 = jsonVehicleObj.has("o1") ? jsonVehicleObj.getInt("o1") : -1;
                            viewVehicle.OUTPUT_2 = jsonVehicleObj.has("o2") ? jsonVehicleObj.getInt("o2") : -1;
                            viewVehicle.OUTPUT_3 = jsonVehicleObj.has("o3") ? jsonVehicleObj.getInt("o3") : -1;
                            viewVehicle.OUTPUT_4 = jsonVehicleObj.has("o4") ? jsonVehicleObj.getInt("o4") : -1;
                            // Labels without a server description fall back to fixed numbered
                            // names.
                            viewVehicle.OUTPUT_1_DESC = jsonVehicleObj.has("od1") ? jsonVehicleObj.getString("od1") : "Wyjście 1";
                            viewVehicle.OUTPUT_2_DESC = jsonVehicleObj.has("od2") ? jsonVehicleObj.getString("od2") : "Wyjście 2";
                            viewVehicle.OUTPUT_3_DESC = jsonVehicleObj.has("od3") ? jsonVehicleObj.getString("od3") : "Wyjście 3";
                            viewVehicle.OUTPUT_4_DESC = jsonVehicleObj.has("od4") ? jsonVehicleObj.getString("od4") : "Wyjście 4";
                            viewVehicle.INPUT_1_DESC = jsonVehicleObj.has("id1") ? jsonVehicleObj.getString("id1") : "Wejście 1";
                            viewVehicle.INPUT_2_DESC = jsonVehicleObj.has("id2") ? jsonVehicleObj.getString("id2") : "Wejście 2";
                            viewVehicle.INPUT_3_DESC = jsonVehicleObj.has("id3") ? jsonVehicleObj.getString("id3") : "Wejście 3";
                            viewVehicle.INPUT_4_DESC = jsonVehicleObj.has("id4") ? jsonVehicleObj.getString("id4") : "Wejście 4";
                            viewVehicle.INPUT_5_DESC = jsonVehicleObj.has("id5") ? jsonVehicleObj.getString("id5") : "Wejście 5";
                            viewVehicle.INPUT_6_DESC = jsonVehicleObj.has("id6") ? jsonVehicleObj.getString("id6") : "Wejście 6";
                            viewVehicle.INPUT_7_DESC = jsonVehicleObj.has("id7") ? jsonVehicleObj.getString("id7") : "Wejście 7";
                            viewVehicle.INPUT_8_DESC = jsonVehicleObj.has("id8") ? jsonVehicleObj.getString("id8") : "Wejście 8";

                            viewVehicle.VEHICLE_TYPE_ID = jsonVehicleObj.has("vtp") ? jsonVehicleObj.getInt("vtp") : 1;
                            viewVehicle.BATTERY_LEVEL_PERCENT = jsonVehicleObj.has("alp") ? jsonVehicleObj.getInt("alp") : -1;

                            // -1 means no driver id was sent.
                            if (jsonVehicleObj.has("did"))
                                viewVehicle.DRIVER_1_ID = jsonVehicleObj.getInt("did");
                            else viewVehicle.DRIVER_1_ID = -1;

                            if (jsonVehicleObj.has("did2"))
                                viewVehicle.DRIVER_2_ID = jsonVehicleObj.getInt("did2");
                            else viewVehicle.DRIVER_2_ID = -1;

                            viewVehicle.time_diff_type = jsonVehicleObj.has("s") ? jsonVehicleObj.getInt("s") : 0;
                } catch (JSONException eJson) {
                    if (AppStatics.DEBUG)
                        L.d("ERR during lastpos" + eJson.toString());
                }
            }
            // Set only after the array loop completes, even if some entries failed.
            AppStatics.lastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (Exception e) {
            if (AppStatics.DEBUG)
                L.e("ERR during lastpos: " + e.toString());
            // Exceptions give the same code as success, so listeners still get the refresh
            // broadcast and geocoding still starts.
            return 1;
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Cleared before anything else, so a new instance may be created from the broadcast
        // receivers.
        RUNNING = false;

        if (result == 2) {
            new relogin_proceed().execute();
        } else {
            // Sent for both 0 and 1, so listeners also redraw after a server error.
            Intent intent = new Intent(AppStatics.ACTION_REFRESH_POSITIONS);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

            // The RUNNING check prevents a second geocoding pass while one is still in progress;
            // the start is posted to monit.mainHandler.
            if (!vehicle_positions_nominatim.RUNNING)
                monit.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        (new vehicle_positions_nominatim(mContext)).execute();
                    }
                });
        }

    }

    public vehicle_positions(Context context) {
        mContext = context;
        // Set here rather than in doInBackground, so the flag is already true before execute() is
        // called.
        RUNNING = true;
    }
}
