/*
 * Wraps Android system services to lock the screen, turn off Wi-Fi or Bluetooth and silence the
 * ringer, all through the context given at construction. Every action catches its own exceptions,
 * so a missing permission or service leaves the device as it was, and callers are never told.
 */
package com.zenvolin.spotify.timer.apps;

import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;

public class DeviceController {

    private Context context;

    public DeviceController(Context context) {
        this.context = context;
    }

    /**
     * lockNow needs this app to be an active device admin. Without that, the exception is printed
     * and the screen stays unlocked.
     */
    public void lockScreen() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        try {
            devicePolicyManager.lockNow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disableWifi() {
        try {
            WifiManager wifiController = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiController.setWifiEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The default adapter is tried first. Any exception, such as a null adapter on a device
     * without Bluetooth, sets the flag. On API 18 and above the flag triggers a retry through
     * BluetoothManager.
     */
    public void disableBluetooth() {
        boolean triedLegacy = false;

        try {
            BluetoothAdapter.getDefaultAdapter().disable();
        } catch (Exception e) {
            triedLegacy = true;
        }

        if (triedLegacy && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothManager.getAdapter().disable();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void silenceRinger() {

        // From API 24, setting silent mode needs notification-policy access. Without it, the
        // change is skipped rather than attempted. Below 24 it is always attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N /* 24 */ ||
                ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()) {
            try {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
