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

/**
 * Background poll that fetches the latest position of every vehicle and writes the values into the
 * matching entries of AppStatics.VEHICLES. The result code 2 means the server destroyed the
 * session, and onPostExecute then starts a relogin. Every other outcome returns 1, including
 * failures.
 */
public class vehicle_positions extends AsyncTask<Void, Void, Integer> {
    /**
     * Set true in the constructor and cleared in onPostExecute, so it only marks tasks that have
     * been created and not yet finished.
     */
    public static Boolean RUNNING = false;
    private Context mCotext;

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            if (AppStatics.DEBUG)
                L.d("Getting positions from server...");

            HashMap<String, String> headerParams = new HashMap<>();
            headerParams.put("Accept", "application/json, text/javascript, */*; q=0.01");

            HashMap<String, String> postParams = new HashMap<>();
            postParams.put("mobile", "1");

            // The body of the reply must be a JSON object. If it is not, the constructor below
            // throws, and the outer catch returns 1 without touching any vehicle.
            String json = HttpPostRequest.performPostCall(AppStatics.MAIN_URL + "/monit/", "POST", postParams, headerParams);
            JSONObject jsonObject = new JSONObject(json);
            // Any "err" object stops processing before the array is read. Only code
            // "session_destroy" leads to a relogin; any other error returns 0, which onPostExecute
            // handles like a normal refresh.
            if (jsonObject.has("err")) {
                JSONObject jsonObject1 = jsonObject.getJSONObject("err");
                if (jsonObject1.has("code")) {
                    if (jsonObject1.getString("code").equals("session_destroy")) {
                        L.d("SESSION DESTROYED");
                        return 2;
                    }
                }
                return 0;
            }

