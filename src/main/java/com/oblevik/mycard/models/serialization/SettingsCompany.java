/*
 * Builds a Company from SharedPreferences, reading the name and five address parts under the
 * company keys in Settings. An unset key yields null, and a fresh Address is created every time,
 * so address is set even when nothing is stored.
 */
package com.oblevik.mycard.models.serialization;

import android.content.SharedPreferences;

import com.oblevik.mycard.models.Address;
import com.oblevik.mycard.models.Company;
import com.oblevik.mycard.persistance.Settings;

public class SettingsCompany extends Company {

    public SettingsCompany(SharedPreferences settings) {
        this.address = new Address();
        this.name = settings.getString(Settings.SETTING_COMPANY_NAME, null);
        this.address.country = settings.getString(Settings.SETTING_COMPANY_COUNTRY, null);
        this.address.state = settings.getString(Settings.SETTING_COMPANY_STATE, null);
        this.address.city = settings.getString(Settings.SETTING_COMPANY_CITY, null);
        this.address.street = settings.getString(Settings.SETTING_COMPANY_STREET, null);
        this.address.postalCode = settings.getString(Settings.SETTING_COMPANY_POSTAL_CODE, null);
    }

}
