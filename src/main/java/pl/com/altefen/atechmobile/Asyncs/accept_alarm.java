/*
 * Sends an alarm acceptance to the server in the background while a progress dialog that cannot be
 * cancelled blocks the screen, then reports the outcome to the caller's Handler. doInBackground
 * reads the alarm's ID, notice and list position from the first parameter, posts the ID and
 * notice, and turns the JSON reply into true or false. onPostExecute closes the dialog and sends a
 * Message whose bundle carries "result" and "position". A server error text is left in the static
 * info_error for the caller to read.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

import org.json.JSONObject;

import pl.com.altefen.atechmobile.Classes.AlarmAcceptClass;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.L;

public class accept_alarm extends AsyncTask<AlarmAcceptClass, Void, Boolean> {

    private Context mContext;
    private Handler resultHandler;
    /**
     * List position copied from the request in doInBackground and echoed back in the message, so
     * the handler can find the row that was accepted.
     */
    private int POSITION;
    /**
     * Static, so it keeps the text of the last "err" reply across tasks. It is not reset on
     * success or on an exception, so it only describes the current call when result is false
     * because of such a reply.
     */
    public static String info_error = "";
    ProgressDialog pd;

    public accept_alarm(Context _context, Handler _handler) {
        this.mContext = _context;
        resultHandler = _handler;
    }

    @Override
    protected void onPreExecute() {

        pd = new ProgressDialog(mContext);
        pd.setTitle("Akceptacja alarmu");
        pd.setMessage("Proszę czekać...");
        pd.setCancelable(false);
        pd.setIndeterminate(true);
        pd.show();
    }

    @Override
    protected Boolean doInBackground(AlarmAcceptClass... params) {

        if (AppStatics.DEBUG) L.d("accepting ALARM...");

        try {
            AlarmAcceptClass aac = params[0];
            POSITION = aac.POSITION;

            HashMap<String, String> postChoicesMap = new HashMap<String, String>();
            postChoicesMap.put("alarms", aac.ID);
            postChoicesMap.put("description", aac.NOTICE);

            HashMap<String, String> headersz = new HashMap<String, String>();
            headersz.put("Accept", "application/json, text/javascript, */*; q=0.01");

            String fakeJson = HttpPostRequest.performPostCall(AppStatics.ALARMS_ACCEPT_URL, "POST", postChoicesMap, headersz);
            JSONObject rootjson = new JSONObject(fakeJson);

            // A reply carrying an "err" key counts as failure; any other JSON object that parses
            // counts as success, whatever else it contains.
            if (rootjson.has("err")) {
                info_error = rootjson.getString("err");
                return false;
            } else {
                return true;
            }

        } catch (Exception e) {
            // Network errors and replies that are not a JSON object end here and also yield false,
            // leaving info_error as it was.
            if (AppStatics.DEBUG) L.e("ERR on accepting alarm: " + e.toString());

            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Closes the dialog shown in onPreExecute before the result is handed to the handler.
        pd.cancel();
        Bundle bundle = new Bundle();
        bundle.putBoolean("result", result);
        bundle.putInt("position", POSITION);
        Message msg = Message.obtain();
        msg.setData(bundle);
        resultHandler.sendMessage(msg);
    }

}
