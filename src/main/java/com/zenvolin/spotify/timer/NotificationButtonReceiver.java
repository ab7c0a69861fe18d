package com.zenvolin.spotify.timer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the Stop and Extend actions of the timer's notification. It only stores the request;
 * TimerServices acts on it at its next tick.
 */
public class NotificationButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SettingsStore settingsStore = new SettingsStore(context);
        if ("com.zenvolin.spotify.timer.STOP_TIMER".equals(intent.getAction()))
            settingsStore.setNotificationButton(1);
        else if ("com.zenvolin.spotify.timer.EXTEND_TIMER".equals(intent.getAction()))
            settingsStore.setNotificationButton(2);
    }
}
