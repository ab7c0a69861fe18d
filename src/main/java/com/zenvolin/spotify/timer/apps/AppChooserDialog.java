/*
 * Shows a dialog listing launchable apps and saves the one the user taps as the default player.
 * The dialog builds its list view and starts a loader, which on a background thread lists launcher
 * activities, puts labels in place of class names and groups them using AppCategories. When
 * loading ends, the items go to AppListAdapter and the progress layout is swapped for the list. A
 * tap on an app row writes its package and label to SettingsStore, passes the label to the
 * attached AppSelectedListener and closes the dialog.
 */
package com.zenvolin.spotify.timer.apps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.LoaderManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenvolin.spotify.timer.R;
import com.zenvolin.spotify.timer.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class AppChooserDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<List<Object>>,
        AdapterView.OnItemClickListener{

    private AppListAdapter appAdapter;
    private View contentView;

    private AppSelectedListener listener;
    private Dialog dialog;

    /**
     * Takes the app's display label, not its package. The package is written only to
     * SettingsStore.
     */
    public interface AppSelectedListener {
        void onAppSelected(String appLabel);
    }

    /**
     * Raw AsyncTaskLoader whose untyped result is the List<Object> from buildAppList. The dialog's
     * typed loader callbacks receive that list.
     */
    private static class AppListLoader extends android.support.v4.content.AsyncTaskLoader {

        public AppListLoader(Context context) {
            super(context);
        }

        /**
         * After this loop, activityInfo.name holds the app's label, not its class name. The
         * adapter shows that label, and onItemClick saves and reports it.
         */
        private List<ResolveInfo> loadLaunchableApps() {

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

            PackageManager manager = getContext().getPackageManager();
            List<ResolveInfo> apps = manager.queryIntentActivities(mainIntent, 0);

            for (ResolveInfo resolveInfo : apps) {
                CharSequence displayName = resolveInfo.loadLabel(manager);
                resolveInfo.activityInfo.name = (displayName != null) ? displayName.toString() : resolveInfo.activityInfo.name;
            }

            // Sorts by label before grouping, so every group keeps alphabetical order when
            // buildAppList splits the list into its LinkedLists.
            Collections.sort(apps, new ResolveInfo.DisplayNameComparator(manager));

            return apps;
        }

        @Override
        public Object loadInBackground() {
            return buildAppList();
        }

        /**
         * Result order: the audio header string, Spotify apps, known music players, media-receiver
         * apps, the other-apps header string, then everything else. The adapter treats String
         * items as headers and ResolveInfo items as rows.
         */
        public List<Object> buildAppList() {
            List<ResolveInfo> appList = loadLaunchableApps();

            // Two extra slots for the two header strings.
            List<Object> items = new ArrayList<>(appList.size() + 2);

            HashSet<String> spotifyApps = AppCategories.getSpotifyPackages();
            HashSet<String> audioApps = AppCategories.getMusicPlayerPackages();
            HashSet<String> mediaApps = AppCategories.getMediaPackages(getContext());

            LinkedList<ResolveInfo> spotifyAppInfos = new LinkedList<>();
            LinkedList<ResolveInfo> audioAppInfos = new LinkedList<>();
            LinkedList<ResolveInfo> mediaAppInfos = new LinkedList<>();
            LinkedList<ResolveInfo> unknownApps = new LinkedList<>();

            for (ResolveInfo resolveInfo : appList) {
                String packageName = resolveInfo.activityInfo.packageName;

                // The music-player set is checked first, so a package found in several sets goes
                // to the first matching group. For example, a listed player that also handles
                // media buttons ends up in audioAppInfos, not mediaAppInfos.
                if (audioApps.contains(packageName)) {
                    audioAppInfos.add(resolveInfo);
                } else if (spotifyApps.contains(packageName)) {
                    spotifyAppInfos.add(resolveInfo);
                } else if (mediaApps.contains(packageName)) {
                    mediaAppInfos.add(resolveInfo);
                } else {
                    unknownApps.add(resolveInfo);
                }
            }

            items.add(getContext().getString(R.string.audio_string));

            if (spotifyAppInfos.size() != 0)
                items.addAll(spotifyAppInfos);

            items.addAll(audioAppInfos);

            items.addAll(mediaAppInfos);

            items.add(getContext().getString(R.string.other_apps));

            items.addAll(unknownApps);

            return items;
        }
    }

    /**
     * Loader id 1 is the only loader this dialog starts, in onCreateDialog.
     */
    @Override
    public android.support.v4.content.Loader<List<Object>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(getActivity());
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<List<Object>> loader) {}

    /**
     * Loading runs only once the list view exists, because onCreateDialog builds it before
     * initLoader. The adapter here has already been set on that view.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<List<Object>> loader, List<Object> items) {
        appAdapter.setItems(items);
        contentView.findViewById(R.id.progressBarLayout).setVisibility(View.GONE);
        contentView.findViewById(R.id.listView).setVisibility(View.VISIBLE);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        appAdapter = new AppListAdapter(getActivity());

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        contentView = inflater.inflate(R.layout.item_dialog, null);

        ListView listView = (ListView) contentView.findViewById(R.id.listView);
        // The list stays hidden until onLoadFinished shows it and hides the progress layout.
        listView.setVisibility(View.GONE);
        listView.setAdapter(appAdapter);
        listView.setOnItemClickListener(this);

        // AsyncTaskLoader does not load on its own when started unless onStartLoading is
        // overridden. forceLoad begins the background buildAppList right away.
        getLoaderManager().initLoader(1, null, this).forceLoad();

        dialog = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme)
                .setTitle(Html.fromHtml("<font color='#FFFFFF'> Choose Application</font>"))
                .setView(contentView)
                .setCancelable(true)
                .setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
        return dialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.i("TAG", "masuk activity");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            try {
                listener = (AppSelectedListener)activity;
            } catch (ClassCastException ccx) { }
        }
    }

    /**
     * Takes the host context as the listener when it implements AppSelectedListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i("TAG", "masuk context");
        try {
            listener = (AppSelectedListener)context;
        } catch (ClassCastException ccx) { }
    }

    /**
     * The position indexes the adapter's list directly. Header rows report type 1 and are also
     * disabled in the adapter, so only app rows act on a tap.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if (appAdapter.getItemViewType(i) == 0) {
            ResolveInfo resolveInfo = (ResolveInfo) appAdapter.getItem(i);
            SettingsStore settingsStore = new SettingsStore(getActivity());
            settingsStore.setDefaultPlayerPackage(resolveInfo.activityInfo.packageName);
            // activityInfo.name holds the label at this point, because loadLaunchableApps
            // overwrote it.
            String appLabel = resolveInfo.activityInfo.name;
            settingsStore.setDefaultPlayer(appLabel);
            // Any exception from the listener call, including a null listener, is caught so the
            // dialog still closes.
            try {
                listener.onAppSelected(appLabel);
            } catch (Exception e) {}
            dialog.dismiss();
        }
    }
}
