/*
 * Runs as a JUnit test. show() gives each activity up to 100 looper steps of 100 ms to start
 * another and returns that intent, or null to end the launch. The text collection works the same
 * way as Support.texts.
 */
package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Android host that starts the app, run by the README's start command: with the
 * stand-in site up, it launches the manifest's launcher intent twice in one storage, as a user
 * taps the icon twice, runs the main looper, follows each activity that the app starts, and
 * prints every screen reached with its title and visible texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SiteServer.start();
        Context context = RuntimeEnvironment.getApplication();
        for (int launch = 1; launch <= 2; launch++) {
            System.out.println("=== launch " + launch);
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            while (intent != null) {
                intent = show(intent);
            }
        }
    }

    /** Runs one screen until it starts another or settles, prints it, and gives the next intent. */
    private static Intent show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Activity activity = controller.get();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
            next = shadowOf(activity).getNextStartedActivity();
        }
        System.out.println("--- " + type.getSimpleName() + " \"" + activity.getTitle() + "\"");
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        System.out.println("    " + String.join(" | ", texts));
        return next;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
