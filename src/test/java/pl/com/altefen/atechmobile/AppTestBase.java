/*
 * Base for the Robolectric tests, which run with native graphics and with Filter left as the
 * platform has it. Before each test, resetState clears the static app state, cookies and task
 * flags, grants storage permission and idles past login's first second; after each, the timers of
 * every monit started here are cancelled. loginToMonit drives the login screen and starts monit
 * from the intent that login issued, and the touch helpers feed MotionEvents to a list at row
 * coordinates.
 */
package pl.com.altefen.atechmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implements;

import pl.com.altefen.atechmobile.Asyncs.download_alarms;
import pl.com.altefen.atechmobile.Asyncs.vehicle_positions;
import pl.com.altefen.atechmobile.Classes.AppSettings;
import pl.com.altefen.atechmobile.Classes.AppStatics;
import pl.com.altefen.atechmobile.Classes.HttpPostRequest;

/** Runs the app's activities against the stand-in server, from the launcher on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AppTestBase.AsyncFilter.class)
public abstract class AppTestBase {

    /** Leaves Filter as the platform has it, publishing its results later on the main thread. */
    @Implements(Filter.class)
    public static class AsyncFilter {
    }

    /**
     * Every monit from startMonit is kept here so stopTimers can cancel its two timers; left
     * running, they would fire on into later tests.
     */
    final List<ActivityController<monit>> monits = new ArrayList<>();

    @Before
    public void resetState() {
        // App state lives in static fields, which outlast a test, so each is put back to its
        // starting value here.
        AppStatics.VEHICLES.clear();
        AppStatics.ALARMS.clear();
        AppStatics.routePoints.clear();
        AppStatics.forceRefeshRouteOverlay = false;
        AppStatics.requestedCenterOnSelectedVehicle = null;
        AppStatics.centerOnSelectedVehicle = false;
        AppStatics.lastRefreshDate = 0;
        download_alarms.MAX_FROM_DATE = null;
        download_alarms.RUNNING = false;
        vehicle_positions.RUNNING = false;
        // tasks cut off by the end of an earlier test leave their flags set
        setStatic("pl.com.altefen.atechmobile.Asyncs.vehicle_positions_nominatim", "RUNNING", false);
        setStatic("pl.com.altefen.atechmobile.Asyncs.download_alarms_nominatim", "RUNNING", false);
        AppStatics.nominatimAlarm = null;
        AppStatics.ReloginResult = false;
        AppSettings.monit_time_diff = false;
        // The static cookie store would otherwise carry an earlier test's login session into this
        // one.
        HttpPostRequest.clearCookieManager();
        // Granted up front so a screen that checks this permission goes ahead without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // login ignores taps within its first second
        idleFor(1500);
    }

    @After
    public void stopTimers() {
        for (ActivityController<monit> controller : monits) {
            controller.get().timer.cancel();
            controller.get().timer_alarms.cancel();
        }
    }

    /**
     * Reflection reaches a static field by class and field name; a missing class or field fails
     * the test with an AssertionError.
     */
    static void setStatic(String className, String field, Object value) {
        try {
            java.lang.reflect.Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void idleFor(long millis) {
        // Advances the paused main looper's clock by millis and runs each task that falls due, so
        // delays in app code pass at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper until the condition holds, the background tasks running meanwhile. */
    static void waitUntil(String what, BooleanSupplier condition) {
        // Allows 20 s of wall-clock time, as the background tasks run on real threads; each round
        // checks the condition before the deadline, so a condition met on the last round still
        // passes.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Runs the tasks already due without moving the clock, which lets results posted from
            // background threads arrive.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the activity's window as the screen shows it. */
    static Bitmap screenshot(Activity activity) {
        View root = activity.getWindow().getDecorView();
        // The decor view must be laid out first: a width or height of 0 makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        return picture;
    }

    static ActivityController<login> startLogin() {
        return Robolectric.buildActivity(login.class).setup();
    }

    static void typeAndLogin(login activity, String customer, String user, String password) {
        ((TextView) activity.findViewById(R.id.login_customername)).setText(customer);
        ((TextView) activity.findViewById(R.id.login_username)).setText(user);
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        // A tap here within the first second after launch would be ignored, hence the 1500 ms idle
        // in resetState.
        activity.findViewById(R.id.login_proceed).performClick();
    }

    monit loginToMonit() {
        return loginToMonit("demo", "jan", "tajne1");
    }

    /** Logs in from the launcher and starts the monit screen that login asks for. */
    monit loginToMonit(String customer, String user, String password) {
        login activity = startLogin().get();
        typeAndLogin(activity, customer, user, password);
        // peek leaves the intent queued; getNextStartedActivity then takes it, and it must name
        // monit.
        waitUntil("monit started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(monit.class.getName(), next.getComponent().getClassName());
        return startMonit(next);
    }

    monit startMonit(Intent intent) {
        // setup takes the activity through create, start and resume to a visible window.
        ActivityController<monit> controller = Robolectric.buildActivity(monit.class, intent).setup();
        monits.add(controller);
        return controller.get();
    }

    /** Opens a screen from the monit drawer. */
    static <T extends AppCompatActivity> T openFromDrawer(monit activity, int item, Class<T> type) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Lets the drawer's action post and run its startActivity before startNext reads it.
        idleFor(300);
        return startNext(activity, type);
    }

    static void touch(View view, int action, float x, float y, long downTime) {
        // All events of a gesture share downTime so the list sees them as one gesture; the last
        // argument is the meta state.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A finger moved sideways across a row of the list, in steps. */
    static void swipe(ListView list, int position, float fromX, float toX) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, fromX, y, down);
        // Five moves 10 ms apart, each a fifth of the way, so 20 to 100 passes 36, 52, 68, 84 and
        // 100.
        for (int step = 1; step <= 5; step++) {
            idleFor(10);
            touch(list, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 5, y, down);
        }
        touch(list, MotionEvent.ACTION_UP, toX, y, down);
        // Lets what the release posted run before the test reads the row.
        idleFor(100);
    }

    /** A tap, or a long press when held, in the middle of a row. */
    static void press(ListView list, int position, long holdMillis) {
        pressAt(list, position, list.getChildAt(position - list.getFirstVisiblePosition()).getWidth() / 2f, holdMillis);
    }

    /** A tap, or a long press when held, at a point of a row, as a finger gives it. */
    static void pressAt(ListView list, int position, float x, long holdMillis) {
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(list, MotionEvent.ACTION_DOWN, x, y, down);
        // The looper clock moves by holdMillis between down and up; 0 gives a tap, and a hold past
        // the long-press timeout gives a long press.
        idleFor(holdMillis);
        touch(list, MotionEvent.ACTION_UP, x, y, down);
        // 500 ms afterwards lets the click the list posts, and anything it starts, run.
        idleFor(500);
    }

    static <T extends AppCompatActivity> T startNext(AppCompatActivity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // The screen must be of the expected class before it is built from the same intent.
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }
}
