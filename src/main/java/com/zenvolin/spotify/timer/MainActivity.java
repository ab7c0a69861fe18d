/*
 * Runs the timer's main screen. On create it restores the four device-action boxes and the chosen
 * player label from SettingsStore, and it writes every later change back. The start button stores
 * the typed minutes and starts TimerServices. While the screen is resumed, the service's
 * broadcasts update the time left. Ticking the lock or silent box sends the user to the system
 * screen for the grant it is missing, and a chosen player label comes back through onAppSelected.
 */
package com.zenvolin.spotify.timer;

import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvolin.spotify.timer.apps.AppChooserDialog;
import com.zenvolin.spotify.timer.apps.InterstitialLoader;

/**
 * The main screen: whole minutes to start the timer with, the time left while the timer runs, the
 * device actions to run when the timer ends, and the player app.
 */
public class MainActivity extends FragmentActivity implements AppChooserDialog.AppSelectedListener {
    /**
     * Created in onCreate before any listener is attached, so the listeners and startTimer must
     * not run before onCreate.
     */
    private SettingsStore settingsStore;
    private TextView timeText;
    private EditText minutesEdit;
    private Button playerButton;

    // Shows the "time" extra that TimerServices broadcasts on every tick.
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // registerReceiver without a handler delivers on the main thread, so the view can be
            // set directly here.
            timeText.setText(intent.getStringExtra("time"));
        }
    };

    // Stores each device-action box, and asks for the grant that locking or silencing needs.
    private final CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
            // One listener serves all four boxes and tells them apart by view id. An id outside
            // these cases stores nothing.
            switch (checkBox.getId()) {
                case R.id.checkBoxSleep:
                    settingsStore.setCheckBoxSleep(isChecked);
                    // Only ticking asks for a grant. Unticking just stores false and leaves an
                    // admin grant that was already given in place.
                    if (isChecked)
                        askForDeviceAdmin();
                    break;
                case R.id.checkBoxSilent:
                    settingsStore.setCheckBoxSilent(isChecked);
                    if (isChecked)
                        askForNotificationPolicyAccess();
                    break;
                case R.id.checkBoxWifi:
                    settingsStore.setCheckBoxWifi(isChecked);
                    break;
                case R.id.checkBoxBluetooth:
                    settingsStore.setCheckBoxBluetooth(isChecked);
                    break;
            }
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

        // bindCheckBox calls setChecked before it attaches the listener. Restoring the stored
        // state therefore neither rewrites it nor opens a grant screen on every launch.
        bindCheckBox(R.id.checkBoxSleep, settingsStore.isCheckBoxSleep());
        bindCheckBox(R.id.checkBoxSilent, settingsStore.isCheckBoxSilent());
        bindCheckBox(R.id.checkBoxWifi, settingsStore.isCheckBoxWifi());
        bindCheckBox(R.id.checkBoxBluetooth, settingsStore.isCheckBoxBluetooth());

        playerButton = (Button) findViewById(R.id.playerButton);
        String defaultPlayer = settingsStore.getDefaultPlayer();
        // isEmpty is called on the stored label, so an unset label must come back empty, not null.
        // An empty label means no player has been chosen yet, and the prompt string is shown
        // instead.
        playerButton.setText(defaultPlayer.isEmpty() ? getString(R.string.choose_player_string) : defaultPlayer);
        playerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag names the fragment in the manager. The chosen label returns through
                // onAppSelected, which this activity implements for the dialog.
                new AppChooserDialog().show(getSupportFragmentManager(), "AppChooserDialog");
            }
        });

        // The loader is not kept here. The test reads the ad it creates through
        // InterstitialLoader's static getter.
        new InterstitialLoader(this, getString(R.string.ad_unit_id));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered only while the screen is in front, so ticks sent while it is
        // paused are dropped rather than written to a hidden view.
        registerReceiver(timeReceiver, new IntentFilter(TimerServices.receiverAction));
    }

    @Override
    protected void onPause() {
        // This mirrors onResume. Unregistering a receiver that is not registered throws, so the
        // two calls must stay paired.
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
        // The minutes are stored before the service starts, because the intent carries no extras
        // and the service reads the minutes from the store.
        settingsStore.setLastTimer(minutes);
        startService(new Intent(this, TimerServices.class));
    }

    /**
     * AppChooserDialog has already stored the package and this label.
     */
    @Override
    public void onAppSelected(String appLabel) {
        playerButton.setText(appLabel);
    }

    private void bindCheckBox(int id, boolean isChecked) {
        CheckBox checkBox = (CheckBox) findViewById(id);
        checkBox.setChecked(isChecked);
        checkBox.setOnCheckedChangeListener(checkBoxListener);
    }

    /**
     * DeviceController locks the screen only while this app is an active device admin.
     */
    private void askForDeviceAdmin() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // isAdminActive and the request use this same component, so once the grant is given the
        // check stops asking.
        ComponentName admin = new ComponentName(this, DeviceAdminReceiver.class);
        if (!devicePolicyManager.isAdminActive(admin))
            startActivity(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin));
    }

    /**
     * From API 24, DeviceController silences the ringer only with notification policy access.
     */
    private void askForNotificationPolicyAccess() {
        // Below API 24 the condition is false and no screen opens. The && also keeps
        // isNotificationPolicyAccessGranted from being called on those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N /* 24 */ &&
                !((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted())
            startActivity(new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS));
    }
}
