/*
 * Keeps the timer's settings and run state in one private SharedPreferences file, with a typed
 * getter and setter for each key. Each getter supplies its own default when a key was never
 * written: false for the flags, 0 for numbers, an empty string for the player fields, the
 * four-character text "null" for the pro-version value and a null reference for the last timer.
 * Every setter writes through apply(), so the change is visible to later reads in the same process
 * at once and reaches disk later.
 */
package com.zenvolin.spotify.timer;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsStore {
    private SharedPreferences prefs;

    public SettingsStore(Context context) {
        // Every instance opens the same named file, so separate SettingsStore objects, such as the
        // several the timer service creates, read and write one shared set of values.
        prefs = context.getSharedPreferences("Setting", Context.MODE_PRIVATE);
    }

    private int readInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private long readLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    private String readString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    private void writeInt(String key, int value) {
        // The writers are all alike: each opens its own editor and applies a single key, so
        // consecutive setter calls are separate asynchronous saves rather than one batch.
        prefs.edit().putInt(key, value).apply();
    }

    private void writeLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void writeString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void writeBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    public void setNotificationButton(int value) {
        writeInt("NotificationButton", value);
    }

    public void setTimerLeft(long secondsLeft) {
        // The stored value is whole seconds, as the timer service writes it on each tick and reads
        // it back to resume.
        writeLong("TimerLeft", secondsLeft);
    }

    public void setProVersion(String isProVersion) {
        writeString("IsProVersion", isProVersion);
    }

    public void setTimerRunning(boolean isTimerRunning) {
        writeBoolean("IsTimerRunning", isTimerRunning);
    }

    public boolean isTimerRunning() {
        return readBoolean("IsTimerRunning", false);
    }

    public long getTimerLeft() {
        return readLong("TimerLeft", 0L);
    }

    public void setLastTimer(String s) {
        writeString("LastTimer", s);
    }

    public void setCheckBoxSleep(boolean status) {
        writeBoolean("CheckBoxSleep", status);
    }

    public String getProVersion() {
        // An unset key returns the text "null", not a null reference, so callers must compare
        // strings.
        return readString("IsProVersion", "null");
    }

    public void setDefaultPlayer(String defaultPlayer) {
        writeString("DefaultPlayer", defaultPlayer);
    }

    public void setCheckBoxSilent(boolean status) {
        writeBoolean("CheckBoxSilent", status);
    }

    public int getNotificationButton() {
        return readInt("NotificationButton", 0);
    }

    public void setDefaultPlayerPackage(String packageName) {
        writeString("DefaultPlayerPackage", packageName);
    }

    public void setCheckBoxWifi(boolean status) {
        writeBoolean("CheckBoxWifi", status);
    }

    public void setCheckBoxBluetooth(boolean status) {
        writeBoolean("CheckBoxBluetooth", status);
    }

    public boolean isCheckBoxSleep() {
        return readBoolean("CheckBoxSleep", false);
    }

    public boolean isCheckBoxSilent() {
        return readBoolean("CheckBoxSilent", false);
    }

    public boolean isCheckBoxWifi() {
        return readBoolean("CheckBoxWifi", false);
    }

    public boolean isCheckBoxBluetooth() {
        return readBoolean("CheckBoxBluetooth", false);
    }

    public String getLastTimer() {
        // Returns a null reference when no timer was ever saved.
        return readString("LastTimer", null);
    }

    public String getDefaultPlayer() {
        return readString("DefaultPlayer", "");
    }

    public String getDefaultPlayerPackage() {
        return readString("DefaultPlayerPackage", "");
    }

}
