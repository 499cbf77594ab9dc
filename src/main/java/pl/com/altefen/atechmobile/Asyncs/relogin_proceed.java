/*
 * Repeats the token-and-code login in the background using the names and encrypted password that
 * login_proceed stored in AppStatics, without loading vehicles or keeping server error text. The
 * result is written to AppStatics.ReloginResult and every thread waiting on
 * AppStatics.synchroReloginObject is then woken, so a waiter reads ReloginResult after wait
 * returns.
 */
package pl.com.altefen.atechmobile.Asyncs;

import android.os.AsyncTask;

import java.util.HashMap;

import org.json.JSONObject;

import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.Encryption;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;
import pl.com.altefen.atechmobile.Classes.L;
import pl.com.altefen.atechmobile.Classes.Utils;

public class relogin_proceed extends AsyncTask<Void, Void, Boolean> {

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            Boolean liveResponse = false;

            HashMap<String, String> headersParam = new HashMap<String, String>();
            headersParam.put("Accept", "application/json, text/javascript, */*; q=0.01");

            HttpPostRequest.clearCookieManager();

            HashMap<String, String> getTokenParams = new HashMap<String, String>();
            getTokenParams.put("clogin", AppStatics.LOGGED_CUSTOMER_NAME);
            getTokenParams.put("ulogin", AppStatics.LOGGED_USER_NAME);

            if (AppStatics.DEBUG) L.d("Relogin gettoken...");

            String restResponse = HttpPostRequest.performPostCall(
                    AppStatics.MAIN_URL + "/login/gettoken/",
                    "POST",
                    getTokenParams,
                    headersParam);

            // Unlike login_proceed, an err reply here is only turned into false, with no text or
            // code kept.
            if (!(restResponse != null && restResponse.length() != 0)) return false;

            JSONObject jsonMainNode = new JSONObject(restResponse);
            String token;
            if (jsonMainNode.has("err")) {
                return false;
            } else if (jsonMainNode.has("token")) {
                token = jsonMainNode.getString("token");
            } else {
                return false;
            }

            if (AppStatics.DEBUG) L.d("Relogin...");

            Encryption encryptor = new Encryption();

            HashMap<String, String> loginParams = new HashMap<String, String>();
            loginParams.put("clogin", AppStatics.LOGGED_CUSTOMER_NAME);
            loginParams.put("ulogin", AppStatics.LOGGED_USER_NAME);
            // The stored password is decrypted with the same key string login_proceed used to
            // encrypt it, so the code matches what a fresh login with the same credentials would
            // send.
            loginParams.put("code",
                    Utils.getLoginCode(
                            token,
                            AppStatics.LOGGED_CUSTOMER_NAME,
                            AppStatics.LOGGED_USER_NAME,
                            encryptor.decrypt("ENCRYPTION_KEY_PLACEHOLDER", AppStatics.LOGGED_USER_PASSWD)
                    )
            );

            restResponse = HttpPostRequest.performPostCall(
                    AppStatics.MAIN_URL + "/login/",
                    "POST",
                    loginParams,
                    headersParam);

            liveResponse = false;
            // A reply that is not a JSON object throws and the outer catch returns false.
            jsonMainNode = new JSONObject(restResponse);
            if (jsonMainNode.has("err")) {
                return false;
            } else {
                if (jsonMainNode.has("ok")) {
                    if (jsonMainNode.getString("ok").equals("1")) {
                        liveResponse = true;
                    }
                }
            }

            return liveResponse;
        }
        catch (Exception ex) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean liveResponse) {
        L.d("Relogin status = " + liveResponse);
        // Set before notifyAll so a woken waiter reads this run's result.
        AppStatics.ReloginResult = liveResponse;
        synchronized (AppStatics.synchroReloginObject) {
            AppStatics.synchroReloginObject.notifyAll();
        }
    }
}
