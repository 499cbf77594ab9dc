/*
 * Turns each vehicle's coordinates into a readable address by sending a reverse-geocoding GET
 * request and parsing the XML reply, then stores the text in GEO_LOCATION. Vehicles whose position
 * has not changed since the last successful lookup are skipped. Progress is published on the UI
 * thread as an ACTION_REFRESH_NOMINATIM broadcast, after every even index and once more at the
 * end. RUNNING is raised by the constructor and lowered in onPostExecute; vehicle_positions reads
 * it before starting a new pass.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpSimplePostRequest;
import pl.com.altefen.atechmobile.Classes.L;
import pl.com.altefen.atechmobile.Classes.VehicleClass;

class vehicle_positions_nominatim extends AsyncTask<Void, Integer, Void> {
    /**
     * Static and shared, so a new pass can tell whether another pass has finished.
     */
    static Boolean RUNNING = false;
    private Context mContext;

    /**
     * The progress value is ignored; each call only tells receivers to read GEO_LOCATION again.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        Intent intent = new Intent(AppStatics.ACTION_REFRESH_NOMINATIM);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    @Override
    protected Void doInBackground(Void... voids) {

        if (AppStatics.DEBUG)
            L.d("Getting nominatim names...");

        for (int i = 0; i < AppStatics.VEHICLES.size(); i++) {
            // Exact double comparison: any change in either coordinate triggers a new lookup.
            if (AppStatics.VEHICLES.get(i).LON == AppStatics.VEHICLES.get(i).LON_PREV && AppStatics.VEHICLES.get(i).LAT == AppStatics.VEHICLES.get(i).LAT_PREV)
                continue;

            try {
                VehicleClass vehicle = AppStatics.VEHICLES.get(i);
                String urlMAIN = "https://nominatim.tracking.example/nominatim/reverse.php?" +
                        "format=xml" +
                        "&lat=" + Double.toString(vehicle.LAT).replace(',', '.') +
                        "&lon=" + Double.toString(vehicle.LON).replace(',', '.') +
                        "&zoom=18" +
                        "&addressdetails=1";
                String response = HttpSimplePostRequest.performPostCall(urlMAIN, "GET", null);

                // LAT_PREV and LON_PREV are updated only after a successful parse, so a failed
                // vehicle is looked up again on the next pass.
                AppStatics.VEHICLES.get(i).GEO_LOCATION = parseXML(response);
                vehicle.LON_PREV = vehicle.LON;
                vehicle.LAT_PREV = vehicle.LAT;
            } catch (Exception e) {
                try {
                    // "err" is stored so the failed lookup is visible to the UI; the inner try
                    // keeps a second failure from ending the loop.
                    AppStatics.VEHICLES.get(i).GEO_LOCATION = "err";
                } catch (Exception ignored) {
                }
                if (AppStatics.DEBUG)
                    L.e("ERR geting position nominatim: " + e.toString());
            }

            try {
                // 100 ms pause between requests, so a fleet of N moved vehicles takes at least N
                // times 100 ms.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Listeners are refreshed after every second vehicle and once more when the loop ends,
            // which batches UI updates without losing the final state.
            if (i % 2 == 0)
                publishProgress(i);
        }
        // Always sent, even for an empty list (index -1), so receivers see the final state.
        publishProgress(AppStatics.VEHICLES.size() - 1);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        RUNNING = false;
    }

    vehicle_positions_nominatim(Context context) {
        RUNNING = true;
        mContext = context;
    }


    /**
     * Keeps the text of the last country_code, postcode, city, village, town and road elements,
     * then builds "CC, zip place, road", preferring city over village over town. For example
     * country_code "pl", postcode "12-345", town "A" and road "B" give "PL, 12-345 A, B". Missing
     * parts are simply left out.
     */
    private String parseXML(String xml) throws IOException, XmlPullParserException {
        String tmp_country_code = "";
        String tmp_village = "";
        String tmp_zip = "";
        String tmp_city = "";
        String tmp_road = "";
        String tmp = "";
        String tmp_town = "";
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tmp = parser.getName();
                    // nextText moves the parser to the matching end tag, so a repeated element
                    // overwrites the earlier value.
                    if (tmp.equals("country_code"))
                        tmp_country_code = parser.nextText();
                    if (tmp.equals("village"))
                        tmp_village = parser.nextText();
                    if (tmp.equals("road"))
                        tmp_road = parser.nextText();
                    if (tmp.equals("postcode"))
                        tmp_zip = parser.nextText();
                    if (tmp.equals("city"))
                        tmp_city = parser.nextText();
                    if (tmp.equals("town"))
                        tmp_town = parser.nextText();
                    break;

                case XmlPullParser.END_TAG:
                    tmp = parser.getName();
                    break;

                default:
                    break;
            }
            eventType = parser.next();
        }

        // "CC, zip city|village|town, road"
        tmp = "";
        if (tmp_country_code.length() > 0)
            tmp = tmp + tmp_country_code.toUpperCase() + ", ";
        if (tmp_zip.length() > 0)
            tmp = tmp + tmp_zip + " ";
        if (tmp_city.length() > 0)
            tmp = tmp + tmp_city + ", ";
        else if (tmp_village.length() > 0)
            tmp = tmp + tmp_village + ", ";
        else if (tmp_town.length() > 0)
            tmp = tmp + tmp_town + ", ";

        if (tmp_road.length() > 0)
            tmp = tmp + tmp_road;

        // An address with none of the known parts is reported as "err", the same text as a failed
        // request.
        if (tmp.length() <= 0)
            tmp = "err";


        return tmp;
    }
}
