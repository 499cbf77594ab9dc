/*
 * Logs a user in against the server in three POST steps on a background thread and, on success,
 * loads the account's vehicle list. doInBackground first asks /login/gettoken/ for a token, then
 * sends /login/ a code built by Utils.getLoginCode from that token and the three credentials, then
 * fetches /monit/ and turns each element of its "m" array into a VehicleClass appended to
 * AppStatics.VEHICLES. The customer name, user name and Encryption-encrypted password are left in
 * AppStatics fields, where relogin_proceed later reads them back. onPreExecute shows a blocking
 * progress dialog, and onPostExecute closes it and posts the result with any server error text and
 * code to the Handler given to the constructor.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.Encryption;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.L;
import pl.com.altefen.atechmobile.Classes.Utils;
import pl.com.altefen.atechmobile.Classes.VehicleClass;

/**
 * The Boolean result is true only when /login/ answers ok "1" and the /monit/ answer has no err
 * object and carries an "m" array.
 */
public class login_proceed extends AsyncTask<String, Void, Boolean> {

    private Context mContext;
    private ProgressDialog pDialog;
    private Handler resultHandler;
    /**
     * Both error fields are filled from the server's err object by whichever step fails, and are
     * read in onPostExecute after the background work ends.
     */
    private String error_code;
    private String error_text;

