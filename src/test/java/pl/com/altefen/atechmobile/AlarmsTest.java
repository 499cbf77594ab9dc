/*
 * Tests the alarms feature end to end on Robolectric. They cover the download and its merge into
 * AppStatics.ALARMS, the alarm list and its map marker, swiping a row open to accept or call,
 * accepting with a notice, a refused accept, and the filter by registration number. Each test logs
 * in through AppTestBase, waits for the alarms and their addresses, then drives the screens with
 * the base class's touch helpers. The expected IDs, order and texts come from the server the tests
 * talk to.
 */
package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pl.com.altefen.atechmobile.Asyncs.download_alarms;
import pl.com.altefen.atechmobile.Classes.AlarmClass;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.Map.CustomMarker;

public class AlarmsTest extends AppTestBase {

    /**
     * Ready once there are three alarms and every address has the PL prefix, so the address lookup
     * has finished as well as the download.
     */
    monit loginAndDownloadAlarms() {
        monit map = loginToMonit();
        waitUntil("alarms and their addresses", () -> AppStatics.ALARMS.size() == 3
                && AppStatics.ALARMS.stream().allMatch(a -> a.GEO_LOCATION.startsWith("PL, ")));
        return map;
    }

    /**
     * Joins the IDs in list order with spaces, e.g. 5001 5003 5002; trim drops the last space.
     */
    static String ids() {
        StringBuilder ids = new StringBuilder();
        for (AlarmClass alarm : AppStatics.ALARMS) {
            ids.append(alarm.ID).append(' ');
        }
        return ids.toString().trim();
    }

    @Test
    public void alarmsAreDownloadedMergedNewestFirstWithAddresses() throws Exception {
        loginAndDownloadAlarms();
        // Newest first, so the order is not that of the IDs.
        assertEquals("5001 5003 5002", ids());
        assertEquals("PL, 45-001 Opole, ulica Krakowska", AppStatics.ALARMS.get(0).GEO_LOCATION);
        assertEquals("SO 9999C", AppStatics.ALARMS.get(0).VEH_OBJ.REG_NO);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        assertEquals(today + " 08:15:01", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(download_alarms.MAX_FROM_DATE));
        // a second download adds nothing already listed
        new download_alarms().execute();
        // RUNNING falls back to false when the task ends; the list itself gives no sign, as it
        // must not change.
        waitUntil("second download", () -> !download_alarms.RUNNING);
        assertEquals("5001 5003 5002", ids());
    }

    @Test
    public void alarmListShowsAlarmsOnTheMapAndSwipingRightRevealsAcceptAndCall() {
        monit map = loginAndDownloadAlarms();
        alarms activity = openFromDrawer(map, R.id.drawer_alarms, alarms.class);
        // Lets the list lay out its rows before getChildAt is used.
        idleFor(100);
        ListView list = activity.findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // the first alarm is shown at once
        waitUntil("first alarm shown", () -> AppStatics.ALARMS.get(0).SELECTED);
        // Overlay 1 is the selected alarm's marker; it is checked by latitude to within 1e-9.
        CustomMarker marker = (CustomMarker) activity.map.getOverlays().get(1);
        assertEquals(AppStatics.ALARMS.get(0).LAT_BEGIN, marker.getPosition().getLatitude(), 1e-9);

        // x 160 with no hold is a tap on the front of the second row, which selects that alarm and
        // opens its marker's info window.
        pressAt(list, 1, 160, 0);
        assertTrue(AppStatics.ALARMS.get(1).SELECTED);
        marker = (CustomMarker) activity.map.getOverlays().get(1);
        assertEquals(AppStatics.ALARMS.get(1).LAT_BEGIN, marker.getPosition().getLatitude(), 1e-9);
        assertTrue(marker.isInfoWindowOpen());

        View front = list.getChildAt(0).findViewById(R.id.front);
        // A short right swipe and a leftward one both leave the row closed; the long one from 20
        // to 300 moves in five steps of 56 px and opens it.
        swipe(list, 0, 20, 100);
        assertEquals(0f, front.getTranslationX(), 0);
        swipe(list, 0, 300, 40);
        assertEquals(0f, front.getTranslationX(), 0);
        swipe(list, 0, 20, 300);
        View back = list.getChildAt(0).findViewById(R.id.back);
        // opened no further than the back view, which holds accept and call
        assertEquals(back.getWidth(), front.getTranslationX(), 0);
        assertEquals(View.VISIBLE, back.findViewById(R.id.call).getVisibility());

        assertEquals(View.VISIBLE, back.findViewById(R.id.accept).getVisibility());
        // Taps 5 px inside the call button's left edge; with the row open, the tap goes to the
        // back view and starts an activity with a tel: URI.
        pressAt(list, 0, back.findViewById(R.id.call).getLeft() + 5, 0);
        assertEquals("tel:+48601300400", shadowOf(activity).getNextStartedActivity().getData().toString());

    }

