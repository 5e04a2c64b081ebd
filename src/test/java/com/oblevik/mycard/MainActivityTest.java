/*
 * Launches MainActivity twice, before and after the demo button in ActivateActivity is pressed
 * with a code, and checks which activity each launch starts.
 */
package com.oblevik.mycard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

/** Launch routing: the launcher tap goes to activation or, once activated, to the identity card. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        Phone.install();
    }

    private String launch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each call builds a new MainActivity, and getNextStartedActivity takes the first intent
        // it started, so the two launches can differ only through what the demo click left behind.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void freshInstallGoesToActivationAndActivatedOneToIdentity() {
        assertEquals(ActivateActivity.class.getName(), launch());

        ActivateActivity activate = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        ((EditText) activate.findViewById(R.id.etActivationCode)).setText("36Lu7geB29Sg7G3G");
        activate.findViewById(R.id.btnDemo).performClick();

        assertEquals(IdentityActivity.class.getName(), launch());
    }
}
