/*
 * Activation screen: a code is typed in or shared through an ACTION_SEND intent, the
 * SMS_TWILIO_TRIAL_PREFIX text is stripped from it, and it is base64-decoded into host|email|key
 * fields. Email, device id and key are joined with '|', base64-encoded and sent to that host
 * through an ActiveResource request. On success, host, email, company address and auth token go
 * into the "MyCardPrefs" preferences with app_activated set to true, and IdentityActivity replaces
 * this screen. On failure the input controls are restored. route() runs in both onCreate and
 * onResume, so an already activated app skips straight past this screen.
 */
package com.oblevik.mycard;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.oblevik.mycard.api.Response;
import com.oblevik.mycard.api.resources.ActiveResource;
import com.oblevik.mycard.models.Company;
import com.oblevik.mycard.models.serialization.JsonCompany;
import com.oblevik.mycard.util.AppUtil;
import com.oblevik.mycard.util.StringUtil;
import com.oblevik.mycard.util.ViewUtil;

import java.util.Arrays;

import org.json.JSONException;

/**
 * Activation screen for the MyCard app
 */
public class ActivateActivity extends Activity implements View.OnKeyListener {
    /**
     * While a request runs, activateAccount disables and hides the code field and the button, and
     * shows the progress panel; each failure path reverses this.
     */
    private EditText mActivationCode;
    private Button mActivate;
    private LinearLayout mProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is set: if the app is already activated, IdentityActivity is
        // started and this activity finishes.
        route();
        setContentView(R.layout.activity_activate);

        if (getActionBar() != null) {
            getActionBar().hide();
        }

