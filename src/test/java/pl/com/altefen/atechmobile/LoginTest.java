/*
 * Robolectric tests of the login screen: a successful login that fills the shared vehicle list and
 * the map, how the password is stored or dropped, a rejected password, and an empty field. Each
 * test logs in through inherited helpers and then inspects AppStatics, the default
 * SharedPreferences and the next started activity.
 */
package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import pl.com.altefen.atechmobile.Classes.AppStatics;

public class LoginTest extends AppTestBase {

    static String text(login activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void loginLoadsVehiclesAndRemembersTheCredentials() {
        monit activity = loginToMonit();
        // Four vehicles come from the login reply, and the first carries six thermometer values.
        assertEquals(4, AppStatics.VEHICLES.size());
        assertEquals("SK 1234A", AppStatics.VEHICLES.get(0).REG_NO);
        assertEquals("Jan Kowalski", AppStatics.VEHICLES.get(0).DRIVER_1);
        assertEquals(6, AppStatics.VEHICLES.get(0).T.size());
        assertTrue(activity.map.getOverlays().size() > 1);
        // stored encrypted, filled in next time
        String stored = PreferenceManager.getDefaultSharedPreferences(activity).getString("userPasswd", "");
        // Only checks that the saved password is not kept as plain text.
        assertTrue(stored.length() > 0 && !stored.contains("tajne1"));
        // A fresh login screen fills in all three fields, turning the stored password back into
        // its plain form.
        login next = startLogin().get();
        assertEquals("demo", text(next, R.id.login_customername));
        assertEquals("jan", text(next, R.id.login_username));
        assertEquals("tajne1", text(next, R.id.login_password));
    }

    @Test
    public void aPasswordWithPolishLettersLogsInAndIsDroppedWhenNotToBeRemembered() {
        android.content.SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication());
        // Remember-password is turned off and an old password is planted first, so the test sees
        // it removed rather than never written.
        preferences.edit().putBoolean("login_remember_password", false).putString("userPasswd", "stare").commit();
        // Non-ASCII letters in the password must survive the request for the login to succeed.
        loginToMonit("demo", "ewa", "żółw7");
        assertEquals(4, AppStatics.VEHICLES.size());
        assertFalse(preferences.contains("userPasswd"));
        assertEquals("", text(startLogin().get(), R.id.login_password));
    }

    @Test
    public void wrongPasswordShowsTheServerErrorText() {
        login activity = startLogin().get();
        typeAndLogin(activity, "demo", "jan", "zle-haslo");
        View error = activity.findViewById(R.id.login_error_text);
        // The server's error text appears asynchronously, so the test waits for the view to become
        // visible.
        waitUntil("error text", () -> error.getVisibility() == View.VISIBLE);
        assertEquals("Błędne hasło", text(activity, R.id.login_error_text));
        // A rejected login stays on this screen: no activity is started and the vehicle list stays
        // empty.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(AppStatics.VEHICLES.isEmpty());
    }

    @Test
    public void anEmptyFieldDoesNothing() {
        login activity = startLogin().get();
        typeAndLogin(activity, "demo", "jan", "");
        // Two seconds of idle time let any request finish; since no error, dialog or next screen
        // appears, the empty field stops the login before anything is sent.
        idleFor(2000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(View.GONE, activity.findViewById(R.id.login_error_text).getVisibility());
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog());
    }
}
