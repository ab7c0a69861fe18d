package com.zenvolin.spotify.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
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
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    private void tapStart(String minutes) {
        ((EditText) activity.findViewById(R.id.minutesEdit)).setText(minutes);
        activity.findViewById(R.id.startButton).performClick();
    }

    @Test
    public void startStoresTheMinutesAndStartsTheTimerService() {
        tapStart("25");

        assertEquals("25", new SettingsStore(activity).getLastTimer());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(TimerServices.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void emptyMinutesStartNothingAndTellTheUser() {
        tapStart("");

        assertNull(shadowOf(activity).getNextStartedService());
        assertNull(new SettingsStore(activity).getLastTimer());
        assertEquals(activity.getString(R.string.empty_minutes_string), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void timeBroadcastShowsOnlyWhileTheScreenIsInFront() {
        TextView timeText = (TextView) activity.findViewById(R.id.timeText);

        activity.sendBroadcast(new Intent(TimerServices.receiverAction).putExtra("time", "00:24:59"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:24:59", timeText.getText().toString());

        controller.pause();
        activity.sendBroadcast(new Intent(TimerServices.receiverAction).putExtra("time", "00:24:58"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("00:24:59", timeText.getText().toString());
    }

    @Test
    public void startingTheScreenLoadsAnInterstitialAd() {
        assertNotNull(InterstitialLoader.getInterstitialAd());
    }
}