        mActivationCode = (EditText) findViewById(R.id.etActivationCode);
        mActivationCode.setOnKeyListener(this);
        mActivate = (Button) findViewById(R.id.btnActivate);
        mProgress = (LinearLayout) findViewById(R.id.llProgress);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Text shared from another app, sent with a MIME type, prefills the code field; activation
        // still waits for the button.
        if (intent.hasExtra(Intent.EXTRA_TEXT) && Intent.ACTION_SEND.equals(action) && type != null) {
            mActivationCode.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
    
    /**
     * FOR DEMO PURPOSES. Activates with fixed demo settings when the fixed demo code is entered.
     * */
    public void newActivateButtonDEMO(View v){
    	
    	// Only an exact match with the fixed demo code goes ahead; any other text, including
    	// empty, shows the toast. The keys written below match the success path of
    	// activateAccount, so Application.isActivated is true afterwards and route() skips this
    	// screen.
    	if(mActivationCode.getText().toString().equals("36Lu7geB29Sg7G3G")){
    		
    		SharedPreferences settings = getSharedPreferences("MyCardPrefs",
    		            MODE_PRIVATE);
    		        SharedPreferences.Editor editor = settings.edit();
    		        
              editor.putString("host", "host");
              editor.putString("employee_email", "email");
              editor.putBoolean("app_activated", true);
              editor.putString("company_name", "My Company");
              editor.putString("company_country", "USA");
              editor.putString("company_state", "NC");
              editor.putString("company_city", "Everywhere");
              editor.putString("company_street", "That one");
              editor.putString("company_postal_code", "28110");
              editor.putString("employee_api_token", "AUTH_TOKEN");
          
              // apply() updates the in-memory preferences at once and writes to disk in the
              // background, so IdentityActivity reads the new values even if the write has not
              // finished.
              editor.apply();

              Intent intent = new Intent(this, IdentityActivity.class);
              startActivity(intent);
              finish();	
    		
    		
    	}else{
    		Toast.makeText(this, "Please enter a valid activation code", Toast.LENGTH_LONG).show();
    	}
    }
    

    public void activateAccount(View v) {
        try {
            // Only empty input is rejected here; other malformed text fails later, in decoding or
            // splitting, and ends in the catch block below.
            if (mActivationCode.getText().toString().length() < 1) {
                Toast.makeText(this, R.string.please_enter_activation_code, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            // Twilio
            String trialFreeDecodedCode = Application.clearTwilioTrialPreffix(mActivationCode
                    .getText().toString());

            // decoded code has the form host|email|code
            final String code = StringUtil.base64Decode(trialFreeDecodedCode);
            // Example: a decoded code "h|e|k" gives email "e", key "k" and host "h". With fewer
            // than three fields the split helpers throw an index exception, which the outer catch
            // handles.
            final String email = getEmail(code);
            final String aesKey = getCode(code);
            String host = null;
            // On an emulator the decoded host is passed through AppUtil.emulatorUrl, and that
            // adjusted value is what gets stored on success.
            if (AppUtil.isRunningOnEmulator()) {
                host = AppUtil.emulatorUrl(getAddress(code));
            } else {
                host = getAddress(code);
            }
            // Disabled before the request starts, so a second tap cannot send another activation
            // while one is running.
            ViewUtil.setEnabled(false, mActivationCode, mActivate);
            mActivate.setVisibility(View.INVISIBLE);
            final Activity activity = this;
                    
            // host is assigned twice, so the anonymous subclass below needs this final copy to
            // capture it.
            final String s = host;
            // The request targets the decoded host. onPreExecute shows progress before it, and
            // onPostExecute handles the Response after it.
            ActiveResource activeResource = new ActiveResource(s) {
            

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    mProgress.setVisibility(View.VISIBLE);
                    mActivationCode.setVisibility(View.INVISIBLE);
                }

                @Override
                protected void onPostExecute(Response resp) {
                    try {
                        Log.d("MyCard", "Activate response received");
                        // Any missing or mistyped field in the response makes these getters throw
                        // JSONException, which sends control to the restore block below.
                        if (resp.getBoolean("success")) {
                            Company company = new JsonCompany(resp.getJson("company"));

                            SharedPreferences settings = activity.getSharedPreferences("MyCardPrefs", MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putString("host", s);
                            editor.putString("employee_email", email);
                            editor.putBoolean("app_activated", true);
                            editor.putString("company_name", company.name);
                            editor.putString("company_country", company.address.country);
                            editor.putString("company_state", company.address.state);
                            editor.putString("company_city", company.address.city);
                            editor.putString("company_street", company.address.street);
                            editor.putString("company_postal_code", company.address.postalCode);
                            editor.putString("employee_api_token", resp.getString("authToken"));
                        
                            editor.apply();

                            Intent intent = new Intent(activity, IdentityActivity.class);
                            activity.startActivity(intent);
                            activity.finish();
                        } else {
                            // account not activated
                            ViewUtil.setEnabled(true, mActivationCode, mActivate);
                            // The field was hidden in onPreExecute, so it has to be shown again
                            // along with the button.
                            mActivationCode.setVisibility(View.VISIBLE);
                            Toast.makeText(activity, resp.getString("message"),
                                    Toast.LENGTH_LONG).show();
                            mProgress.setVisibility(View.INVISIBLE);
                            mActivate.setVisibility(View.VISIBLE);
                        }
                    } catch (JSONException je) {
                        // Malformed response: it is logged and the screen goes back to its
                        // pre-request state so the user can retry.
                        Log.e("activation", je.getMessage());
                        mActivationCode.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.INVISIBLE);
                        ViewUtil.setEnabled(true, mActivationCode, mActivate);
                        mActivate.setVisibility(View.VISIBLE);
                    }
                }

            };
            // Payload example: email "a@b", device id "123" and key "k" become "a@b|123|k", which
            // is then base64-encoded. The host is not in the payload because it is the request
            // target.
            TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
            // build string to base64 encode
            String twilioEncoded =  StringUtil.base64Encode(StringUtil.join("|", Arrays.asList(email, tm.getDeviceId(), aesKey)));
            activeResource.execute(new String[] { twilioEncoded });
          
            
        } catch (Exception e) {
            // Any exception before the request, such as bad base64 or too few fields, lands here.
            // On a device the generic prompt is shown; on an emulator the exception message is
            // shown instead.
            ViewUtil.setEnabled(true, mActivationCode, mActivate);
            mActivate.setVisibility(View.VISIBLE);
            if (!AppUtil.isRunningOnEmulator()) {
                Toast.makeText(this, R.string.please_enter_activation_code, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Returning false leaves every key event to the EditText's normal handling.
        return false;
    }

    /**
     * Each helper splits on a literal '|'; it is escaped because split takes a regular expression.
     */
    private static String getAddress(String body) {
        return body.split("\\|")[0];
    }

    private static String getEmail(String body) {
        return body.split("\\|")[1];
    }

    private static String getCode(String body) {
        return body.split("\\|")[2];
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so returning to this screen after activation forwards
        // straight to IdentityActivity.
        route();
    }

    private void route() {
        if (!Application.isActivated(this)) {
            return;
        }
        Intent intent = new Intent(this, IdentityActivity.class);
        startActivity(intent);
        finish();
    }
}
