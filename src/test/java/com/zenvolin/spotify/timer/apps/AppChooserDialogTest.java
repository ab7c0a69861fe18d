/*
 * Opens the player chooser from MainActivity's button under Robolectric. Four launcher apps are
 * registered in the shadow package manager, and one of them also answers media-button intents. The
 * list fills in the background, so the setup waits until the list view turns visible before any
 * test runs. Tests then read rows straight from the adapter, tap them with performItemClick, and
 * check SettingsStore, the main screen button and the dialog.
 */
package com.zenvolin.spotify.timer.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvolin.spotify.timer.MainActivity;
import com.zenvolin.spotify.timer.R;
import com.zenvolin.spotify.timer.SettingsStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AppChooserDialogTest {
    private MainActivity activity;
    private AlertDialog dialog;
    private ListView listView;

    /**
     * Builds a minimal ResolveInfo: a fixed label and an activity named after the package, with
     * the package set on both the activity and its application.
     */
    private static ResolveInfo app(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.nonLocalizedLabel = label;
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        return info;
    }

    /** Idles the main looper until the background work of the loader or the icon task is done. */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The deadline is ten seconds of uptime, so a stalled background task fails the assert
        // instead of hanging the test.
        long deadline = SystemClock.uptimeMillis() + 10000;
        while (!done.call()) {
            assertTrue(SystemClock.uptimeMillis() < deadline);
            // Sleeping lets the background thread run. Idling then delivers the results it posted
            // to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Before
    public void openTheDialog() throws Exception {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addResolveInfoForIntent(launcher, app("com.example.notes", "Notes"));
        packageManager.addResolveInfoForIntent(launcher, app("com.spotify.music", "Spotify"));
        packageManager.addResolveInfoForIntent(launcher, app("com.android.music", "Music"));
        packageManager.addResolveInfoForIntent(launcher, app("com.example.podcasts", "Podcasts"));
        // Podcasts is registered for media buttons as well. The expected list puts it under the
        // audio apps, while Notes, which has no such entry, goes under the other apps.
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), app("com.example.podcasts", "Podcasts"));

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.playerButton).performClick();
        // The click only queues the fragment transaction, and idling runs it so the dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        listView = (ListView) dialog.findViewById(R.id.listView);
        waitFor(() -> listView.getVisibility() == View.VISIBLE);
    }

    private View row(int position) {
        // Each call asks the adapter for a new row with no recycled view.
        return listView.getAdapter().getView(position, null, listView);
    }

    private void tap(int position) {
        listView.performItemClick(row(position), position, listView.getAdapter().getItemId(position));
    }

    @Test
    public void listShowsTheGroupedAppsWithLabelsAndIcons() throws Exception {
        ListAdapter adapter = listView.getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = row(i);
            // View type 0 marks an app row, whose label is in R.id.text. Header rows are read as
            // plain TextViews.
            labels.add(((TextView) (adapter.getItemViewType(i) == 0 ? row.findViewById(R.id.text) : row)).getText().toString());
        }

        assertEquals("[Audio apps, Spotify, Music, Podcasts, Other apps, Notes, Sleep Timer]", labels.toString());
        // Once the list is filled, the progress layout is gone.
        assertEquals(View.GONE, dialog.findViewById(R.id.progressBarLayout).getVisibility());
        final ImageView icon = (ImageView) row(1).findViewById(R.id.image);
        // Icons load after the rows appear, so the test waits for the drawable to be set.
        waitFor(() -> icon.getDrawable() != null);
    }

    @Test
    public void tappingAnAppStoresItShowsItOnTheMainScreenAndCloses() {
        Button playerButton = (Button) activity.findViewById(R.id.playerButton);
        assertEquals(activity.getString(R.string.choose_player_string), playerButton.getText().toString());

        // Position 1 is Spotify, the first row after the Audio apps header.
        tap(1);

        SettingsStore settingsStore = new SettingsStore(activity);
        assertEquals("com.spotify.music", settingsStore.getDefaultPlayerPackage());
        assertEquals("Spotify", settingsStore.getDefaultPlayer());
        assertEquals("Spotify", playerButton.getText().toString());
        assertFalse(dialog.isShowing());
        // A new activity reads the stored label, so the choice shows on a new screen.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Spotify", ((Button) reopened.findViewById(R.id.playerButton)).getText().toString());
    }

    @Test
    public void tappingAHeaderDoesNothingAndCancelCloses() {
        // Position 0 is the Audio apps header. Tapping it stores nothing, so the package stays
        // empty and the dialog stays open.
        tap(0);

        assertEquals("", new SettingsStore(activity).getDefaultPlayerPackage());
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Dismissing the dialog from its button is posted to the main looper, so the looper is
        // idled before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
