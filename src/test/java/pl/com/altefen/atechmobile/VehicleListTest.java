/*
 * Exercises the vehicle list reached from the map's drawer: row contents, address refreshes sent
 * by local broadcast, a text filter that runs off the main thread, and taps, swipes and long
 * presses. The helpers read rows and snapshot the adapter so a test can wait for the filter's
 * result. Toggling a row changes the shared vehicle's selected flag, which the map then reflects
 * in its marker count.
 */
package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import pl.com.altefen.atechmobile.Classes.AppStatics;

public class VehicleListTest extends AppTestBase {

    /**
     * getChildAt counts laid-out rows, so position matches the adapter position only while the
     * list is not scrolled.
     */
    static String rowText(ListView list, int position, int id) {
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    /**
     * Copies the adapter's items into a new list, a snapshot whose membership later adapter
     * changes do not alter.
     */
    static List<Object> shown(ListAdapter adapter) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    /** Types into the filter field and waits for the list that the filter, run in the background, publishes. */
    static void filter(vehiclelist activity, String text) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.list)).getAdapter();
        List<Object> before = shown(adapter);
        ((EditText) activity.findViewById(R.id.filter)).setText(text);
        // The wait ends only when the items differ from the snapshot, so a filter text that yields
        // the same rows as before would never meet the condition.
        waitUntil("filter", () -> !shown(adapter).equals(before));
        idleFor(100);
    }

    @Test
    public void listFiltersTogglesVehiclesOnTheMapAndOpensDetails() {
        monit map = loginToMonit();
        vehiclelist activity = openFromDrawer(map, R.id.drawer_vehicleslist, vehiclelist.class);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("SK 1234A", rowText(list, 0, R.id.reg_no));
        assertEquals("Kierowca: Jan Kowalski", rowText(list, 0, R.id.driver_name));
        // a new address is shown when the look-up says so
        waitUntil("first look-ups", () -> AppStatics.VEHICLES.subList(0, 3).stream().allMatch(v -> v.GEO_LOCATION.startsWith("PL, ")));
        AppStatics.VEHICLES.get(0).GEO_LOCATION = "PL, 00-950 Warszawa, ulica Testowa";
        // Only the shared VEHICLES entry is changed, so this broadcast alone must make the row
        // redraw the new address.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(AppStatics.ACTION_REFRESH_NOMINATIM));
        idleFor(100);
        assertEquals("PL, 00-950 Warszawa, ulica Testowa", rowText(list, 0, R.id.place_nominatim));

        // registration number or driver, any part, any case
        filter(activity, "nowak");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SO 9999C", rowText(list, 0, R.id.reg_no));
        filter(activity, "sk 5");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("SK 5678B", rowText(list, 0, R.id.reg_no));
        filter(activity, "");
        assertEquals(4, list.getAdapter().getCount());

        // a tap hides the vehicle from the map, and another shows it again
        press(list, 0, 0);
        assertFalse(AppStatics.VEHICLES.get(0).selected);
        // Asks the map to redraw its markers at once; with the first vehicle deselected, two
        // markers remain.
        map.refreshVehiclePositions.sendEmptyMessage(0);
        idleFor(10);
        assertEquals(2, MonitTest.markers(map).size());
        press(list, 0, 0);
        assertTrue(AppStatics.VEHICLES.get(0).selected);

        // a swipe right, or a long press, opens the details
        swipe(list, 1, 20, 250);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(vehiclelist_details.class.getName(), details.getComponent().getClassName());
        // The "position" extra carries the row index: 1 for the swiped row here, 2 for the
        // long-pressed one below.
        assertEquals(1, details.getIntExtra("position", -1));
        // After the swipe, the row's front layer is back at zero offset.
        assertEquals(0f, list.getChildAt(1).findViewById(R.id.front).getTranslationX(), 0);
        press(list, 2, 1500);
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("position", -1));
    }
}
