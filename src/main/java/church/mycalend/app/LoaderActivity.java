/*
 * Splash screen that starts the app's data and services, then waits until they are ready before
 * opening the next screen. onCreate starts ParserService loading, initializes PersistantStorage
 * and ads, reads the first-launch flags and schedules the daily reminder, then polls with a
 * Handler. Each poll either advances the progress bar by one or opens the next screen and
 * finishes. It opens only when remote config is complete, the parser has stopped loading and the
 * bar has reached 9, choosing MainActivity or OnboardActivity.
 */
package church.mycalend.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import church.mycalend.app.parser.ParserService;
import church.mycalend.app.utils.AdHelper;
import church.mycalend.app.utils.AlertReceiver;
import church.mycalend.app.utils.PersistantStorage;
import church.mycalend.app.utils.RemoteConfigService;

import java.util.Calendar;
import java.util.Random;

public class LoaderActivity extends AppCompatActivity {
    private Handler handler;
    private ProgressBar bar;
    /**
     * Both flags are read from PersistantStorage in firstUP before polling starts, and they choose
     * between onboarding and the main screen.
     */
    private boolean isFirstLaunch = false;
    private boolean isFirstLaunchAfterUpdate = false;

    /**
     * Self-reposting poll in which nine increments happen before the readiness check can pass.
     * After the initial 300 ms and delays of 300 to 599 ms, the next screen opens after about 3.0
     * to 5.7 s when loading is already done. If it is not done, the bar fills to its maximum of 10
     * and waits there.
     */
    Runnable waitAndRun= new Runnable() {
        @Override
        public void run() {
            if (RemoteConfigService.getInstance().isComplete() &&
                    !ParserService.getInstance().isLoading() &&
                    bar.getProgress() >=9 ) {
                bar.setProgress(10);

                // Onboarding opens whenever either key was not yet stored as true, which includes
                // the very first run.
                if(!isFirstLaunchAfterUpdate && !isFirstLaunch) {
                    startActivity(new Intent(LoaderActivity.this, MainActivity.class));
                } else {
                    Intent intent = new Intent(getApplicationContext(), OnboardActivity.class);
                    startActivity(intent);
                }
                finish();
            } else {
                Random random = new Random();
                bar.setProgress(bar.getProgress()+1);
                handler.postDelayed(this, random.nextInt(300)+300);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loader);
        ParserService.getInstance().initData(this);
        PersistantStorage.init(getApplicationContext());
        bar = findViewById(R.id.progressBar);
        // A maximum of 10 matches the final setProgress(10) and the readiness threshold of 9 in
        // waitAndRun.
        bar.setMax(10);
        AdHelper.getInstance().init(this);
        firstUP();
        handler = new Handler();
        handler.postDelayed(waitAndRun, 300);
    }

    @Override
    protected void onDestroy() {
        // A splash left by Back or a rotation stops polling, so it opens no screen afterwards.
        handler.removeCallbacks(waitAndRun);
        super.onDestroy();
    }

    private void firstUP() {
        PersistantStorage.init(getApplicationContext());
        isFirstLaunch = !PersistantStorage.getProperty("firstUP");//false means first launch
        // The key is stored as true right after reading, so only a run that finds it unset sees
        // this flag as true.
        isFirstLaunchAfterUpdate = !PersistantStorage.getProperty("isFirstLaunchAfterUpdate");
        PersistantStorage.addProperty("isFirstLaunchAfterUpdate", true);
        if (isFirstLaunch) {//initialize first settings
            // pushes is switched on only on the first launch, so a value stored later is kept on
            // later runs.
            PersistantStorage.addProperty("pushes", true);
            PersistantStorage.addProperty("firstUP", true);
        }
        prepareNotification();
    }

    private void prepareNotification() {
        // Any alarm from an earlier run is cancelled first, so each launch leaves exactly one
        // scheduled, or none when pushes is off.
        cancelAlarm();
        if(!PersistantStorage.getProperty("pushes"))
            return;
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlertReceiver.class);

        long millis=PersistantStorage.getPropertyLong("nextnotifytime");
        Calendar calendarNotify=Calendar.getInstance();

        // For example, started at 15:30 the first alarm is set for tomorrow at 10:00:00 and then
        // repeats daily; started at 08:00 it is also tomorrow, never today.
        calendarNotify.set(Calendar.HOUR_OF_DAY, 10);
        calendarNotify.set(Calendar.MINUTE, 0);
        calendarNotify.set(Calendar.SECOND, 0);
        calendarNotify.add(Calendar.DATE,1);
        PersistantStorage.addProperty("nextnotifytime",calendarNotify.getTimeInMillis());

        // Request code 8764 and the AlertReceiver intent must match those in cancelAlarm, or the
        // cancel would miss this alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,8764,intent,PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendarNotify.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        Log.d("ALARM", "Alarm Created for day"+calendarNotify.getTime().toString());
    }
    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, AlertReceiver.class);
        // FLAG_NO_CREATE only looks up an existing PendingIntent and never creates one, so it is
        // null when there is no alarm to cancel.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this,8764,intent,PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null)
            alarmManager.cancel(pendingIntent);
        Log.d("ALARM","Alarm canceled");
    }
}
