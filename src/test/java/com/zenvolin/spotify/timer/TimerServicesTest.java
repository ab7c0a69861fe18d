/*
 * Runs TimerServices under Robolectric against the real SettingsStore and the shadowed
 * notification, audio, Wi-Fi, Bluetooth and keyguard services. The service ticks when the main
 * looper's clock is moved forward. Each timer starts as the app starts it: the minutes go into the
 * store, then the service is created and started. The tests read the posted notifications, the
 * broadcasts the app sent and the values left in the store. The device-action tests share one
 * helper that sets all four boxes alike and reports each effect.
 */
package com.zenvolin.spotify.timer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TimerServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore settingsStore = new SettingsStore(app);
    private final NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /** Starts the service as the app does, from the stored settings. */
    private TimerServices startService() {
        // The start passes flags 0 and start id 1. The minutes are not in the intent, so they must
        // already be stored.
        return Robolectric.buildService(TimerServices.class).create().startCommand(0, 1).get();
    }

    private TimerServices startTimer(String minutes) {
        settingsStore.setLastTimer(minutes);
        return startService();
    }

    private static void advance(long millis) {
        // idleFor moves the main looper's clock forward and runs whatever falls due. A call of
        // 1000 ms gives one one-second tick.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private Notification posted() {
        // This returns null once the notification is cancelled, which the stop test relies on.
        return shadowOf(notificationManager).getNotification(13350);
    }

    private String postedText() {
        return posted().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // The shadow keeps every broadcast the app sent, in send order, so filtering by action
        // keeps that order.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }

    private String lastTimeBroadcast() {
        List<Intent> times = broadcasts(TimerServices.receiverAction);
        // This takes the most recent tick. It throws if no time broadcast was sent.
        return times.get(times.size() - 1).getStringExtra("time");
    }

    @Test
    public void countdownPostsTheNotificationStoresAndBroadcastsTheTimeLeft() throws Exception {
        startTimer("1");

        Notification notification = posted();
        assertEquals(app.getString(R.string.app_name_inside), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.ticker_start_string), notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.notification_action_stop_string), notification.actions[0].title.toString());
        assertEquals(app.getString(R.string.notification_action_extend_string), notification.actions[1].title.toString());
        // A one-minute timer shows 00:01:00 as soon as it starts, before any tick.
        assertEquals("00:01:00", postedText());

        advance(1000);

        assertEquals("00:00:59", postedText());
        // One minute is 60 seconds, so one tick leaves 59 in the store.
        assertEquals(59, settingsStore.getTimerLeft());
        assertEquals("00:00:59", lastTimeBroadcast());
        assertTrue(settingsStore.isTimerRunning());
    }

    @Test
    public void stopActionEndsTheTimerAtTheNextTick() throws Exception {
        TimerServices service = startTimer("1");

        // Sending the Stop action only stores a request, and the service acts on it at its next
        // tick, which the 500 ms advance reaches.
        posted().actions[0].actionIntent.send();
        advance(500);

        assertNull(posted());
        assertEquals("00:00:00", lastTimeBroadcast());
        assertFalse(settingsStore.isTimerRunning());
        // The stored request is reset to 0 once it has been handled.
        assertEquals(0, settingsStore.getNotificationButton());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void extendActionAddsTenMinutesAtTheNextTick() throws Exception {
        startTimer("1");

        posted().actions[1].actionIntent.send();
        advance(500);

        // One tick leaves 59 seconds, and Extend adds 600, giving 659, which shows as 00:10:59.
        assertEquals(59 + 600, settingsStore.getTimerLeft());
        assertEquals("00:10:59", postedText());
        assertEquals(0, settingsStore.getNotificationButton());
    }

    @Test
    public void timerEndFadesStopsPlaybackAndRestoresTheVolume() {
        // The volume starts at 10 so the fade to 0 and the later restore to 10 can be told apart.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
        startTimer("1");

        // 60000 ms runs all 60 ticks, so the timer reaches its end.
        advance(60000);

        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The end shows in its broadcasts: two media-button intents, a widget play broadcast
        // addressed to the com.spotify.music package and a music-service stop command.
        assertEquals(2, broadcasts(Intent.ACTION_MEDIA_BUTTON).size());
        assertEquals("com.spotify.music", broadcasts("com.spotify.mobile.android.ui.widget.PLAY").get(0).getPackage());
        assertEquals("stop", broadcasts("com.android.music.musicservicecommand").get(0).getStringExtra("command"));
        assertFalse(settingsStore.isTimerRunning());
        assertEquals(0, settingsStore.getTimerLeft());
        assertEquals(app.getString(R.string.notification_stop_string), ShadowToast.getTextOfLatestToast());

        // The stopped notification and the restored volume come only after a further 1500 ms, so
        // they are checked after this second advance.
        advance(1500);

        Notification stopped = shadowOf(notificationManager).getNotification(13351);
        assertEquals(app.getString(R.string.notification_stop_string), stopped.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((stopped.flags & Notification.FLAG_ONGOING_EVENT) == 0);
        assertEquals(10, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(TimerServices.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void recreatedServiceResumesFromTheStoredTimeLeft() {
        // The running flag and the 90 seconds left make the service resume from the store rather
        // than from the 5 stored minutes, giving 00:01:30.
        settingsStore.setLastTimer("5");
        settingsStore.setTimerRunning(true);
        settingsStore.setTimerLeft(90);

        startService();

        assertEquals("00:01:30", postedText());
        assertEquals(90, settingsStore.getTimerLeft());
    }

    /** Runs a one-minute timer to its end with the four device settings, and reads the device. */
    private boolean[] runTimerWithDeviceActions(boolean enabled, boolean policyAccess) {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi and Bluetooth start on, so turning them off shows.
        wifiManager.setWifiEnabled(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // policyAccess changes only the notification grant, which lets one test tick every box
        // without that grant.
        shadowOf(notificationManager).setNotificationPolicyAccessGranted(policyAccess);
        settingsStore.setCheckBoxSleep(enabled);
        settingsStore.setCheckBoxSilent(enabled);
        settingsStore.setCheckBoxWifi(enabled);
        settingsStore.setCheckBoxBluetooth(enabled);

        startTimer("1");
        // The timer's minute plus the 1500 ms that follow the end, so all device actions have run.
        advance(60000 + 1500);

        // Each slot is true when its action took effect: locked, silent, Wi-Fi off, Bluetooth off,
        // in the order of the four setters.
        return new boolean[]{
                ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked(),
                audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT,
                !wifiManager.isWifiEnabled(),
                !BluetoothAdapter.getDefaultAdapter().isEnabled()};
    }

    @Test
    public void timerEndRunsTheTickedDeviceActions() {
        assertArrayEquals(new boolean[]{true, true, true, true}, runTimerWithDeviceActions(true, true));
    }

    @Test
    public void timerEndLeavesTheDeviceAloneWhenNothingIsTicked() {
        assertArrayEquals(new boolean[]{false, false, false, false}, runTimerWithDeviceActions(false, true));
    }

    @Test
    public void silentSettingLeavesTheRingerWithoutNotificationPolicyAccess() {
        // Without the grant the ringer is not silenced, even though the box is ticked. Only that
        // slot is checked here.
        assertFalse(runTimerWithDeviceActions(true, false)[1]);
    }
}