            // A missing "m" array throws here and is caught by the outer handler. In that case
            // lastRefreshDate is not updated.
            JSONArray jsonArray = jsonObject.getJSONArray("m");
            for (int c = 0; c < jsonArray.length(); c++) {
                // Each entry has its own catch, so a badly typed field skips only the rest of that
                // entry. Fields assigned before the failing one keep their new values.
                try {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(c);
                    String regNo = jsonObject1.getString("regno");

                    VehicleClass viewVehicle = null;
                    // This is a linear search by registration number, and the first match wins.
                    // Entries for vehicles not already in the list are ignored, so this task never
                    // adds vehicles.
                    for (int i = 0; i < AppStatics.VEHICLES.size(); i++) {
                        if (AppStatics.VEHICLES.get(i).REG_NO.equals(regNo)) {
                            viewVehicle = AppStatics.VEHICLES.get(i);
                            break;
                        }
                    }

                            if (viewVehicle == null)
                                continue;

                            if (jsonObject1.has("v"))
                                viewVehicle.VELOCITY = jsonObject1.getInt("v");

                            // Null date and coordinates leave the previous values in place.
                            // Nominatim only compares LAT/LON against their _PREV copies, so
                            // keeping old values here avoids a new lookup.
                            if (jsonObject1.has("dt")) {
                                if (!jsonObject1.isNull("dt"))
                                    viewVehicle.POINT_DATE = jsonObject1.getString("dt");
                            }

                            if (jsonObject1.has("lat")) {
                                if (!jsonObject1.isNull("lat"))
                                    viewVehicle.LAT = jsonObject1.getDouble("lat");
                            }

                            if (jsonObject1.has("lon")) {
                                if (!jsonObject1.isNull("lon"))
                                    viewVehicle.LON = jsonObject1.getDouble("lon");
                            }

                            // Unlike the fields above, most fields from here on are reset to a
                            // default when absent. A missing key clears the old value rather than
                            // keeping it.
                            viewVehicle.ENGINE_SPEED = jsonObject1.has("r") ? jsonObject1.getInt("r") : 0;

                            int azimuth = jsonObject1.has("azh") ? jsonObject1.getInt("azh") : 0;
                            // This mirrors the heading and shifts it by 540 degrees, giving (540 -
                            // azh) and then folding it once into range. For example, azh 0 gives
                            // 540 and then 180, and azh 90 gives 450 and then 90. An azh greater
                            // than 540 would give a negative value, because there is only one
                            // fold.
                            azimuth = 270 - azimuth + 270;
                            viewVehicle.AZIMUTH = azimuth;
                            if (viewVehicle.AZIMUTH >= 360)
                                viewVehicle.AZIMUTH = viewVehicle.AZIMUTH - 360;

                            viewVehicle.DRIVER_1 = jsonObject1.has("d1") ? jsonObject1.getString("d1") : null;
                            viewVehicle.DRIVER_2 = jsonObject1.has("d2") ? jsonObject1.getString("d2") : null;

                            viewVehicle.DRIVER_1_PHONE = jsonObject1.has("d1p") ? jsonObject1.getString("d1p") : null;
                            if (jsonObject1.has("dd"))
                                viewVehicle.TIME_DIFF_STR = jsonObject1.getString("dd");
                            // -1 marks "no reading" for voltage, percentage, I/O states and driver
                            // ids, so consumers must treat negative values as absent.
                            viewVehicle.BATTERY_VOLTAGE = jsonObject1.has("al") ? jsonObject1.getDouble("al") : -1;

                            viewVehicle.NOTICE = jsonObject1.has("n") ? jsonObject1.getString("n") : null;

                            if (!jsonObject1.has("an")) {
                                viewVehicle.ALARMS_NO = 0;
                            } else {
                                viewVehicle.ALARMS_NO = jsonObject1.getInt("an");
                            }
                            viewVehicle.BATTERY_EXISTS = jsonObject1.has("pow") && jsonObject1.getInt("pow") == 1;
                            viewVehicle.GPS_ERROR = jsonObject1.has("ant") && jsonObject1.getInt("ant") > 0;

                            viewVehicle.KEY_EXISTS = jsonObject1.has("key") && jsonObject1.getInt("key") == 1;
                            viewVehicle.COUNTER_KM = jsonObject1.has("ckm") ? jsonObject1.getInt("ckm") : 0;
                            viewVehicle.FUEL_LEVEL_CALC = jsonObject1.has("f") ? jsonObject1.getInt("f") : 0;
                            viewVehicle.PHONE_SERVICE = jsonObject1.has("bp") ? jsonObject1.getString("bp") : null;

                            // thermometer readings t1..t16 with optional descriptions td1..td16
                            viewVehicle.T = new ArrayList<>();
                            for (int t = 1; t < 17; t++) {
                                if (jsonObject1.has("t" + t))
                                    viewVehicle.T.add(new VehicleClass.THERM_INFO(jsonObject1.getDouble("t" + t), jsonObject1.has("td" + t) ? jsonObject1.getString("td" + t) : "T" + t));
                            }

                            viewVehicle.INOUT_1 = jsonObject1.has("i1") ? jsonObject1.getInt("i1") : -1;
                            viewVehicle.INOUT_2 = jsonObject1.has("i2") ? jsonObject1.getInt("i2") : -1;
                            viewVehicle.INOUT_3 = jsonObject1.has("i3") ? jsonObject1.getInt("i3") : -1;
                            viewVehicle.INOUT_4 = jsonObject1.has("i4") ? jsonObject1.getInt("i4") : -1;
                            viewVehicle.OUTPUT_1 = jsonObject1.has("o1") ? jsonObject1.getInt("o1") : -1;
                            viewVehicle.OUTPUT_2 = jsonObject1.has("o2") ? jsonObject1.getInt("o2") : -1;
                            viewVehicle.OUTPUT_3 = jsonObject1.has("o3") ? jsonObject1.getInt("o3") : -1;
                            viewVehicle.OUTPUT_4 = jsonObject1.has("o4") ? jsonObject1.getInt("o4") : -1;
                            viewVehicle.OUTPUT_1_DESC = jsonObject1.has("od1") ? jsonObject1.getString("od1") : "Wyjście 1";
                            viewVehicle.OUTPUT_2_DESC = jsonObject1.has("od2") ? jsonObject1.getString("od2") : "Wyjście 2";
                            viewVehicle.OUTPUT_3_DESC = jsonObject1.has("od3") ? jsonObject1.getString("od3") : "Wyjście 3";
                            viewVehicle.OUTPUT_4_DESC = jsonObject1.has("od4") ? jsonObject1.getString("od4") : "Wyjście 4";
                            viewVehicle.INPUT_1_DESC = jsonObject1.has("id1") ? jsonObject1.getString("id1") : "Wejście 1";
                            viewVehicle.INPUT_2_DESC = jsonObject1.has("id2") ? jsonObject1.getString("id2") : "Wejście 2";
                            viewVehicle.INPUT_3_DESC = jsonObject1.has("id3") ? jsonObject1.getString("id3") : "Wejście 3";
                            viewVehicle.INPUT_4_DESC = jsonObject1.has("id4") ? jsonObject1.getString("id4") : "Wejście 4";
                            viewVehicle.INPUT_5_DESC = jsonObject1.has("id5") ? jsonObject1.getString("id5") : "Wejście 5";
                            viewVehicle.INPUT_6_DESC = jsonObject1.has("id6") ? jsonObject1.getString("id6") : "Wejście 6";
                            viewVehicle.INPUT_7_DESC = jsonObject1.has("id7") ? jsonObject1.getString("id7") : "Wejście 7";
                            viewVehicle.INPUT_8_DESC = jsonObject1.has("id8") ? jsonObject1.getString("id8") : "Wejście 8";

                            viewVehicle.VEHICLE_TYPE_ID = jsonObject1.has("vtp") ? jsonObject1.getInt("vtp") : 1;
                            viewVehicle.BATTERY_LEVEL_PERCENT = jsonObject1.has("alp") ? jsonObject1.getInt("alp") : -1;

                            if (jsonObject1.has("did"))
                                viewVehicle.DRIVER_1_ID = jsonObject1.getInt("did");
                            else viewVehicle.DRIVER_1_ID = -1;

                            if (jsonObject1.has("did2"))
                                viewVehicle.DRIVER_2_ID = jsonObject1.getInt("did2");
                            else viewVehicle.DRIVER_2_ID = -1;

                            viewVehicle.time_diff_type = jsonObject1.has("s") ? jsonObject1.getInt("s") : 0;
                } catch (JSONException eJson) {
                    if (AppStatics.DEBUG)
                        L.d("ERR during lastpos" + eJson.toString());
                }
            }
            // This is reached only when the array was parsed, even if every entry failed on its
            // own.
            AppStatics.lastRefreshDate = Calendar.getInstance().getTimeInMillis();
        } catch (Exception e) {
            if (AppStatics.DEBUG)
                L.e("ERR during lastpos: " + e.toString());
            return 1;
        }

        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The flag is cleared before the follow-up work, so a new poll can be created while
        // relogin or geocoding is still running.
        RUNNING = false;

        if (result == 2) {
            new relogin_proceed().execute();
        } else {
            Intent intent = new Intent(AppStatics.ACTION_REFRESH_POSITIONS);
            LocalBroadcastManager.getInstance(mCotext).sendBroadcast(intent);

            // Reverse geocoding is started only when no such task is already pending. It is posted
            // to the main handler because AsyncTask.execute must run on the UI thread.
            if (!vehicle_positions_nominatim.RUNNING)
                monit.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        (new vehicle_positions_nominatim(mCotext)).execute();
                    }
                });
        }

    }

    public vehicle_positions(Context context) {
        mCotext = context;
        RUNNING = true;
    }
}
