/*
 * Collects the SharedPreferences key names and file name the app uses, plus a getValue helper that
 * reads one string from that file. The company keys are the ones SettingsCompany reads to rebuild
 * a Company, and they must stay in step with whatever writes them.
 */
package com.oblevik.mycard.persistance;

import android.content.Context;
import android.content.SharedPreferences;

public final class Settings {

    public static final String SETTING_HOST = "host";

    public static final String SETTING_AUTH_TOKEN = "employee_api_token";
    public static final String SETTING_EMAIL = "employee_email";
    public static final String SETTING_ACTIVATED = "app_activated";

    public static final String SETTING_COMPANY_NAME = "company_name";
    public static final String SETTING_COMPANY_COUNTRY = "company_country";
    public static final String SETTING_COMPANY_STATE = "company_state";
    public static final String SETTING_COMPANY_CITY = "company_city";
    public static final String SETTING_COMPANY_STREET = "company_street";
    public static final String SETTING_COMPANY_POSTAL_CODE = "company_postal_code";

    /**
     * Default for the activation flag, held as a boxed Boolean.
     */
    public static final Boolean DEFAULT_ACTIVATED = false;

    /**
     * Name of the preferences file that getValue opens in private mode.
     */
    public static final String SETTINGS_FILE = "MyCardPrefs";

    /**
     * Reads from the private MyCardPrefs file and returns defaultValue when the key is unset.
     */
    public static final String getValue(Context context, String setting, String defaultValue) {
        SharedPreferences settings = context.getSharedPreferences(Settings.SETTINGS_FILE, Context.MODE_PRIVATE);
        return settings.getString(setting, defaultValue);
    }

}