    /**
     * Expects credentials[0] as the customer login, credentials[1] as the user login and
     * credentials[2] as the password.
     * Fewer elements throw, and the outer catch turns that into false.
     */
    @Override
    protected Boolean doInBackground(String... credentials) {
        try {
            Boolean liveResponse = false;
            // Reset at the start of each run so a failure that never sees an err object reports
            // empty strings rather than text left from an earlier run.
            error_text = "";
            error_code = "";

            HashMap<String, String> headersParam = new HashMap<String, String>();
            headersParam.put("Accept", "application/json, text/javascript, */*; q=0.01");

            // Reset before the first request so the token, login and /monit/ calls run as one
            // fresh sequence through HttpPostRequest.
            HttpPostRequest.clearCookieManager();

            HashMap<String, String> getTokenParams = new HashMap<String, String>();
            getTokenParams.put("clogin", credentials[0]);
            getTokenParams.put("ulogin", credentials[1]);

            if (AppStatics.DEBUG) L.d("Login gettoken...");

            String restResponse = HttpPostRequest.performPostCall(
                    AppStatics.MAIN_URL + "/login/gettoken/",
                    "POST",
                    getTokenParams,
                    headersParam);

            // A null or empty token reply ends the run with false and empty error fields, so the
            // caller gets RESULT false with no message.
            if (!(restResponse != null && restResponse.length() != 0)) return false;

            JSONObject jsonMainNode = new JSONObject(restResponse);
            String token;
            // Only err.global is required; a missing err.code leaves error_code empty, while a
            // missing global makes getString throw and the outer catch return false.
            if (jsonMainNode.has("err")) {
                error_text = jsonMainNode.getJSONObject("err").getString("global");
                if(jsonMainNode.getJSONObject("err").has("code")) {
                    error_code = jsonMainNode.getJSONObject("err").getString("code");
                }
                return false;
            } else if (jsonMainNode.has("token")) {
                token = jsonMainNode.getString("token");
            } else {
                // A reply with neither err nor token is treated as a failed login without error
                // text.
                return false;
            }

            if (AppStatics.DEBUG) L.d("Login...");
            HashMap<String, String> loginParams = new HashMap<String, String>();
            loginParams.put("clogin", credentials[0]);
            loginParams.put("ulogin", credentials[1]);
            // The password is sent only inside this code, never as a parameter of its own.
            loginParams.put("code", Utils.getLoginCode(token, credentials[0], credentials[1], credentials[2]));

            restResponse = HttpPostRequest.performPostCall(
                    AppStatics.MAIN_URL + "/login/",
                    "POST",
                    loginParams,
                    headersParam);

            liveResponse = false;
            // This reply is not checked for null or empty; text that is not a JSON object throws
            // and the outer catch returns false.
            jsonMainNode = new JSONObject(restResponse);
            if (jsonMainNode.has("err")) {
                error_text = jsonMainNode.getJSONObject("err").getString("global");
                if(jsonMainNode.getJSONObject("err").has("code")) {
                    error_code = jsonMainNode.getJSONObject("err").getString("code");
                }
                return liveResponse;
            } else {
                // A missing ok, or any ok value other than "1", leaves liveResponse false, so the
                // run returns false with empty error fields.
                if (jsonMainNode.has("ok")) {
                    if (jsonMainNode.getString("ok").equals("1")) {
                        liveResponse = true;
                    }
                }
            }

            if (liveResponse) {

                Encryption encryptor = new Encryption();

                // These are stored before /monit/ is called, so they stay set even when the
                // vehicle fetch that follows fails and the run returns false.
                AppStatics.LOGGED_CUSTOMER_NAME = credentials[0];
                AppStatics.LOGGED_USER_NAME = credentials[1];
                AppStatics.LOGGED_USER_PASSWD = encryptor.encrypt("ENCRYPTION_KEY_PLACEHOLDER", credentials[2]);

                if (AppStatics.DEBUG) L.d("Login lastpos...");
                // Sent with no parameters, so this request relies on the state HttpPostRequest
                // keeps from the login calls above.
                restResponse = HttpPostRequest.performPostCall(
                        AppStatics.MAIN_URL + "/monit/",
                        "POST",
                        new HashMap<String, String>(),
                        headersParam);

                if (AppStatics.DEBUG) L.d("Login finished.");

                jsonMainNode = new JSONObject(restResponse);
                if (jsonMainNode.has("err")) {
                    error_text = jsonMainNode.getJSONObject("err").getString("global");
                    if(jsonMainNode.getJSONObject("err").has("code")) {
                        error_code = jsonMainNode.getJSONObject("err").getString("code");
                    }
                    return false;
                }
                else {
                    // A reply without an "m" array throws here and the outer catch returns false,
                    // though the login data above is already stored.
                    JSONArray jsonMObjsNode = jsonMainNode.getJSONArray("m");

                    for(int i=0; i < jsonMObjsNode.length(); i++) {

                        // Each vehicle has its own catch, so one malformed entry is logged and
                        // skipped while the rest are still added.
                        try {
                            JSONObject jsonVehicleObj = jsonMObjsNode.getJSONObject(i);

                            VehicleClass vehicleClass = new VehicleClass();

                            if (jsonVehicleObj.has("id")) {
                                vehicleClass.VEHICLE_ID = jsonVehicleObj.getString("id");
                            }
                            if (jsonVehicleObj.has("regno")) {
                                vehicleClass.REG_NO = jsonVehicleObj.getString("regno");
                            }
                            if (jsonVehicleObj.has("dd")) {
                                vehicleClass.TIME_DIFF_STR = jsonVehicleObj.getString("dd");
                            }
                            // Keys checked only with has() throw on an explicit JSON null, which
                            // skips the whole vehicle; dt, lat and lon are the only ones that also
                            // check isNull.
                            if (jsonVehicleObj.has("v")) {
                                vehicleClass.VELOCITY = jsonVehicleObj.getInt("v");
                            }
                            if (jsonVehicleObj.has("dt") && !jsonVehicleObj.isNull("dt")) {
                                vehicleClass.POINT_DATE = jsonVehicleObj.getString("dt");
                            }
                            if (jsonVehicleObj.has("lat") && !jsonVehicleObj.isNull("lat")) {
                                vehicleClass.LAT = jsonVehicleObj.getDouble("lat");
                            }
                            if (jsonVehicleObj.has("lon") && !jsonVehicleObj.isNull("lon")) {
                                vehicleClass.LON = jsonVehicleObj.getDouble("lon");
                            }
                            if (jsonVehicleObj.has("r")) {
                                vehicleClass.ENGINE_SPEED = jsonVehicleObj.getInt("r");
                            }
                            if (jsonVehicleObj.has("ckm")) {
                                vehicleClass.COUNTER_KM = jsonVehicleObj.getInt("ckm");
                            }
                            if (jsonVehicleObj.has("al")) {
                                vehicleClass.BATTERY_VOLTAGE = jsonVehicleObj.getDouble("al");
                            }
                            if (jsonVehicleObj.has("azh")) {
                                vehicleClass.AZIMUTH = jsonVehicleObj.getInt("azh");
                            }
                            // A driver id of -1 marks a vehicle with no such driver in the reply.
                            if (jsonVehicleObj.has("did")) {
                                vehicleClass.DRIVER_1_ID = jsonVehicleObj.getInt("did");
                            } else {
                                vehicleClass.DRIVER_1_ID = -1;
                            }
                            if (jsonVehicleObj.has("did2")) {
                                vehicleClass.DRIVER_2_ID = jsonVehicleObj.getInt("did2");
                            } else {
                                vehicleClass.DRIVER_2_ID = -1;
                            }

                            // reverse the azimuth direction, shift it by 180 degrees and keep it below 360
                            vehicleClass.AZIMUTH = 270 - vehicleClass.AZIMUTH + 270;
                            // The step above computes 540 minus the azimuth, and one subtraction
                            // brings it into range: 0 becomes 540 and then 180, 90 becomes 450 and
                            // then 90, and 200 becomes 340 and stays.
                            if (vehicleClass.AZIMUTH >= 360) {
                                vehicleClass.AZIMUTH -= 360;
                            }

                            if (jsonVehicleObj.has("d1")) {
                                vehicleClass.DRIVER_1 = jsonVehicleObj.getString("d1");
                            }
                            if (jsonVehicleObj.has("d1p")) {
                                vehicleClass.DRIVER_1_PHONE = jsonVehicleObj.getString("d1p");
                            }
                            if (jsonVehicleObj.has("d2")) {
                                vehicleClass.DRIVER_2 = jsonVehicleObj.getString("d2");
                            }
                            if (jsonVehicleObj.has("bp")) {
                                vehicleClass.PHONE_SERVICE = jsonVehicleObj.getString("bp");
                            }
                            if (jsonVehicleObj.has("n")) {
                                vehicleClass.NOTICE = jsonVehicleObj.getString("n");
                            }
                            if (jsonVehicleObj.has("an")) {
                                vehicleClass.ALARMS_NO = jsonVehicleObj.getInt("an");
                            }
                            if (jsonVehicleObj.has("pow")) {
                                // pow and key are true only for the value 1, while ant is true for
                                // any value above 0.
                                vehicleClass.BATTERY_EXISTS = jsonVehicleObj.getInt("pow") == 1;
                            }
                            if (jsonVehicleObj.has("ant")) {
                                vehicleClass.GPS_ERROR = jsonVehicleObj.getInt("ant") > 0;
                            }
                            if (jsonVehicleObj.has("key")) {
                                vehicleClass.KEY_EXISTS = jsonVehicleObj.getInt("key") == 1;
                            }
                            if (jsonVehicleObj.has("f")) {
                                vehicleClass.FUEL_LEVEL_CALC = jsonVehicleObj.getInt("f");
                            }

                            // A new list is always set, so T is never null even when the reply has
                            // no sensors.
                            vehicleClass.T = new ArrayList<VehicleClass.THERM_INFO>();

                            // temperature sensors t1..t16 with optional descriptions td1..td16
                            for(int j = 1; j < 17; j++) {
                                // Only sensors present in the reply are added, so list positions
                                // need not match sensor numbers: with t1 and t5 present the list
                                // holds two entries, and t5 without td5 is labelled "T5".
                                if(jsonVehicleObj.has("t" + j)) {
                                    vehicleClass.T.add(new VehicleClass.THERM_INFO(jsonVehicleObj.getDouble("t"+j),
                                            jsonVehicleObj.has("td"+j) ? jsonVehicleObj.getString("td"+j) : "T"+j));
                                }
                            }

                            // -1 marks an input or output that the reply does not report.
                            vehicleClass.INOUT_1 = jsonVehicleObj.has("i1") ? jsonVehicleObj.getInt("i1") : -1;
                            vehicleClass.INOUT_2 = jsonVehicleObj.has("i2") ? jsonVehicleObj.getInt("i2") : -1;
                            vehicleClass.INOUT_3 = jsonVehicleObj.has("i3") ? jsonVehicleObj.getInt("i3") : -1;
                            vehicleClass.INOUT_4 = jsonVehicleObj.has("i4") ? jsonVehicleObj.getInt("i4") : -1;
                            vehicleClass.OUTPUT_1 = jsonVehicleObj.has("o1") ? jsonVehicleObj.getInt("o1") : -1;
                            vehicleClass.OUTPUT_2 = jsonVehicleObj.has("o2") ? jsonVehicleObj.getInt("o2") : -1;
                            vehicleClass.OUTPUT_3 = jsonVehicleObj.has("o3") ? jsonVehicleObj.getInt("o3") : -1;
                            vehicleClass.OUTPUT_4 = jsonVehicleObj.has("o4") ? jsonVehicleObj.getInt("o4") : -1;
                            // Missing descriptions fall back to a numbered default label per
                            // output and input.
                            vehicleClass.OUTPUT_1_DESC = jsonVehicleObj.has("od1") ? jsonVehicleObj.getString("od1") : "Wyjście 1";
                            vehicleClass.OUTPUT_2_DESC = jsonVehicleObj.has("od2") ? jsonVehicleObj.getString("od2") : "Wyjście 2";
                            vehicleClass.OUTPUT_3_DESC = jsonVehicleObj.has("od3") ? jsonVehicleObj.getString("od3") : "Wyjście 3";
                            vehicleClass.OUTPUT_4_DESC = jsonVehicleObj.has("od4") ? jsonVehicleObj.getString("od4") : "Wyjście 4";
                            vehicleClass.INPUT_1_DESC = jsonVehicleObj.has("id1") ? jsonVehicleObj.getString("id1") : "Wejście 1";
                            vehicleClass.INPUT_2_DESC = jsonVehicleObj.has("id2") ? jsonVehicleObj.getString("id2") : "Wejście 2";
                            vehicleClass.INPUT_3_DESC = jsonVehicleObj.has("id3") ? jsonVehicleObj.getString("id3") : "Wejście 3";
                            vehicleClass.INPUT_4_DESC = jsonVehicleObj.has("id4") ? jsonVehicleObj.getString("id4") : "Wejście 4";
                            vehicleClass.INPUT_5_DESC = jsonVehicleObj.has("id5") ? jsonVehicleObj.getString("id5") : "Wejście 5";
                            vehicleClass.INPUT_6_DESC = jsonVehicleObj.has("id6") ? jsonVehicleObj.getString("id6") : "Wejście 6";
                            vehicleClass.INPUT_7_DESC = jsonVehicleObj.has("id7") ? jsonVehicleObj.getString("id7") : "Wejście 7";
                            vehicleClass.INPUT_8_DESC = jsonVehicleObj.has("id8") ? jsonVehicleObj.getString("id8") : "Wejście 8";
                            // Defaults when absent: vehicle type 1, battery percentage -1 and
                            // time_diff_type 0.
                            vehicleClass.VEHICLE_TYPE_ID = jsonVehicleObj.has("vtp") ? jsonVehicleObj.getInt("vtp") : 1;
                            vehicleClass.BATTERY_LEVEL_PERCENT = jsonVehicleObj.has("alp") ? jsonVehicleObj.getInt("alp") : -1;
                            vehicleClass.time_diff_type = jsonVehicleObj.has("s") ? jsonVehicleObj.getInt("s") : 0;

                            // Vehicles are appended; nothing in this method empties the shared
                            // list first.
                            AppStatics.VEHICLES.add(vehicleClass);
                        } catch(JSONException jsonException) {
                            if (AppStatics.DEBUG) L.e( jsonException.toString() );
                        }
                    }

                    // Set once after the loop, even when some vehicles were skipped.
                    AppStatics.lastRefreshDate = Calendar.getInstance().getTimeInMillis();
                }

                return liveResponse;
            }
            else return false;
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean liveResponse) {
        // The dialog was created in onPreExecute, which AsyncTask runs before the background work,
        // so it exists by the time this runs.
        pDialog.cancel();
        // The receiving Handler reads the outcome from the ERR_TEXT, ERR_CODE and RESULT keys of
        // the message data.
        Message m = Message.obtain();
        Bundle bd = new Bundle();
        bd.putString("ERR_TEXT", error_text);
        bd.putString("ERR_CODE", error_code);
        bd.putBoolean("RESULT", liveResponse);
        m.setData(bd);
        resultHandler.sendMessage(m);
    }

    /**
     * The context is used only to build the progress dialog, and the handler receives the result
     * message.
     */
    public login_proceed(Context mContext, Handler resHandler)
    {
        this.mContext = mContext;
        this.resultHandler = resHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pDialog = new ProgressDialog(mContext);
        pDialog.setTitle("Logowanie");
        pDialog.setMessage("Trwa logowanie do programu...");
        pDialog.setIndeterminate(false);
        // Not cancelable, so the user cannot dismiss the dialog while the three requests run.
        pDialog.setCancelable(false);
        pDialog.show();
    }
}
