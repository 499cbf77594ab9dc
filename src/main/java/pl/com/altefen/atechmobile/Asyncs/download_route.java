/*
 * Loads one vehicle's route points for a single day into the shared AppStatics.routePoints list,
 * then broadcasts ACTION_REFRESH_ROUTE locally so listeners can redraw. The id passed as the first
 * parameter is posted together with a day range built from the calendar captured when the task
 * object was created.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.L;
import pl.com.altefen.atechmobile.Classes.RoutePointClass;

public class download_route extends AsyncTask<String, Void, Integer> {

    Context mContext;
    boolean RUNNING = false;
    /**
     * Digits and colons in the pattern are copied literally, so formatting yields that day's date
     * with a fixed 00:00:00 or 23:59:59 time, covering the whole day.
     */
    SimpleDateFormat sdf_begin = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
    SimpleDateFormat sdf_end = new SimpleDateFormat("yyyy-MM-dd 23:59:59");
    Calendar cal = Calendar.getInstance();
    public download_route(Context _context) { mContext = _context; }

    @Override
    protected Integer doInBackground(String... params) {

        if (RUNNING) return 0;
        RUNNING = true;
        if (AppStatics.DEBUG) L.d(("Getting ROUTE from server..."));
        try {

            // The list is emptied before the request, so a failed download leaves it empty rather
            // than keeping the previous route.
            AppStatics.routePoints.clear();


            HashMap<String, String> headersz = new HashMap<String, String>();
            headersz.put("Accept", "application/json, text/javascript, */*; q=0.01");
            HashMap<String, String> postChoicesMap = new HashMap<String, String>();
            postChoicesMap.put("from_date", sdf_begin.format(cal.getTime()));
            postChoicesMap.put("to_date",  sdf_end.format(cal.getTime()));
            postChoicesMap.put("id", params[0]);
            String fakeJson = HttpPostRequest.performPostCall(AppStatics.ROUTE_URL, "POST", postChoicesMap, headersz);

            JSONObject rootjson = new JSONObject(fakeJson);
            JSONArray jarray = rootjson.getJSONArray("points");

            for (int i = 0; i < jarray.length(); i++) {
                try {
                    JSONObject routejson = jarray.getJSONObject(i);

                    RoutePointClass rpc = new RoutePointClass();
                    // Missing keys leave the point's defaults. A point that fails to parse is
                    // dropped silently, and the rest are still added.
                    if (routejson.has("dt")) rpc.POINT_DATE = routejson.getString("dt");
                    if (routejson.has("lat")) rpc.LAT = routejson.getDouble("lat");
                    if (routejson.has("lon")) rpc.LON = routejson.getDouble("lon");

                    AppStatics.routePoints.add(rpc);

                } catch (Exception e) {
                }
            }

        } catch (Exception e) {
            if (AppStatics.DEBUG) L.e(e.toString());
        }

        // Returns 1 whether or not the download succeeded.
        return 1;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // The broadcast goes out in every case that reaches here, failures included, so listeners
        // always re-read routePoints.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(AppStatics.ACTION_REFRESH_ROUTE));

        RUNNING = false;

    }
}
