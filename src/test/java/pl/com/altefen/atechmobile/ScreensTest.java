/*
 * Drives the settings and help screens after a login to the map screen, and checks that preference
 * changes reach other screens: the time-difference option turns the vehicle list's date column
 * into a minutes text, and the remember-password option leaves only the user name filled on a
 * fresh login screen.
 */
package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.Preference;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.AppStatics;

public class ScreensTest extends AppTestBase {

    /** A tap on the settings row of the given key. */
    static void toggle(settings activity, String key) {
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
                press(list, i, 0);
                return;
            }
        }
        throw new AssertionError("no setting " + key);
    }

    @Test
    public void settingsChangeTheListDatesAndTheRememberedLogin() {
        monit map = loginToMonit();
        settings activity = openFromDrawer(map, R.id.drawer_settings, settings.class);
        idleFor(100);
        toggle(activity, "monit_time_diff");
        toggle(activity, "login_remember_password");
        assertTrue(AppSettings.monit_time_diff);

        vehiclelist list = openFromDrawer(map, R.id.drawer_vehicleslist, vehiclelist.class);
        ListView rows = list.findViewById(R.id.list);
        String shown = ((TextView) rows.getChildAt(0).findViewById(R.id.point_date)).getText().toString();
        assertEquals(AppStatics.VEHICLES.get(0).TIME_DIFF_STR, shown);
        assertTrue(shown.endsWith(" min"));

        // A new login screen shows what the changed setting kept: the name survives, the password
        // does not.
        login next = startLogin().get();
        assertEquals("jan", LoginTest.text(next, R.id.login_username));
        assertEquals("", LoginTest.text(next, R.id.login_password));
    }

    @Test
    public void helpShowsTheVersion() {
        help activity = openFromDrawer(loginToMonit(), R.id.drawer_help, help.class);
        assertEquals("Wersja 1.5.9", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }
}