    @Test
    public void acceptingWithANoticeRemovesTheAlarm() {
        // the stand-in keeps what is accepted: this customer's one alarm serves this test alone
        monit map = loginToMonit("firma2", "ola", "haslo3");
        waitUntil("alarm", () -> AppStatics.ALARMS.size() == 1);
        alarms activity = openFromDrawer(map, R.id.drawer_alarms, alarms.class);
        ListView list = activity.findViewById(R.id.list);
        waitUntil("first alarm shown", () -> AppStatics.ALARMS.get(0).SELECTED);
        swipe(list, 0, 20, 300);
        View back = list.getChildAt(0).findViewById(R.id.back);
        // no phone to call: the back holds accept alone
        assertEquals(View.GONE, back.findViewById(R.id.call).getVisibility());
        // Accept asks for a notice in a dialog, and its positive button sends it.
        pressAt(list, 0, back.findViewById(R.id.accept).getLeft() + 5, 0);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.notice)).setText("Sprawdzone");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("accepted", () -> AppStatics.ALARMS.isEmpty());
        // the list is filtered again in the background before it shows its empty view
        waitUntil("empty list", () -> activity.findViewById(R.id.empty_list).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());

        // the service no longer lists the accepted alarm
        download_alarms.MAX_FROM_DATE = null;
        // MAX_FROM_DATE was cleared just above, as resetState does, so this download runs as the
        // first one did and must still find nothing.
        new download_alarms().execute();
        waitUntil("download", () -> !download_alarms.RUNNING);
        assertTrue(AppStatics.ALARMS.isEmpty());
    }

    @Test
    public void anAcceptRefusedByTheServerShowsItsText() {
        monit map = loginAndDownloadAlarms();
        alarms activity = openFromDrawer(map, R.id.drawer_alarms, alarms.class);
        idleFor(100);
        ListView list = activity.findViewById(R.id.list);
        // An ID the server does not know makes it refuse the accept; the toast shows the server's
        // text and all three alarms stay.
        AppStatics.ALARMS.get(0).ID = "9999";
        swipe(list, 0, 20, 300);
        pressAt(list, 0, list.getChildAt(0).findViewById(R.id.accept).getLeft() + 5, 0);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("refusal", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wystąpił problem: Nie znaleziono alarmu 9999 do akceptacji", ShadowToast.getTextOfLatestToast());
        assertEquals(3, AppStatics.ALARMS.size());
    }

    @Test
    public void alarmListFilterTakesTheWholeRegistrationNumber() {
        loginAndDownloadAlarms();
        // Lower case still matches SO 9999C, the vehicle that two of the three alarms belong to.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), alarms.class).putExtra("REG_NO", "so 9999c");
        alarms activity = Robolectric.buildActivity(alarms.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        waitUntil("filter", () -> list.getAdapter().getCount() == 2);
        // the second row is the vehicle's second alarm, not the second of all alarms
        pressAt(list, 1, 160, 0);
        AlarmClass second = (AlarmClass) list.getAdapter().getItem(1);
        assertEquals("5002", second.ID);
        assertTrue(second.SELECTED);
        assertEquals(second.LAT_BEGIN, ((CustomMarker) activity.map.getOverlays().get(1)).getPosition().getLatitude(), 1e-9);

        // A number that is only the start of SO 9999C matches no alarm.
        intent.putExtra("REG_NO", "SO 9999");
        activity = Robolectric.buildActivity(alarms.class, intent).setup().get();
        ListView none = activity.findViewById(R.id.list);
        // The filter publishes on the main thread later, so the count is waited for.
        waitUntil("filter", () -> none.getAdapter().getCount() == 0);
        assertEquals(0, ((ListView) activity.findViewById(R.id.list)).getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_list).getVisibility());
    }
}
