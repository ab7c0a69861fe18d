/*
 * Builds sets of package names used to sort installed apps into groups. Spotify and the known
 * music players come from fixed lists, while media apps are found at runtime by asking the
 * PackageManager which packages declare broadcast receivers for media-button and
 * audio-becoming-noisy intents. Each method returns a new mutable set, so callers may add to or
 * change it freely.
 */
package com.zenvolin.spotify.timer.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;

import java.util.HashSet;
import java.util.List;

public class AppCategories {

    /**
     * Holds a single hard-coded package name. Callers test membership with contains, so an app
     * counts only on an exact package match.
     */
    public static HashSet<String> getSpotifyPackages() {
        HashSet<String> spotifyApps = new HashSet<>();
        spotifyApps.add("com.spotify.music");
        return spotifyApps;
    }

    /**
     * Joins the packages that receive media-button events with those that receive the
     * audio-becoming-noisy broadcast. It adds into the first returned set, which works because
     * getReceiverPackages builds a fresh set on every call.
     */
    public static HashSet<String> getMediaPackages(Context context) {
        HashSet<String> mediaApps = getReceiverPackages(context, Intent.ACTION_MEDIA_BUTTON);
        mediaApps.addAll(getReceiverPackages(context, AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        return mediaApps;
    }

    /**
     * Collects the package of every receiver declared for the action. The set removes repeats, so
     * a package with several matching receivers appears once. If nothing matches, the result is an
     * empty set.
     */
    public static HashSet<String> getReceiverPackages(Context context, String action) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(new Intent(action), 0);

        HashSet<String> mediaApps = new HashSet<>();

        for (ResolveInfo resolveInfo : resolveInfos) {
            mediaApps.add(resolveInfo.activityInfo.packageName);
        }

        return mediaApps;
    }

    /**
     * Fixed list of player package names. Membership is an exact string match, so an app whose
     * package is not listed falls through to the later categories in
     * AppChooserDialog.buildAppList.
     */
    public static HashSet<String> getMusicPlayerPackages() {
        HashSet<String> musicPlayers = new HashSet<String>();
        musicPlayers.add("com.google.android.music");
        musicPlayers.add("com.sec.android.app.music");
        musicPlayers.add("com.sonyericsson.music");
        musicPlayers.add("com.google.android.youtube");
        musicPlayers.add("com.htc.music");
        musicPlayers.add("com.android.music");
        musicPlayers.add("tunein.player");

        musicPlayers.add("com.pandora.android");
        musicPlayers.add("com.lge.music");
        musicPlayers.add("com.mxtech.videoplayer.ad");
        musicPlayers.add("com.nullsoft.winamp");
        musicPlayers.add("com.nttdocomo.android.mediaplayer");
        musicPlayers.add("com.doubleTwist.androidPlayer");
        musicPlayers.add("com.maxmpz.audioplayer");
        musicPlayers.add("com.amazon.mp3");
        musicPlayers.add("com.jrtstudio.AnotherMusicPlayer");
        musicPlayers.add("com.arcsoft.music_player");
        musicPlayers.add("com.audible.application");
        musicPlayers.add("com.sonyericsson.fmradio");
        musicPlayers.add("com.slacker.radio");
        return musicPlayers;

    }
}
