/*
 * Drives MainActivity under Robolectric and checks its effects through SettingsStore and the
 * shadows of started services, started activities, toasts and the main looper. Each test gets a
 * fresh activity that setup has already brought to resumed, so the time receiver is live from the
 * start. Some tests build a second activity to show that stored choices come back on a new screen.
 */
package com.zenvolin.spotify.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvolin.spotify.timer.apps.InterstitialLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setup runs create, start and resume, so the receiver registered in onResume is in place for
     * every test.
     */
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private void tapStart(String minutes) {
        ((EditText) activity.findViewById(R.id.minutesEdit)).setText(minutes);
        // performClick calls the start listener synchronously, so the store and the
        // started-service queue can be checked right after it returns.
        activity.findViewById(R.id.startButton).performClick();
    }

    @Test
    public void startStoresTheMinutesAndStartsTheTimerService() {
        tapStart("25");

        assertEquals("25", new SettingsStore(activity).getLastTimer());
        // getNextStartedService takes the next intent off the queue, so each call sees a later
        // start.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TimerServices.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void emptyMinutesStartNothingAndTellTheUser() {
        tapStart("");

        assertNull(shadowOf(activity).getNextStartedService());
        // The null shows that startTimer returned before setLastTimer, so the empty string was
        // never stored.
        assertNull(new SettingsStore(activity).getLastTimer());
        assertEquals(activity.getString(R.string.empty_minutes_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeBroadcastShowsOnlyWhileTheScreenIsInFront() {
        TextView timeText = (TextView) activity.findViewById(R.id.timeText);

        activity.sendBroadcast(new Intent(TimerServices.receiverAction).putExtra("time", "00:24:59"));
        // sendBroadcast only queues the delivery. Idling the main looper runs onReceive.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:24:59", timeText.getText().toString());

        // Pausing unregisters the receiver, so the second tick is never delivered and the first
        // text stays.
        controller.pause();
        activity.sendBroadcast(new Intent(TimerServices.receiverAction).putExtra("time", "00:24:58"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:24:59", timeText.getText().toString());
    }

    @Test
    public void startingTheScreenLoadsAnInterstitialAd() {
        // The ad is created during onCreate, so it already exists once setup returns.
        assertNotNull(InterstitialLoader.getInterstitialAd());
    }

    @Test
    public void tickedBoxesAreStoredAndLockAndSilentAskForTheirMissingGrants() {
        // The click toggles the box from its stored false to true and fires the listener. No admin
        // is active yet, so the add-admin screen is requested.
        activity.findViewById(R.id.checkBoxSleep).performClick();
        Intent addAdmin = shadowOf(activity).getNextStartedActivity();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, addAdmin.getAction());
        assertEquals(new ComponentName(activity, DeviceAdminReceiver.class),
                addAdmin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        activity.findViewById(R.id.checkBoxSilent).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.checkBoxWifi).performClick();
        activity.findViewById(R.id.checkBoxBluetooth).performClick();
        // The Wi-Fi and Bluetooth boxes need no grant, so they start no further activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        SettingsStore settingsStore = new SettingsStore(activity);
        assertTrue(settingsStore.isCheckBoxSleep() && settingsStore.isCheckBoxSilent()
                && settingsStore.isCheckBoxWifi() && settingsStore.isCheckBoxBluetooth());
        // A new activity reads the stored values in bindCheckBox, so the Bluetooth box comes back
        // ticked.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.checkBoxBluetooth)).isChecked());
    }

    @Test
    public void lockAndSilentBoxesAskNothingOnceGranted() {
        // Both grants are given first, so the checks in askForDeviceAdmin and
        // askForNotificationPolicyAccess pass and neither opens a screen.
        shadowOf((DevicePolicyManager) activity.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(activity, DeviceAdminReceiver.class));
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);

        activity.findViewById(R.id.checkBoxSleep).performClick();
        activity.findViewById(R.id.checkBoxSilent).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
