/*
 * Fetches the not-yet-accepted alarms from the server, merges them into the shared
 * AppStatics.ALARMS list, then hands over to download_alarms_nominatim to resolve addresses. Each
 * JSON alarm whose id is not already listed becomes an AlarmClass linked to the vehicle with the
 * same registration number. The list is then re-sorted newest first, all under
 * AppStatics.synchroAlarmObject, the lock the address task also takes when it reads the list. The
 * static RUNNING flag is true from construction until onPostExecute, and the static MAX_FROM_DATE
 * tracks one second past the newest alarm start seen. Alarms are only added here, never removed.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.com.altefen.atechmobile.Classes.AlarmClass;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.L;
import pl.com.altefen.atechmobile.monit;

public class download_alarms extends AsyncTask<Boolean, Void, Integer> {

    /**
     * Static and set in the constructor rather than in onPreExecute, so it is already true once
     * the task object exists, before it executes.
     */
    public static Boolean RUNNING = false;
    public static Date MAX_FROM_DATE = null;
    /**
     * Matches the server's "fdt" strings. A parse failure throws inside the per-alarm try and
     * drops only that alarm, because it happens before the add.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    public download_alarms() {
        RUNNING = true;
    }

    @Override
    protected Integer doInBackground(Boolean... p) {

        if (AppStatics.DEBUG) L.d("Getting ALARMS from server...");
        try {

            Calendar myCal = Calendar.getInstance();
            HashMap<String, String> headersz = new HashMap<String, String>();
            headersz.put("Accept", "application/json, text/javascript, */*; q=0.01");

            // initial max date: 20 years and 7 days back, truncated to the full hour
            if (MAX_FROM_DATE == null) {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.YEAR, -20);
                cal.add(Calendar.DAY_OF_YEAR, -7);

                cal.add(Calendar.MINUTE, cal.get(Calendar.MINUTE) * -1);
                cal.add(Calendar.HOUR, cal.get(Calendar.HOUR) * -1);
                cal.add(Calendar.SECOND, cal.get(Calendar.SECOND) * -1);

                MAX_FROM_DATE = cal.getTime();
            }

            // Only the not-accepted filter is sent; MAX_FROM_DATE is not part of the request.
            HashMap<String, String> postChoicesMap = new HashMap<String, String>();
            postChoicesMap.put("onlyNotAccepted", "1");
            String fakeJson = HttpPostRequest.performPostCall(AppStatics.ALARMS_URL, "POST", postChoicesMap, headersz);

            // A body of two characters or fewer, such as an empty string or "{}", is treated as no
            // response and returns 0. Longer bodies that fail to parse are caught below and still
            // return 1.
            if (fakeJson.length() > 2) {
                if (AppStatics.DEBUG) L.d("Got ALARMS from server.");


                JSONObject rootjson = new JSONObject(fakeJson);
                JSONArray jarray = rootjson.getJSONArray("alarms");

                // The whole merge and sort holds the lock, so the address task, which takes the
                // same lock for each read, never sees the list mid-sort.
                synchronized (AppStatics.synchroAlarmObject) {
                    for (int i = 0; i < jarray.length(); i++) {
                        // Per-element try: a missing required key such as "regno", "fdt" or "lat",
                        // or a bad date, skips just this alarm and the loop goes on.
                        try {
                            JSONObject alarmjson = jarray.getJSONObject(i);
                            boolean found = false;
                            String idString = alarmjson.getString("id");

                            // A linear scan by id keeps alarms already in the list, with their
                            // resolved address and selection state, instead of replacing them.
                            for (int j = 0; j < AppStatics.ALARMS.size(); j++) {
                                if (AppStatics.ALARMS.get(j).ID.equals(idString)) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {

                                AlarmClass aclass = new AlarmClass();
                                aclass.ID = alarmjson.getString("id");
                                aclass.REG_NO = alarmjson.getString("regno");
                                // Optional keys fall back to 0 or an empty string. The nullable
                                // numeric keys below are only set when present and non-null;
                                // otherwise the AlarmClass defaults stay.
                                aclass.EVENT_TYPE_ID = alarmjson.has("eid") ? alarmjson.getInt("eid") : 0;
                                aclass.EVENT_NAME = alarmjson.getString("ename");
                                aclass.FROM_DATE = alarmjson.getString("fdt");
                                aclass.DRIVER = alarmjson.has("driver") ? alarmjson.getString("driver") : "";

                                aclass.TO_DATE = alarmjson.getString("tdt");
                                aclass.LON_BEGIN = alarmjson.getDouble("lon");
                                aclass.LAT_BEGIN = alarmjson.getDouble("lat");

                                if (alarmjson.has("road") && !alarmjson.isNull("road"))
                                    aclass.ROAD_LENGTH = alarmjson.getInt("road");
                                if (alarmjson.has("tacho") && !alarmjson.isNull("tacho"))
                                    aclass.TACHO_LENGTH = alarmjson.getInt("tacho");
                                if (alarmjson.has("value") && !alarmjson.isNull("value"))
                                    aclass.VALUE = alarmjson.getInt("value");

                                // Any non-null "during" value, whatever it holds, marks the alarm
                                // as still ongoing.
                                if (alarmjson.has("during") && !alarmjson.isNull("during")) aclass.NOT_END = 1;

                                aclass.SELECTED = false;

                                // Keeps MAX_FROM_DATE one second after the newest start seen: a
                                // start at 10:15:30 moves it to 10:15:31 if it was earlier.
                                myCal.setTime(sdf.parse(aclass.FROM_DATE));
                                if (MAX_FROM_DATE.before(myCal.getTime())) {
                                    myCal.add(Calendar.SECOND, 1);
                                    MAX_FROM_DATE = myCal.getTime();
                                }

                                // VEH_OBJ stays unset when no vehicle in AppStatics.VEHICLES has
                                // this registration number.
                                for (int j = 0; j < AppStatics.VEHICLES.size(); j++) {
                                    if (AppStatics.VEHICLES.get(j).REG_NO.equals(aclass.REG_NO)) {
                                        aclass.VEH_OBJ = AppStatics.VEHICLES.get(j);
                                        break;
                                    }
                                }

                                AppStatics.ALARMS.add(aclass);
                            }
                        } catch (Exception e) {
                            if (AppStatics.DEBUG) L.e("ERR decoding alarms: " + e.toString());
                        }
                    }

                    // Descending string compare: with the fixed-width yyyy-MM-dd HH:mm:ss form,
                    // text order equals time order, so the newest alarms come first.
                    Collections.sort(AppStatics.ALARMS, new Comparator<AlarmClass>() {
                        @Override
                        public int compare(AlarmClass one, AlarmClass two) {
                            return two.FROM_DATE.compareToIgnoreCase(one.FROM_DATE);
                        }
                    });
                }

            } else {
                if (AppStatics.DEBUG) L.e("ERR getting ALARMS from server - no response");
                return 0;
            }
        } catch (Exception e) {
            if (AppStatics.DEBUG) L.e("ERR gettings alarms" + e.toString());
        }

        // Reached both on success and after an exception in the outer try, so 1 does not mean the
        // merge worked; onPostExecute ignores the value.
        return 1;


    }

    @Override
    protected void onPostExecute(Integer result) {
        RUNNING = false;
        // Starts address resolution only when no address task is running. The posted Runnable
        // checks the stored task's status again before creating a new one, since an AsyncTask
        // instance can execute only once.
        if (!download_alarms_nominatim.RUNNING) {

            monit.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (AppStatics.nominatimAlarm == null || AppStatics.nominatimAlarm.getStatus() == AsyncTask.Status.FINISHED) {
                        AppStatics.nominatimAlarm = new download_alarms_nominatim();
                        AppStatics.nominatimAlarm.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            });
        }
    }
}
