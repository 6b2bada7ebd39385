package com.sr.openbyd;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.io.FileWriter;

public class DeviceUtils {

    public static String getDeviceId(Context context) {
        String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Handle null or empty device ID
        if (deviceId == null || deviceId.isEmpty()) {
            // Fallback to a default value if ANDROID_ID is not available
            deviceId = "UNKNOWN_DEVICE_1";
        }

        // Ensure device ID is exactly 16 characters by padding or truncating
        if (deviceId.length() < 16) {
            // Pad with zeros at the end if too short
            deviceId = (deviceId + "0000000000000000").substring(0, 16);
        } else if (deviceId.length() > 16) {
            // Take first 16 characters if too long
            deviceId = deviceId.substring(0, 16);
        }
        // If it was exactly 16 already, we keep it as is.

        return deviceId;
    }

    // Check preferences first, then the marker files
    public static boolean isActivated(Context context) {
        // 1. Try SharedPreferences
        SharedPreferences prefs = context.getSharedPreferences("OpenBYDPrefs", Context.MODE_PRIVATE);
        if (prefs.getBoolean("isActivated", false)) {
            return true;
        }

        // 2. Try Root File (The Fallback)
        try {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null && new File(dir, ".bic_activated.txt").exists()) return true;
        } catch (Exception ignored) {}

        // 3. Try Public File
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null && new File(dir, ".bic_activated.txt").exists()) return true;
        } catch (Exception ignored) {}

        return false;
    }

    // Save to preferences and to the marker files
    public static void setActivated(Context context) {
        // 1. Save to SharedPreferences
        try {
            SharedPreferences prefs = context.getSharedPreferences("OpenBYDPrefs", Context.MODE_PRIVATE);
            prefs.edit().putBoolean("isActivated", true).commit();
        } catch (Exception ignored) {}

        // 2. Save to Root File (The Fallback)
        try {
            File dir = Environment.getExternalStorageDirectory();
            if (dir != null) {
                File file = new File(dir, ".bic_activated.txt");
                FileWriter fw = new FileWriter(file);
                fw.write("1");
                fw.close();
            }
        } catch (Exception ignored) {}

        // 3. Save to Public File
        try {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (dir != null) {
                File file = new File(dir, ".bic_activated.txt");
                FileWriter fw = new FileWriter(file);
                fw.write("1");
                fw.close();
            }
        } catch (Exception ignored) {}
    }
}
