/*
 * Watches incoming SMS broadcasts, but only while the app is activated, for a text of the form
 * "Your MyCard account has been disabled: CODE". onReceive pulls the messages out of the intent.
 * isDeactivationSMS checks the text before the first colon, and getEmployeeCode takes up to 16
 * characters after it. That code goes to Application.deactivate. If the app is no longer activated
 * afterwards, the activation screen is started as a fresh task that replaces the current one.
 */
package com.oblevik.mycard.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.oblevik.mycard.ActivateActivity;
import com.oblevik.mycard.Application;

/**
 * The sms receiver.
 */
public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Application.isActivated(context)) {
            return;
        }
        if (intent != null) {
            SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);

            for (SmsMessage sms : messages) {
                String message = sms.getMessageBody();
                if (message != null && message.length() > 1 && isDeactivationSMS(message)) {
                    String employeeCode = getEmployeeCode(message);
                    if (employeeCode != null) {
                        Application.deactivate(context, employeeCode);
                        // If deactivation did not take effect, the app stays where it is and no
                        // activation screen is shown.
                        if (Application.isActivated(context)) return;

                        Intent activationIntent = new Intent(context, ActivateActivity.class);
                        activationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        context.startActivity(activationIntent);
                    }
                    // Only the first message that looks like a deactivation is handled, even when
                    // its code could not be extracted.
                    return;
                }
            }
        } else {
            Log.i("MyCard", "smsActivity : NULL SMS bundle");
        }
    }

    public boolean isDeactivationSMS(String sms) {
        sms = Application.clearTwilioTrialPreffix(sms);
        String[] sArr = sms.split(":");
        // Without a colon there is no code to read, so the text is rejected before the prefix
        // check.
        if (sArr.length < 2) return false;
        return "Your MyCard account has been disabled".equals(sArr[0]);
    }

    public String getEmployeeCode(String sms) {
        String[] sArr = sms.split(":");
        // Exactly one colon is needed. For example, "...disabled:  ABC123 " gives "ABC123", and a
        // 20-character code is cut to its first 16 characters.
        if (sArr.length == 2) {
            sArr[1] = sArr[1].trim();
            int endIndex = 16;
            if (sArr[1].length() < endIndex) {
                endIndex = sArr[1].length();
            }
            return sArr[1].substring(0, endIndex);
        } else {
            return null;
        }
    }

}
