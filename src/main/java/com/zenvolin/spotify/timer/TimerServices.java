/*
 * Runs a sleep countdown as a foreground service and, when it ends, stops music playback and
 * applies the device actions the user chose. On creation it either resumes a countdown whose
 * seconds were saved in SettingsStore or starts a new one from the last chosen minutes. Every 500
 * ms the countdown updates the notification, broadcasts the formatted time, saves the seconds left
 * and checks a button flag in the store for stop or extend requests. Near the end it steps the
 * music volume down; after finishing it stops players, restores the volume, runs the checked
 * actions and stops the service. SettingsStore is the shared state between this service and the
 * code that sets the button flag and reads the time.
 */
package com.zenvolin.spotify.timer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zenvolin.spotify.timer.apps.DeviceController;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class TimerServices extends Service {
    /**
     * Action of the broadcast that carries the formatted remaining time in its "time" extra on
     * every tick and on stop.
     */
    public static String receiverAction = "com.zenvolin.timerservice.receiver";
    private Context context;
    public SleepTimer sleepTimer;
    /**
     * Whole seconds left, refreshed each tick; the extend path restarts the countdown from this
     * value.
     */
    public int secondsLeft;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service is only started and runs from onCreate.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // This must be assigned before the SleepTimer is built, because SleepTimer's audioManager
        // field initializer reads it before the constructor body runs.
        context = getApplicationContext();
        SettingsStore settingsStore = new SettingsStore(TimerServices.this);
        // IsTimerRunning stays true until the countdown finishes or is stopped, so a restart of
        // the service picks up the saved seconds instead of starting over.
        if (settingsStore.isTimerRunning()) {
            long timeLeft = settingsStore.getTimerLeft();
            // Resuming: the saved seconds become the whole duration, with no extra minutes and no
            // ticker text.
            sleepTimer = new SleepTimer(timeLeft, 0, false);
        } else {
            // A new run uses the last timer, stored as text, as minutes; for "30" the countdown
            // lasts 30 × 60 = 1800 s.
            int lastTimer = Integer.parseInt(settingsStore.getLastTimer());
            sleepTimer = new SleepTimer(0, lastTimer, true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed, which leads
        // back to onCreate and the resume path.
        return START_STICKY;
    }

    private class SleepTimer {
        SettingsStore settingsStore;
        private Notification notification;
        private Intent timeIntent;
        /**
         * Zero means no volume has been captured yet; the first fade step records the level that
         * is restored after the finish.
         */
        private int savedVolume;
        /**
         * The running and finished notifications use different ids so the finished one survives
         * removal of the foreground notification.
         */
        private int notificationId = 13350;
        private int stoppedNotificationId = 13351;
        private NotificationManager notificationManager;
        private NotificationCompat.Builder notificationBuilder;
        private CountDownTimer countDownTimer;
        private int buttonAction;
        private AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        private SleepTimer(final long timeLeftInSeconds, final int sleepMinutes, final boolean isNotificationTicker) {

            // This must come first: it sets notificationManager and notificationBuilder, which
            // updateDisplay uses on every tick.
            showNotification(isNotificationTicker);
            settingsStore = new SettingsStore(context);
            settingsStore.setTimerRunning(true);
            timeIntent = new Intent(receiverAction);
            // Clearing the button flag keeps a stop or extend request left from an earlier run
            // from firing on the first tick.
            settingsStore.setNotificationButton(0);
            startCountdown(timeLeftInSeconds, sleepMinutes);
        }

        /**
         * Stops playback in three ways, with a stop media key, an app-specific widget broadcast
         * and the stock music-service stop command, and then checks again after a delay.
         */
        private void stopPlayback() {
            // send media buttons
            sendMediaKey(getApplicationContext(), KeyEvent.KEYCODE_MEDIA_STOP);
            // music
            Intent intentNS = new Intent("com.spotify.mobile.android.ui.widget.PLAY");
            intentNS.setPackage("com.spotify.music");
            sendBroadcast(intentNS);
            // stop default audio players
            Intent i = new Intent("com.android.music.musicservicecommand");
            i.putExtra("command", "stop");
            sendBroadcast(i);

            final Handler audioHandler = new Handler();
            audioHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If something still plays after one second, gaining permanent audio focus
                    // with no listener makes focus-respecting players pause.
                    if (isMusicPlaying()) {
                        //music still playing so request audiofocus
                        final AudioManager am = (AudioManager) getApplicationContext().getSystemService(AUDIO_SERVICE);
                        am.requestAudioFocus(null, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                    }
                }
            }, 1000); //wait 1000 milliseconds to let music state
        }

        private void updateDisplay(final long millisUntilFinished) {

            // Hours are not wrapped while minutes and seconds are; for example, 3725000 ms gives 1
            // hour, 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, so the text is "01:02:05".
            String text = String.format(Locale.US, "%02d:%02d:%02d",
                    TimeUnit.MILLISECONDS.toHours(millisUntilFinished),
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % TimeUnit.HOURS.toMinutes(1),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % TimeUnit.MINUTES.toSeconds(1));

            notificationBuilder.setContentText(text);
            timeIntent.putExtra("time", text);
            notification = notificationBuilder.build();
            // Calling startForeground again with the same id replaces the foreground
            // notification's content rather than adding a new one.
            startForeground(notificationId, notification);
            notificationManager.notify(notificationId, notification);
            context.sendBroadcast(timeIntent);

        }

        private void startCountdown(final long timeLeftInSeconds, final int sleepMinutes) {
            // The duration is the sum of the seconds and the minutes in milliseconds, for example
            // (90 + 0 × 60) × 1000 = 90000 ms when resuming, ticking every 500 ms.
            countDownTimer = new CountDownTimer((timeLeftInSeconds + (sleepMinutes * 60)) * 1000, 500) {
                @Override
                public void onFinish() {
                    // Passing zero sends a final "00:00:00" broadcast before the running
                    // notification is removed.
                    updateDisplay(0);
                    notificationManager.cancel(notificationId);
                    // Clearing the run state keeps a later onCreate from resuming a countdown that
                    // has already ended.
                    settingsStore.setTimerRunning(false);
                    settingsStore.setTimerLeft(0);

                    stopPlayback();

                    // The 1500 ms delay runs after stopPlayback's own 1000 ms focus check, so the
                    // volume comes back only once players should have stopped.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            //restore volume
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                            final DeviceController deviceController = new DeviceController(context);
                            // Each device action runs only if its own checkbox flag is set in the
                            // store.
                            if (settingsStore.isCheckBoxSleep())
                                deviceController.lockScreen();
                            if (settingsStore.isCheckBoxSilent())
                                deviceController.silenceRinger();
                            if (settingsStore.isCheckBoxWifi())
                                deviceController.disableWifi();
                            if (settingsStore.isCheckBoxBluetooth())
                                deviceController.disableBluetooth();
                            TimerServices.this.stopForeground(true);
                            // Stopping the service here ends the run after the restore and the
                            // actions are done.
                            TimerServices.this.stopService(new Intent(context, TimerServices.class));
                        }
                    }, 1500);

                    //timer finished notification

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                        // This builder replaces the running one; it reuses the channel created in
                        // showNotification.
                        notificationBuilder = new NotificationCompat.Builder(context, "sleep_timer_channel")
                                .setSmallIcon(R.drawable.ic_timer_black_24dp)
                                .setContentTitle(getString(R.string.app_name_inside))
                                .setTicker(getString(R.string.notification_stop_string))
                                .setOnlyAlertOnce(true)
                                .setContentText(getString(R.string.notification_stop_string));
                    } else {

                        notificationBuilder = new NotificationCompat.Builder(context)
                                .setSmallIcon(R.drawable.ic_timer_black_24dp)
                                .setContentTitle(getString(R.string.app_name_inside))
                                .setTicker(getString(R.string.notification_stop_string))

                                .setContentText(getString(R.string.notification_stop_string));
                    }
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                    PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    notificationBuilder.setContentIntent(pendingIntent);
                    // The finished notice is not ongoing, so the user can dismiss it, and tapping
                    // it opens MainActivity.
                    notificationBuilder
                            .setOngoing(false);
                    // Its own id, so the stopForeground(true) 1500 ms later leaves it shown.
                    notificationManager.notify(stoppedNotificationId, notificationBuilder.build());
                    Toast.makeText(context, getString(R.string.notification_stop_string),
                            Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Whole seconds left; this is saved so a restarted service can resume from it.
                    secondsLeft = (int) millisUntilFinished / 1000;
                    updateDisplay(millisUntilFinished);
                    settingsStore.setTimerLeft(secondsLeft);
                    // The button flag is polled from the store on each tick, so a stop or extend
                    // request takes effect within about 500 ms.
                    buttonAction = settingsStore.getNotificationButton();

                    int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    // The fade starts once the volume is at least twice the seconds left. For
                    // example, with 4 s left the threshold is 8, so a volume of 10 drops to 9, and
                    // with two ticks a second the level keeps falling as the threshold shrinks.
                    if (volume >= millisUntilFinished / 1000 * 2) {

                        if (savedVolume == 0) {
                            savedVolume = volume;
                        }
                        // This guard keeps the volume from being set below zero.
                        if (volume >= 1) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume - 1, 0);
                        }
                    }
                    if (buttonAction == 1)
                        finishTimer(true);
                    else if (buttonAction == 2) {
                        // The flag is reset before restarting so the next tick does not extend
                        // again; with 120 s left the new run lasts 120 + 10 × 60 = 720 s.
                        buttonAction = 0;
                        settingsStore.setNotificationButton(buttonAction);
                        countDownTimer.cancel();
                        startCountdown(secondsLeft, 10);
                    }
                }
            }.start();
        }


        /**
         * Sends a down and an up event for the key, each as an ordered media-button broadcast, so
         * receivers see a full key press.
         */
        private void sendMediaKey(Context context, int key) {
            KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, key);
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.sendOrderedBroadcast(intent, null);
            // up event
            event = new KeyEvent(KeyEvent.ACTION_UP, key);
            intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            intent.putExtra(Intent.EXTRA_KEY_EVENT, event);
            context.sendOrderedBroadcast(intent, null);
        }

        private void showNotification(boolean isNotificationTicker) {
            Intent stopTimerIntent = new Intent("com.zenvolin.spotify.timer.STOP_TIMER");
            Intent extendTimerIntent = new Intent("com.zenvolin.spotify.timer.EXTEND_TIMER");
            // The stop and extend actions send broadcasts with these actions when tapped in the
            // notification.
            PendingIntent pIntentStopTimer = PendingIntent.getBroadcast(context, 12345, stopTimerIntent, 0);
            PendingIntent pIntentExTimer = PendingIntent.getBroadcast(context, 12345, extendTimerIntent, 0);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Low importance with vibration, lights and sound turned off, together with
                // setOnlyAlertOnce, keeps the updates every 500 ms silent.
                NotificationChannel mChannel = new NotificationChannel(
                        "sleep_timer_channel", "Sleep Timer Channel",
                        NotificationManager.IMPORTANCE_LOW);

                mChannel.enableVibration(false);
                mChannel.enableLights(false);
                mChannel.setSound(null, null);
                notificationManager.createNotificationChannel(mChannel);
                notificationBuilder = new NotificationCompat.Builder(context, "sleep_timer_channel")
                        .setSmallIcon(R.drawable.ic_timer_black_24dp)
                        .setOnlyAlertOnce(true)
                        .setContentTitle(context.getString(R.string.app_name_inside));
                // The ticker text appears only for a newly started timer, not on resume.
                if (isNotificationTicker)
                    notificationBuilder.setTicker(context.getString(R.string.ticker_start_string));
            } else {
                notificationBuilder = new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_timer_black_24dp)
                        .setContentTitle(context.getString(R.string.app_name_inside));
                if (isNotificationTicker)
                    notificationBuilder.setTicker(context.getString(R.string.ticker_start_string));
            }
            Intent intent = new Intent(context, MainActivity.class);

            PendingIntent pendingIntent = PendingIntent.getActivity(context, 1234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);
            // The running notification is ongoing, so it cannot be swiped away while the countdown
            // runs.
            notificationBuilder
                    .setOngoing(true)
                    .addAction(R.drawable.ic_clear_black_36dp, context.getString(R.string.notification_action_stop_string), pIntentStopTimer)
                    .addAction(R.drawable.ic_alarm_add_black_36dp, context.getString(R.string.notification_action_extend_string), pIntentExTimer);

            notification = notificationBuilder.build();
            startForeground(notificationId, notification);
            notificationManager.notify(notificationId, notification);
        }

        private boolean isMusicPlaying() {
            AudioManager mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            return mAudioManager.isMusicActive();
        }

        /**
         * Ends the countdown early without the playback stop, volume restore or device actions
         * that onFinish runs.
         */
        private void finishTimer(boolean isRemoveNotif) {
            buttonAction = 0;
            settingsStore.setNotificationButton(buttonAction);
            countDownTimer.cancel();
            notificationBuilder
                    .setOngoing(false);
            if (isRemoveNotif)
                notificationManager.cancel(notificationId);
            settingsStore.setTimerRunning(false);
            // Listeners get "00:00:00" so their display clears when the timer is stopped.
            timeIntent.putExtra("time", "00:00:00");
            // Each step catches and prints its exception, so a failed broadcast still lets the
            // service leave the foreground and stop.
            try {
                context.sendBroadcast(timeIntent);
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            try {
                TimerServices.this.stopForeground(true);
                TimerServices.this.stopSelf();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
    }
}
