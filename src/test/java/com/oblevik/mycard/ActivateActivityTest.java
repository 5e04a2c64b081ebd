/*
 * Robolectric tests that drive the activation screen against a stub company server set up before
 * each test: a shared code with the SMS prefix, refused codes and the cases where activation stays
 * off, an empty code, the fixed demo code, deactivation by incoming SMS, and the business-card
 * screen. Each test clicks views, then checks the saved settings, the latest toast and the next
 * started activity.
 */
package com.oblevik.mycard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.uicc.IccUtils;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.CompanyServer;
import stubs.Phone;

/** Activation with a server code or the demo code, deactivation by SMS, the business card screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivateActivityTest {

    private CompanyServer server;

    @Before
    public void setUp() throws Exception {
        Given.phone();
        server = Given.server();
    }

    @After
    public void tearDown() {
        // Stopped after every test so each test gets its own server.
        server.stop();
    }

    @Test
    public void sharedServerCodeWithTwilioPrefixActivatesAndOpensIdentity() throws Exception {
        // The shared text is the SMS prefix, a space and the server's code; activation is expected
        // to look past the prefix.
        Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                Application.SMS_TWILIO_TRIAL_PREFIX + " " + server.activationCode(Given.EMAIL));
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class, shared).setup().get();
        activity.findViewById(R.id.btnActivate).performClick();
        // The result arrives later, so the test waits until the activity is finishing before it
        // reads the settings.
        Phone.waitFor(activity::isFinishing);

        assertEquals(IdentityActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A successful activation is expected to save the host, the employee's email and token,
        // the activated flag and the company's name and postal code.
        assertEquals(server.host(), Given.settings().getString("host", null));
        assertEquals(Given.EMAIL, Given.settings().getString("employee_email", null));
        assertTrue(Given.settings().getBoolean("app_activated", false));
        assertEquals("Acme", Given.settings().getString("company_name", null));
        assertEquals("27601", Given.settings().getString("company_postal_code", null));
        assertEquals(server.employee(Given.EMAIL).token, Given.settings().getString("employee_api_token", null));
    }

    @Test
    public void refusedCodeShowsServerMessageAndGivesTheFieldBack() throws Exception {
        server.addEmployee("other@acme.test", "other", "O", "Ther", "Acme", new java.util.HashMap<>());
        // The host|email|third-part shape is kept but the third part is not one the server issued,
        // so the server refuses it and its message reaches the toast.
        String wrongKey = java.util.Base64.getEncoder().encodeToString(
                (server.host() + "|" + Given.EMAIL + "|wrong").getBytes());
        ActivateActivity activity = Given.activate(wrongKey);

        assertEquals("Invalid activation code", ShadowToast.getTextOfLatestToast());
        assertFalse(Given.settings().getBoolean("app_activated", false));
        // After a refusal the code field and button are shown and enabled again so the user can
        // retry.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.etActivationCode).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnActivate).getVisibility());
        assertTrue(activity.findViewById(R.id.etActivationCode).isEnabled());

        // An answer without the company's address, and a phone that won't tell its device id.
        assertEquals(View.VISIBLE, Given.activate(server.activationCode("other@acme.test"))
                .findViewById(R.id.btnActivate).getVisibility());
        // Without the phone-state permission the device id can't be read, and activation must fail
        // with the button left usable.
        shadowOf((TelephonyManager) Given.app().getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        View button = Given.activate(server.activationCode(Given.EMAIL)).findViewById(R.id.btnActivate);
        assertTrue(button.isEnabled());
        assertEquals(View.VISIBLE, button.getVisibility());
        assertFalse(Given.settings().getBoolean("app_activated", false));
    }

    @Test
    public void emptyCodeAsksForOne() throws Exception {
        // An empty code is refused on the device with a prompt string.
        Given.activate("");
        assertEquals(Given.app().getString(R.string.please_enter_activation_code), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void demoCodeActivatesAndOtherCodesAreRefused() {
        ActivateActivity activity = Robolectric.buildActivity(ActivateActivity.class).setup().get();
        EditText code = activity.findViewById(R.id.etActivationCode);
        // The demo code followed by one extra character is refused; only the exact demo code
        // activates and stores the demo company name.
        code.setText("36Lu7geB29Sg7G3G-");
        activity.findViewById(R.id.btnDemo).performClick();
        assertEquals("Please enter a valid activation code", ShadowToast.getTextOfLatestToast());
        assertFalse(Given.settings().getBoolean("app_activated", false));

        code.setText("36Lu7geB29Sg7G3G");
        activity.findViewById(R.id.btnDemo).performClick();
        assertTrue(Given.settings().getBoolean("app_activated", false));
        assertEquals("My Company", Given.settings().getString("company_name", null));
        assertEquals(IdentityActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** An SMS-DELIVER PDU from 1234 holding the text in the GSM 7-bit alphabet. */
    private static Intent sms(String text) throws Exception {
        // The fixed hex header is joined with the text packed into 7-bit septets and written as
        // hex, then the whole is turned back into the bytes of one pdu; format 3gpp tells the
        // platform how to parse it.
        String pdu = "00" + "04" + "0481" + "2143" + "0000" + "62211202343400"
                + IccUtils.bytesToHexString(GsmAlphabet.stringToGsm7BitPacked(text));
        return new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[] { IccUtils.hexStringToBytes(pdu) })
                .putExtra("format", "3gpp");
    }

    private void receive(Intent sms) {
        Given.app().sendBroadcast(sms);
        // Idling the main looper runs the broadcast receiver before the asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void deactivationSmsWithTheEmployeeCodeClearsTheSettings() throws Exception {
        Given.identity(server);
        String code = Application.getEmployeeCode(Given.app());

        // A disable message with some other code, and the right code in another wording, must both
        // leave the app activated and start nothing.
        receive(sms("Your MyCard account has been disabled: 0000000000000000"));
        receive(sms("Hello: " + code));
        assertTrue(Given.settings().getBoolean("app_activated", false));
        assertNull(shadowOf(Given.app()).getNextStartedActivity());

        // Only the prefixed disable wording carrying this employee's code clears the activation
        // and email and reopens the activation screen.
        receive(sms(Application.SMS_TWILIO_TRIAL_PREFIX + " Your MyCard account has been disabled: " + code));
        assertFalse(Given.settings().getBoolean("app_activated", false));
        assertNull(Given.settings().getString("employee_email", null));
        assertEquals(ActivateActivity.class.getName(),
                shadowOf(Given.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void businessCardMenuShowsFrontAndBackFromTheServer() throws Exception {
        IdentityActivity identity = Given.identity(server);
        shadowOf(identity).clickMenuItem(R.id.action_business_card);
        IdentityBusinessCard cards = Phone.follow(shadowOf(identity).getNextStartedActivity());

        ImageView front = cards.findViewById(R.id.iv_card_front);
        ImageView back = cards.findViewById(R.id.iv_card_back);
        // The images arrive later, so the test waits until each background is a bitmap.
        assertTrue(Phone.waitFor(() -> front.getBackground() instanceof BitmapDrawable
                && back.getBackground() instanceof BitmapDrawable));
        // The pixel at (5, 5) samples each image; a different colour shows front and back are
        // different pictures.
        int frontColour = ((BitmapDrawable) front.getBackground()).getBitmap().getPixel(5, 5);
        int backColour = ((BitmapDrawable) back.getBackground()).getBitmap().getPixel(5, 5);
        assertTrue(frontColour != backColour);
        // A barcode image is expected to be saved in the app's files directory.
        assertTrue(new File(cards.getFilesDir(), "barcode.png").exists());
    }
}
