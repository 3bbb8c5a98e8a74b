/*
 * Drives the app's launch path and daily reminder through Robolectric's shadow alarm and
 * notification managers. Each test starts the HTTPS site server before anything launches. launch()
 * is the shared step: it waits for the splash to hand off and returns the intent it started, so
 * one test can launch twice and see the second launch take a different route. The reminder tests
 * check the alarm the app registers with AlarmManager rather than waiting for it to fire.
 */
package church.mycalend.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.Switch;

import church.mycalend.app.utils.AlertReceiver;
import church.mycalend.app.utils.PersistantStorage;
import church.mycalend.app.utils.RemoteConfigService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.Calendar;

import stubs.host.SiteServer;

/** Start-up, settings and the daily reminder. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The Robolectric application context, used for system services and for building explicit
     * intents.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        SiteServer.start();
        // Each test takes the alarm shadow afresh, so later assertions see only what the app
        // scheduled through AlarmManager.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Starts the splash and blocks until it starts another activity, which is null if none starts
     * within Support.idleUntil's limit. It then checks that the progress bar reached 10 and that
     * the splash is finishing, so a splash that hands off early or stays open fails here.
     */
    private Intent launch() throws InterruptedException {
        LoaderActivity loader = Support.start(LoaderActivity.class, new Intent(app, LoaderActivity.class));
        Intent next = Support.nextStarted(loader);
        assertEquals(10, ((ProgressBar) loader.findViewById(R.id.progressBar)).getProgress());
        assertTrue(loader.isFinishing());
        return next;
    }

    @Test
    public void firstLaunchOnboardsAndSchedulesTheReminderLaterLaunchesOpenTheMainScreen() throws Exception {
        // The first launch goes to onboarding and sets both the firstUP and pushes flags in
        // PersistantStorage.
        assertEquals(OnboardActivity.class.getName(), launch().getComponent().getClassName());

        assertTrue(PersistantStorage.getProperty("firstUP"));
        assertTrue(PersistantStorage.getProperty("pushes"));
        // The alarm repeats daily and fires a PendingIntent whose saved intent targets
        // AlertReceiver.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        assertEquals(AlertReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // The trigger time is read in the local time zone and must be 10:00 and still in the
        // future. A run after 10:00 therefore expects tomorrow's 10:00.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(10, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        // The second launch within the same test, with firstUP now set, skips onboarding.
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void aSplashLeftBeforeItEndsOpensNoScreen() throws Exception {
        // setup() resumes the splash, and it is torn down at once, before it can hand off.
        ActivityController<LoaderActivity> splash = Robolectric.buildActivity(LoaderActivity.class, new Intent(app, LoaderActivity.class)).setup();
        splash.pause().stop().destroy();
        // Waiting for remote config and then 10 more seconds of looper time lets any delayed start
        // run, so a null here means the destroyed splash started nothing.
        Support.idleUntil(() -> RemoteConfigService.getInstance().isComplete());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void settingsSwitchShowsAndStoresPushesAndTurningItOffCancelsTheReminder() throws Exception {
        // Launching first stores pushes as true and schedules the reminder, so the switch starts
        // checked.
        launch();
        SettingsActivity settings = Support.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        Switch pushes = settings.findViewById(R.id.switch1);
        assertTrue(pushes.isChecked());
        assertEquals("Настройки", settings.getTitle());

        // setChecked fires the switch's listener synchronously, so storage and the alarm are
        // already updated on the next lines.
        pushes.setChecked(false);

        assertFalse(PersistantStorage.getProperty("pushes"));
        assertNull(alarms.getNextScheduledAlarm());
        // A new launch with pushes off must not schedule the reminder again.
        launch();
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void theReminderAlarmPostsANotificationThatOpensTheApp() throws Exception {
        launch();
        // Sending the alarm's PendingIntent directly and idling the looper delivers the broadcast
        // to AlertReceiver without advancing the clock to 10:00.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_title), shadowOf(notification).getContentTitle());
        // The notification's content intent reopens the app through the splash, not straight to
        // the main screen.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoaderActivity.class.getName(), open.getComponent().getClassName());
    }

    @Test
    public void unsetStorageReadsFalseAndZero() {
        // init is needed before any read. Keys that were never written read as false and 0.
        PersistantStorage.init(app);

        assertFalse(PersistantStorage.getProperty("never-set"));
        assertEquals(0, PersistantStorage.getPropertyLong("never-set"));
    }
}
