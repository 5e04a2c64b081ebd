/*
 * Entry screen that sends the user either to activation or to the identity screen and then closes
 * itself. onCreate starts crash reporting. route() runs on create, start, restart and resume, and
 * each run rechecks the stored activation flag.
 */
package com.oblevik.mycard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.oblevik.mycard.persistance.Settings;

import io.fabric.sdk.android.Fabric;

public class MainActivity extends Activity {

    // Possible Intents
    public static final String SMS_COMPOSE_ACTIVITY = "com.android.mms.ui.ComposeMessageActivity";
    public static final String TAKE_PICTURE_ACTIVITY = "android.media.action.IMAGE_CAPTURE";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fabric.with(this, new Crashlytics());

        route();
    }

    @Override protected void onResume() {
        super.onResume();
        route();
    }

    @Override protected void onStart() {
        super.onStart();
        route();
    }

    @Override protected void onRestart() {
        super.onRestart();
        route();
    }

    private void route() {
        Intent destination;

        if (!isActivated()) {
            destination = new Intent(this, ActivateActivity.class);
        } else {
            destination = new Intent(this, IdentityActivity.class);
        }

        startActivity(destination);

        // Finishing here keeps this routing screen out of the back stack.
        finish();
    }

    private boolean isActivated() {
        SharedPreferences settings = getSharedPreferences("MyCardPrefs", 0);
        // Mode 0 is private mode. An absent flag falls back to Settings.DEFAULT_ACTIVATED.
        return settings != null && settings.getBoolean("app_activated", Settings.DEFAULT_ACTIVATED);
    }
}
