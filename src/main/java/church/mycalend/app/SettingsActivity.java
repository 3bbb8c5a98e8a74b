/*
 * Shows a settings screen whose switch mirrors the "pushes" flag in PersistantStorage. Every
 * toggle writes the new value back, and switching it off also cancels the alarm that delivers
 * notifications through AlertReceiver.
 */
package church.mycalend.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import church.mycalend.app.utils.AlertReceiver;
import church.mycalend.app.utils.PersistantStorage;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Настройки");
        initNotifications();
    }


    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    private void initNotifications() {
        Switch pushTrigger = findViewById(R.id.switch1);
        boolean pushesEnabled = PersistantStorage.getProperty("pushes");
        pushTrigger.setChecked(pushesEnabled);

        pushTrigger.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // The flag is saved on every change; turning it on only stores the flag and schedules
            // nothing here.
            PersistantStorage.addProperty("pushes", isChecked);

            if (!isChecked) {
                cancelAlarm();
            }

        });

    }

    private void cancelAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        // The request code and the AlertReceiver intent must match those used when the alarm was
        // scheduled, because AlarmManager.cancel matches on an equivalent PendingIntent.
        int ALARM_REQUEST_CODE = 8764;

        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                this,
                ALARM_REQUEST_CODE,
                new Intent(this, AlertReceiver.class),
                PendingIntent.FLAG_ONE_SHOT
        );

        alarmManager.cancel(pendingIntent);
        Log.d("ALARM", "Alarm canceled");

    }
}
