/*
 * Static helpers over the private "MyCardPrefs" preferences file, the same file ActivateActivity
 * writes on activation. Readers return false or null when a key is absent. Writes use commit() and
 * report success, and deactivate wipes the whole file. It also handles SMS text: it strips the
 * trial prefix, and a deactivation request only takes effect when its code matches
 * getEmployeeCode, the first 16 hex characters of the SHA-1 of the stored email.
 * hasDefaultMessaging checks whether one fixed compose activity is installed.
 */
package com.oblevik.mycard;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.oblevik.mycard.util.StringUtil;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Application-wide state and settings persisted via {@link SharedPreferences}.
 */
public final class Application {

    /**
     * Twilio trial prefix
     */
    public static final String SMS_TWILIO_TRIAL_PREFIX = "Sent from your Twilio trial account -";

    public static final String SMS_DEACTIVATE_MARKER = "Your MyCard account has been disabled";
    public static final String SMS_DEACTIVATE_DELIM = ":";
    public static String contactNameInitials = "";


    private Application() {}

    public static boolean isActivated(Context context) {
        return getSettings(context).getBoolean("app_activated", false);
    }

    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences("MyCardPrefs", Context.MODE_PRIVATE);
    }

    public static String getAuthToken(Context context) {
        return getSettings(context).getString("employee_api_token", null);
    }

    public static String getEmployeeEmaill(Context context) {
        return getSettings(context).getString("employee_email", null);
    }


    public static String getHost(Context context) {
        return getSettings(context).getString("host", null);
    }

    /**
     * commit() writes synchronously and returns whether the write succeeded.
     */
    public static boolean setSetting(Context context, String key, String value) {
        return getSettings(context).edit().putString(key, value).commit();
    }

    /**
     * Every removal goes into one commit, so the keys are either all removed or the call returns
     * false; with no keys it commits an unchanged file.
     */
    public static boolean clearSetting(Context context, String... keys) {
        SharedPreferences.Editor e = getSettings(context).edit();
        for (String key : keys) {
            e.remove(key);
        }
        return e.commit();
    }

    /**
     * Needs a stored employee email, because getEmployeeCode hashes it. The match ignores case, so
     * "ABC…" and "abc…" count as equal.
     */
    public static void deactivate(Context context, String code) {
        String e = getEmployeeCode(context);
        if (e.compareToIgnoreCase(code) == 0) {
            deactivate(context);
        }
    }

    public static void deactivate(Context context) {
        // clear() removes every key, including app_activated, so isActivated turns false and
        // ActivateActivity stops routing away.
        if (getSettings(context).edit().clear().commit()) {
            Log.i("MyCard", "Deactivated successfully");
        }
    }

    /**
     * Remove SMS Twilio trial message
     */
    public static String clearTwilioTrialPreffix(String encodedMessageBody) {
        // The prefix holds no characters with regex meaning here, so replaceAll removes each
        // occurrence literally; trim then drops the space the prefix leaves behind.
        encodedMessageBody = encodedMessageBody.replaceAll(SMS_TWILIO_TRIAL_PREFIX, "");
        return encodedMessageBody.trim();
    }

    public static String getEmployeeCode(Context context) {
        String id = getEmployeeEmaill(context);
        // SHA-1 gives 20 bytes; only the first 16 characters of their hex string are kept.
        // getBytes uses the platform default charset.
        id = StringUtil.byte2hex(DigestUtils.sha1(id.getBytes())).substring(0, 16);
        return id;
    }
    
    private static String MESSAGING_DEFAULT_PACKAGE = "com.android.mms";
    private static String MESSAGING_APP_CLASS = "com.android.mms.ui.ComposeMessageActivity";

    /**
     * Check if messaging application available
     */
    public static boolean hasDefaultMessaging(Context context) {
        try {
            // getActivityInfo throws NameNotFoundException when that component is not installed,
            // which maps to false.
            context.getPackageManager().getActivityInfo(
                    new ComponentName(MESSAGING_DEFAULT_PACKAGE, MESSAGING_APP_CLASS), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
    
}
