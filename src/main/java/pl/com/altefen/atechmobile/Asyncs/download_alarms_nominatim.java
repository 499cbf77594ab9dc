/*
 * Fills in a readable address for each alarm in AppStatics.ALARMS. It sends the alarm's start
 * coordinates to a reverse lookup endpoint and condenses the XML reply with parseXML. Alarms whose
 * coordinates match those of their last completed lookup are skipped, so runs after each alarm
 * download only query new or moved alarms. The static RUNNING flag, read by download_alarms, is
 * true from construction until onPostExecute.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.os.AsyncTask;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import pl.com.altefen.atechmobile.Classes.AlarmClass;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpSimplePostRequest;
import pl.com.altefen.atechmobile.Classes.L;

public class download_alarms_nominatim extends AsyncTask<Void, Integer, Void> {

    static Boolean RUNNING = false;

    download_alarms_nominatim() {
        RUNNING = true;
    }

    @Override
    protected Void doInBackground(Void... params) {

        if (AppStatics.DEBUG) L.d("Getting alarm nominatim names...");
        // The size is re-read on each pass, so alarms appended by a concurrent download while this
        // runs are still visited.
        for (int i = 0; i < AppStatics.ALARMS.size(); i++) {
            // The alarm is taken under the lock that download_alarms holds while it adds and
            // sorts, and the address is written to that alarm, wherever the sort has moved it.
            AlarmClass ac;
            synchronized (AppStatics.synchroAlarmObject) {
                ac = AppStatics.ALARMS.get(i);
            }
            // LON_PREV and LAT_PREV are only updated when the request and parse finish without
            // exception, so a failed lookup is retried on the next run. A reply with no usable
            // address parts stores "err" but still counts as done.
            if (ac.LON_BEGIN != ac.LON_PREV || ac.LAT_BEGIN != ac.LAT_PREV) {
                try {

                    String json = HttpSimplePostRequest.performPostCall("https://nominatim.tracker.example/nominatim/reverse.php?format=xml&lat=" + Double.toString(ac.LAT_BEGIN).replace(',', '.') + "&lon=" + Double.toString(ac.LON_BEGIN).replace(',', '.') + "&zoom=18&addressdetails=1", "GET", null);
                    ac.GEO_LOCATION = parseXML(json);

                    ac.LON_PREV = ac.LON_BEGIN;
                    ac.LAT_PREV = ac.LAT_BEGIN;
                } catch (Exception e) {
                    // A failure marks the address as "err" and leaves the previous coordinates
                    // untouched.
                    ac.GEO_LOCATION = "err";
                    if (AppStatics.DEBUG) L.e("ERR geting alarm nominatim: " + e.toString());
                }

                try {
                    // Pauses 100 ms after every lookup, successful or not, to space out requests;
                    // skipped alarms cause no pause.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        RUNNING = false;
    }


    /**
     * Walks the XML events and keeps the text of the country_code, postcode, city, village, town
     * and road elements wherever they appear; if a tag repeats, its last value wins.
     */
    private String parseXML(String response) throws IOException, XmlPullParserException {


        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(response));
        int eventType = parser.getEventType();

        String data = "";
        String country_code = "";
        String village = "";
        String road = "";
        String postcode = "";
        String city = "";
        String town = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {
            String name=null;
            switch (eventType){
                case XmlPullParser.START_TAG:
                    name = parser.getName();
                    if (name.equals("country_code")){
                        country_code = parser.nextText();
                    }
                    if (name.equals("village")) {
                        village = parser.nextText();
                    }
                    if (name.equals("road")) {
                        road = parser.nextText();
                    }
                    if (name.equals("postcode")) {
                        postcode = parser.nextText();
                    }
                    if (name.equals("city")) {
                        city = parser.nextText();
                    }
                    if (name.equals("town")) {
                        town = parser.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    name = parser.getName();
                    break;
            }
            eventType = parser.next();
        }

        // The result is built as "CC, postcode place, road", preferring city over village over
        // town. For example, country_code de, postcode 12345, town Lindenau and road Hauptstrasse
        // give "DE, 12345 Lindenau, Hauptstrasse". A trailing separator remains when road is
        // absent.
        if (country_code.length() > 0) data += country_code.toUpperCase() + ", ";
        if (postcode.length() > 0) data += postcode + " ";
        if (city.length() > 0) data += city + ", ";
        else if (village.length() > 0) data += village + ", ";
        else if (town.length() > 0) data += town + ", ";
        if (road.length() > 0) data += road;

        // No usable part at all yields "err", the same marker used for a failed request.
        if (data.length() <= 0) data = "err";

        return data;

    }

}
