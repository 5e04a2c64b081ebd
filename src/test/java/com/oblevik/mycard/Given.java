/*
 * Shared setup steps for the activity tests: the Robolectric phone, a CompanyServer with one
 * employee, activation and the hand-off to IdentityActivity. Tests call phone() and server()
 * first; activate needs the server's activation code, and identity chains activate with following
 * the started IdentityActivity.
 */
package com.oblevik.mycard;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.CompanyServer;
import stubs.Phone;

/** Shared steps of the tests: the phone, an employee on the server stand-in, activation. */
final class Given {

    /**
     * The employee's e-mail, which is also the key in the server's businesscard URLs.
     */
    static final String EMAIL = "jane.doe@acme.test";

    private Given() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The preferences file IdentityActivityTest reads to get the saved USER_OBJECT.
     */
    static SharedPreferences settings() {
        return app().getSharedPreferences("MyCardPrefs", Context.MODE_PRIVATE);
    }

    /** The phone with its contacts, phone state permission and device id. */
    static void phone() {
        Phone.install();
        // Grants READ_PHONE_STATE and sets a device id on the shadow TelephonyManager so the app
        // can read one during activation.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
    }

    static CompanyServer server() throws Exception {
        CompanyServer server = new CompanyServer();
        Map<String, String> address = new LinkedHashMap<>();
        address.put("country", "USA");
        address.put("state", "NC");
        address.put("city", "Raleigh");
        address.put("street", "1 Main St");
        address.put("postalCode", "27601");
        server.addEmployee(EMAIL, "k3y", "Jane", "Doe", "Acme", address);
        return server;
    }

    /** Types the code into the activation screen, presses Activate and waits for the answer. */
    static ActivateActivity activate(String code) throws Exception {
        // setup() drives the activity through create, start and resume before the code is typed.
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etActivationCode)).setText(code);
        activity.findViewById(R.id.btnActivate).performClick();
        // The wait ends when the activity finishes or the Activate button is enabled again. Its
        // result is not checked here, so callers must check what followed.
        Phone.waitFor(() -> activity.isFinishing()
                || activity.findViewById(R.id.btnActivate).isEnabled());
        return activity;
    }

    /** Types the card into the identity form. */
    static void fill(IdentityActivity identity, String firstName) {
        ((TextView) identity.findViewById(R.id.tvFirstname)).setText(firstName);
        ((TextView) identity.findViewById(R.id.tvLastname)).setText("Doe");
        ((TextView) identity.findViewById(R.id.tvCompany)).setText("Acme");
        ((TextView) identity.findViewById(R.id.tvRole)).setText("Engineer");
        ((TextView) identity.findViewById(R.id.tvEmail)).setText(EMAIL);
        ((TextView) identity.findViewById(R.id.tvPhone)).setText("555-0100");
        ((TextView) identity.findViewById(R.id.tvAddress)).setText("1 Main St, Raleigh, NC, 27601, USA");
    }

    /** Activates with the server's code and opens the identity screen the app asks for. */
    static IdentityActivity identity(CompanyServer server) throws Exception {
        ActivateActivity activity = activate(server.activationCode(EMAIL));
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Activation must hand off to IdentityActivity; Phone.follow then starts that intent as a
        // real activity.
        assertTrue(next.getComponent().getClassName().endsWith("IdentityActivity"));
        return Phone.follow(next);
    }
}
