/*
 * Shared helpers for the screen tests. All waiting goes through idleUntil. It never fails on a
 * timeout; it just returns, and the caller's next assertion catches the timeout. settle and
 * awaitBackgroundWork drain work queued on AsyncTask's serial executor, so results from one test's
 * background loads do not land in the next. texts flattens a view tree into its visible, non-empty
 * strings in depth-first order.
 */
package church.mycalend.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs the app's screens in Robolectric as a user would: start, wait for the looper, read. */
final class Support {

    private Support() {}

    /** Runs the main looper, 100 ms of its time a step, until done or about 40 s have passed. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each step advances the paused looper's clock by 100 ms and then sleeps 20 ms of real
        // time. The sleep lets background threads, such as the page fetches, finish and post their
        // results. Over 400 steps this is about 8 seconds of real time.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /**
     * Lets the app's background loads end and hands their results to the main looper, so that
     * none reaches it while the next test is being set up.
     */
    static void settle() throws InterruptedException {
        // Three rounds cover a chain in which a finished background task posts to the looper and
        // its handler queues more background work. The final idle delivers whatever the last round
        // posted.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            awaitBackgroundWork();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the background work that the app has queued so far has run. */
    static void awaitBackgroundWork() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The serial executor runs tasks one at a time in queue order, so the countdown runs only
        // after everything queued before it. After 30 seconds the await returns without error.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(30, TimeUnit.SECONDS);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Builds an explicit intent for the app's package with the model serialized by Gson under the
     * "json" extra.
     */
    static Intent withJson(Class<?> target, Object model) {
        return new Intent(Intent.ACTION_VIEW).setClassName("church.mycalend.app", target.getName())
                .putExtra("json", new Gson().toJson(model));
    }

    /** The next activity that the given one starts, waiting for it as long as idleUntil does. */
    static Intent nextStarted(Activity activity) throws InterruptedException {
        // The one-slot array keeps the intent, because getNextStartedActivity removes it when
        // read. The result is null if nothing starts before idleUntil gives up.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Only the view's own visibility is checked. A GONE or INVISIBLE view hides its whole
        // subtree from the result.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
