package com.zenvolin.spotify.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvolin.spotify.timer.apps.InterstitialLoader;

/**
 * The main screen: whole minutes to start the timer with, and the time left while the timer runs.
 */
public class MainActivity extends FragmentActivity {
    private SettingsStore settingsStore;
    private TextView timeText;
    private EditText minutesEdit;

    // Shows the "time" extra that TimerServices broadcasts on every tick.
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            timeText.setText(intent.getStringExtra("time"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        settingsStore = new SettingsStore(this);
        timeText = (TextView) findViewById(R.id.timeText);
        minutesEdit = (EditText) findViewById(R.id.minutesEdit);

        findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startTimer();
            }
        });

        new InterstitialLoader(this, getString(R.string.ad_unit_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(timeReceiver, new IntentFilter(TimerServices.receiverAction));
    }

    @Override
    protected void onPause() {
        unregisterReceiver(timeReceiver);
        super.onPause();
    }

    /**
     * TimerServices parses LastTimer as an int, so an empty field starts nothing.
     */
    private void startTimer() {
        String minutes = minutesEdit.getText().toString();
        if (minutes.isEmpty()) {
            Toast.makeText(this, R.string.empty_minutes_string, Toast.LENGTH_SHORT).show();
            return;
        }
        settingsStore.setLastTimer(minutes);
        startService(new Intent(this, TimerServices.class));
    }
}
