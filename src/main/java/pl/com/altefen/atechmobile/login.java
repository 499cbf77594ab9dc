/*
 * Collects customer name, user name and password, prefilling them from encrypted values in the
 * default SharedPreferences. The login button passes the field texts to login_proceed, which
 * answers through loginResultHandler. On success the values are encrypted and stored (the password
 * only while remembering it is on), the user name goes into AppStatics, and monit replaces this
 * screen. On failure the error text is shown. onCreate also redirects osmdroid's storage on API 30
 * and later and requests write storage permission when it is missing.
 */
package pl.com.altefen.atechmobile;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import org.osmdroid.config.Configuration;
import org.osmdroid.config.IConfigurationProvider;

import pl.com.altefen.atechmobile.Asyncs.login_proceed;
import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.Encryption;
import pl.com.altefen.atechmobile.Classes.Utils;

public class login extends AppCompatActivity {

    Context mContext;
    /**
     * elapsedRealtime of the last tap that started a login; starting at 0 lets the first tap
     * through.
     */
    private long mLastClickTime = 0;

    //Fields for reading preferences
    String CUSTOMER_NAME = "";
    /**
     * These hold the stored, still encrypted, strings until onCreate decrypts them. The login tap
     * overwrites all three with the field texts, which are what get saved on success.
     */
    String USER_NAME = "";
    String PASSWORD = "";

    private static final int REQUEST_CODE_LOCATION = 1;
    private static final int REQUEST_WRITE_STORAGE = 112;

    private final Handler loginResultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            // Defaults make a missing key count as a failed login with empty error text.
            String ERR_TEXT = b.getString("ERR_TEXT", "");
            String ERR_CODE = b.getString("ERR_CODE", "");
            Boolean result = b.getBoolean("RESULT", false);

            if (result) {
                Encryption encryption = new Encryption();
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(login.this);
                // Customer and user name are saved on every successful login whatever the remember
                // flags say. The flags only decide whether onCreate shows them. Encryption uses
                // the same key that decrypt uses in onCreate.
                sharedPreferences.edit().putString("customerName", encryption.encrypt("KEY_HERE", CUSTOMER_NAME)).apply();
                sharedPreferences.edit().putString("userName", encryption.encrypt("KEY_HERE", USER_NAME)).apply();
                // With password remembering off, any previously saved password is deleted at the
                // next successful login.
                if (AppSettings.loginRememberPasswd)
                    sharedPreferences.edit().putString("userPasswd", encryption.encrypt("KEY_HERE", PASSWORD)).apply();
                else
                    sharedPreferences.edit().remove("userPasswd").apply();

                AppStatics.LOGGED_USER_NAME = USER_NAME;

                Intent intent = new Intent(login.this, monit.class);
                startActivity(intent);
                // Finishing removes the login screen, so Back from monit does not return here.
                finish();
            }
            else {
                findViewById(R.id.login_error_text).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.login_error_text)).setText(ERR_TEXT);
            }

            // Returning true marks the message as handled.
            return true;
        }
    });

    /**
     * Sets the base path to cacheDir/osmdroid and builds the tile cache path,
     * cacheDir/osmdroid/tiles, from the base path just set. The context argument is not used; the
     * activity's own cache directory is read.
     */
    private void OsmDroidFix(ContextWrapper context) {
        // From API 30 on, osmdroid keeps its base path and tile cache in the app cache directory
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }
        IConfigurationProvider osmConf = Configuration.getInstance();
        File basePath = new File(getCacheDir().getAbsolutePath(), "osmdroid");
        osmConf.setOsmdroidBasePath(basePath);
        File tileCache = new File(osmConf.getOsmdroidBasePath().getAbsolutePath(), "tiles");
        osmConf.setOsmdroidTileCache(tileCache);
    }
    
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean permissionCheck;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        // Runs early in onCreate so osmdroid's paths are set before later screens create a
        // MapView.
        OsmDroidFix(this);
        Encryption encryption = new Encryption();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(login.this);
        CUSTOMER_NAME = sharedPreferences.getString("customerName", "");
        USER_NAME = sharedPreferences.getString("userName", "");
        PASSWORD = sharedPreferences.getString("userPasswd", "");

        // Each remember flag defaults to true when it has never been stored.
        AppSettings.loginRememberClient = sharedPreferences.getBoolean("login_remember_client", true);
        AppSettings.loginRememberUser = sharedPreferences.getBoolean("login_remember_user", true);
        AppSettings.loginRememberPasswd = sharedPreferences.getBoolean("login_remember_password", true);

        // A saved value is decrypted and shown only when its remember flag is on and something was
        // stored. Otherwise the field stays empty.
        if (AppSettings.loginRememberClient && CUSTOMER_NAME.length() > 0) {
            CUSTOMER_NAME = encryption.decrypt("KEY_HERE", CUSTOMER_NAME);
            ((TextView) findViewById(R.id.login_customername)).setText(CUSTOMER_NAME);
        }

        if (AppSettings.loginRememberUser && USER_NAME.length() > 0) {
            USER_NAME = encryption.decrypt("KEY_HERE", USER_NAME);
            ((TextView) findViewById(R.id.login_username)).setText(USER_NAME);
        }

        if (AppSettings.loginRememberPasswd && PASSWORD.length() > 0) {
            PASSWORD = encryption.decrypt("KEY_HERE", PASSWORD);
            ((TextView) findViewById(R.id.login_password)).setText(PASSWORD);
        }

        View.OnClickListener ocl = new View.OnClickListener() {
            public void onClick(View v) {
                Utils.hideKeyboard(login.this);
                CUSTOMER_NAME = ((TextView) findViewById(R.id.login_customername)).getText().toString();
                USER_NAME = ((TextView) findViewById(R.id.login_username)).getText().toString();
                PASSWORD = ((TextView) findViewById(R.id.login_password)).getText().toString();
                // All three fields must be non-empty. An empty field makes the tap do nothing,
                // with no message.
                if (CUSTOMER_NAME.length() != 0 && USER_NAME.length() != 0 && PASSWORD.length() != 0) {
                    // Ignore repeated taps within one second
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                        return;
                    }
                    // The timestamp moves only for taps that start a login, so taps rejected
                    // inside the window do not extend it.
                    mLastClickTime = SystemClock.elapsedRealtime();

                    login_proceed loginProc = new login_proceed(login.this, loginResultHandler);
                    // The arguments go to login_proceed in the order customer, user, password.
                    loginProc.execute(CUSTOMER_NAME, USER_NAME, PASSWORD);
                }
            }
        };

        findViewById(R.id.login_proceed).setOnClickListener(ocl);

        mContext = getApplicationContext();
        // Write storage is requested only when not already granted. The login flow does not wait
        // for or depend on the answer.
        int permissionStorageCheck = ContextCompat.checkSelfPermission(mContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionCheck = (permissionStorageCheck == PackageManager.PERMISSION_GRANTED);
        if (!permissionCheck) {
            ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_STORAGE);
        }
    }
}
