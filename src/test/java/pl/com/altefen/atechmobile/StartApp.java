/*
 * Finds the launcher activity through the package manager, builds it under Robolectric and lets
 * the main looper drain before capturing anything. It then saves a PNG of the whole window and
 * walks the decor view's tree, printing every visible text. Both outputs come from the same
 * settled activity, so the picture and the printed texts match.
 */
package pl.com.altefen.atechmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start with Robolectric as its host (mvn -B -Pstart test): the launcher activity is
 * started through the package manager's launch intent, its screen written to target/start.png and
 * its texts printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class name comes from the manifest's launch intent, so the test follows whichever
        // activity is declared as the launcher; asSubclass fails at once if that class is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        // Runs the work queued on the main looper during setup, so the screenshot and the texts
        // show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();

        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            AppTestBase.screenshot(activity).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + type.getName() + ", screen in target/start.png, texts:");
        printTexts(activity.getWindow().getDecorView());
    }

    /**
     * Walks the tree depth first in child order; a hidden view ends its whole branch, and a
     * TextView with empty text prints its hint in brackets, so empty input fields still appear.
     */
    static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println("  " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
