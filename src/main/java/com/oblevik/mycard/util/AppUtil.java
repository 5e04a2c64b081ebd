package com.oblevik.mycard.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

public final class AppUtil {

    /**
     * The address under which the Android emulator reaches the machine it runs on.
     */
    private static final String EMULATOR_HOST_ADDRESS = "10.0.2.2";

    private AppUtil() {}

    /**
     * True on the Android emulator, judged by the build values it reports.
     */
    public static boolean isRunningOnEmulator() {
        // Any one match counts, so a device reporting one of these values is treated as an
        // emulator too.
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish")
                || Build.HARDWARE.equals("ranchu");
    }

    /**
     * Replaces a local host in the url by the address the emulator reaches its host machine at.
     * Example: http://localhost:8080/api gives http://10.0.2.2:8080/api.
     */
    public static String emulatorUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        if ("localhost".equals(host) || "127.0.0.1".equals(host))
            return url.replaceFirst(host, EMULATOR_HOST_ADDRESS);
        return url;
    }

    /**
     * Logs and returns whether the external storage can be written.
     */
    public static boolean checkExternalMedia() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable, so a read-only mount or missing media gives
        // false.
        boolean writable = Environment.MEDIA_MOUNTED.equals(state);
        Log.d("MyCard", "External media: " + state + ", writable: " + writable);
        return writable;
    }

    public static boolean hasBTLEPeripheral(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}
