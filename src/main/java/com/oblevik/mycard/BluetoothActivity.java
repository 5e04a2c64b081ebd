/*
 * Screen that either advertises the user's profile or scans for nearby devices over Bluetooth LE,
 * chosen by the EXTRA_BTLE_MODE extra. The action button swaps one of three fragments into
 * btle_fragment_container. The device list fragment gets a GattCallback whose OnServiceRead
 * handler turns the characteristics it read into a vCard string and opens ImportVCardActivity. The
 * profile arrives as a ContactParcelable extra and reaches the advertising fragment through its
 * arguments. One InProgressDialog is tracked, and each new one dismisses the one before.
 */
package com.oblevik.mycard;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;

import com.oblevik.mycard.bluetooth.GattCallback;
import com.oblevik.mycard.bluetooth.ServiceGattAttr;
import com.oblevik.mycard.models.Contact;
import com.oblevik.mycard.models.serialization.ContactParcelable;
import com.oblevik.mycard.ui.BTLEAdvertisingFragment;
import com.oblevik.mycard.ui.BTLEDeviceListFragment;
import com.oblevik.mycard.ui.BTLEServiceDetailsFragment;
import com.oblevik.mycard.ui.InProgressDialog;

import java.util.Map;
import java.util.UUID;

public class BluetoothActivity extends Activity {
    private static final String TAG = "MyCard";
    public static final String EXTRA_BTLE_MODE = "com.oblevik.mycard.EXTRA_BTLE_MODE";
            
    public static final String EXTRA_PROFILE = "com.oblevik.mycard.EXTRA_PROFILE";
            
    public static final String BTLE_MODE_CENTRAL = "central";
    public static final String BTLE_MODE_PERIPHERAL = "peripheral";
    private static final boolean BTLE_MODE_ADVERTISE = true;
    private static final boolean BTLE_MODE_SCAN = false;
    
    /**
     * Defaults to advertising; only the "central" extra value switches to scanning.
     */
    private boolean mBTLEModeAdvertise = BTLE_MODE_ADVERTISE;
    private Button mScanButton;
    private ProgressBar mScanProgress;
    private InProgressDialog mInProgressDialog;
    
    
    private Contact mProfile;
    
    
    
    
    /**
     * Created once per activity and reused on every replace, so each fragment keeps its state
     * across swaps.
     */
    private BTLEServiceDetailsFragment mGattDetailsFragment = new BTLEServiceDetailsFragment();
    private BTLEDeviceListFragment mDeviceListFragment = new BTLEDeviceListFragment();
    private BTLEAdvertisingFragment mAdvertisingFragment = new BTLEAdvertisingFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_btle);
        mScanButton = findViewById(R.id.btn_scan_btle);
        mScanProgress = findViewById(R.id.pb_scan_progress);
        
        // A missing or unknown value leaves advertise mode and the button text from the layout.
        if (getIntent().hasExtra(EXTRA_BTLE_MODE)) {
            if (BTLE_MODE_PERIPHERAL.equals(getIntent().getStringExtra(EXTRA_BTLE_MODE))) {
                mScanButton.setText(getString(R.string.advertise));
                mBTLEModeAdvertise = BTLE_MODE_ADVERTISE;
                Log.d(TAG, "EXTRA_BTLE_MODE set to peripheral");
            } else if (BTLE_MODE_CENTRAL.equals(getIntent().getStringExtra(EXTRA_BTLE_MODE))) {
                mScanButton.setText(getString(R.string.scan));
                mBTLEModeAdvertise = BTLE_MODE_SCAN;
                Log.d(TAG, "EXTRA_BTLE_MODE set to central");
            } else {
                Log.d(TAG, "EXTRA_BTLE_MODE has incorrect value: " + getIntent().getStringExtra(EXTRA_BTLE_MODE));
            }
        } else {
            Log.d(TAG, "EXTRA_BTLE_MODE not present on BluetoothActivity");
        }
        
        // Get the profile
        if (getIntent() != null && getIntent().hasExtra(EXTRA_PROFILE)) {
            // Stored as a Contact, and wrapped again in a new ContactParcelable when handed to the
            // advertising fragment.
            mProfile =  (ContactParcelable) getIntent().getParcelableExtra(EXTRA_PROFILE);
            Log.d(TAG, "mProfile: " +mProfile);
        } else {
            Log.d(TAG, "Bluetooth activity does not have the profile to broadcast");
        }
        
        
        final Activity activity = this;
        // The GattCallback is given the details fragment and this activity. Each completed read of
        // all characteristics opens ImportVCardActivity with the vCard text, and this activity
        // stays on the back stack.
        mDeviceListFragment.setGattCallback(new GattCallback(mGattDetailsFragment, this,
                new GattCallback.OnServiceRead() {
                    @Override
                    public void onRead(Map<UUID, Object> characteristics) {
                        Log.i(TAG, "Read all characteristics");
                        Intent intent = new Intent(activity, ImportVCardActivity.class);
                        intent.putExtra(ImportVCardActivity.CONTACT_EXTRA,
                                ServiceGattAttr.toVCardString(characteristics));
                        activity.startActivity(intent);
                    }
                }));
    }

    public void onClickActionButton(View view) {
        // In scan mode the button is hidden and a progress bar shown in its place until stopScan
        // reverses it; advertise mode changes neither.
        if (mBTLEModeAdvertise) {
            showProgressDialog("Starting Broadcast");
            displayAdvertising();
        } else {
            showProgressDialog("Scanning for devices");
            mScanButton.setVisibility(View.INVISIBLE);
            mScanProgress.setVisibility(View.VISIBLE);
            displayDeviceList();
        }
    }

    public void stopScan() {
        dismissDialog();
        mScanButton.setVisibility(View.VISIBLE);
        mScanProgress.setVisibility(View.INVISIBLE);
    }

    public void displayDeviceList() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // replace removes whichever fragment is in the container, so only one of the three is
        // shown at a time.
        ft.replace(R.id.btle_fragment_container, mDeviceListFragment, BTLEDeviceListFragment.TAG_NAME);
        ft.commit();
    }

    public void displayServiceDetails() {
        dismissDialog();
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.btle_fragment_container, mGattDetailsFragment, "com.oblevik.mycard.GattServiceDetailsFragment");
        ft.commit();
    }

    
    
    public void showProgressDialog(String message) {
        // The previous dialog is closed first, so only the newest one is tracked and reachable by
        // dismissDialog.
        dismissDialog();
        mInProgressDialog = new InProgressDialog();
        mInProgressDialog.setMessage(message);
        mInProgressDialog.show(getFragmentManager(), "com.oblevik.mycard.TAG_NAME");
    }
    
    public void displayAdvertising() {
    	//set the profile, once: a fragment already shown keeps the one it has
        if (mProfile != null && !mAdvertisingFragment.isAdded()) {
            Bundle args = new Bundle();
            args.putParcelable(BTLEAdvertisingFragment.ARG_PROFILE, new ContactParcelable(mProfile));
            mAdvertisingFragment.setArguments(args);
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Each press recommits the same fragment instance; arguments are only set while it is not
        // added.
        ft.replace(R.id.btle_fragment_container, mAdvertisingFragment, BTLEAdvertisingFragment.TAG);
        ft.commit();
    }
    

    
    public void dismissDialog() {
        // The field is null until the first showProgressDialog, so stopScan and
        // displayServiceDetails can run before any dialog exists.
        if (mInProgressDialog != null) {
            mInProgressDialog.dismiss();
        }
    }
}
