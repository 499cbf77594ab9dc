/*
 * Settings screen: the fragment draws the check boxes from the settings XML. The activity listens
 * on the default SharedPreferences from onCreate to onDestroy, and on each change it re-reads all
 * four boolean keys into AppSettings fields.
 */
package pl.com.altefen.atechmobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import pl.com.altefen.atechmobile.Classes.AppSettings;

/**
 * Check boxes over the default SharedPreferences; a change is also copied to AppSettings, which
 * the other screens read.
 */
public class settings extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static and public so the framework can re-create it by class name after the activity is
     * re-created.
     */
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Ustawienia");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Runs only on first creation; after re-creation the fragment manager restores the
        // fragment, and replacing it would throw away the restored one.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(R.id.settings_content, new SettingsFragment()).commit();
        }
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Mirrors the register in onCreate; without it the destroyed activity would still be
        // called on changes.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is ignored and all four are read every time; the defaults apply to keys not yet
        // stored, and the key names must match those of the settings XML to keep the screen and
        // AppSettings in step.
        AppSettings.loginRememberClient = sharedPreferences.getBoolean("login_remember_client", true);
        AppSettings.loginRememberUser = sharedPreferences.getBoolean("login_remember_user", true);
        AppSettings.loginRememberPasswd = sharedPreferences.getBoolean("login_remember_password", true);
        AppSettings.monit_time_diff = sharedPreferences.getBoolean("monit_time_diff", false);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
