/*
 * Turns the device into a BLE peripheral that serves the user's contact card. onStart names the
 * Bluetooth adapter after the contact's initials and starts advertising with mAdvertiseCallback.
 * Only when advertising succeeds does that callback open the GATT server and add the service. From
 * then on, read requests are answered from mProfile, one characteristic per field. onStop stops
 * advertising with the same callback and closes the server, so each start builds a new one. The
 * host activity must be a BluetoothActivity, because both failure paths and the success path cast
 * to it to dismiss its dialog.
 */
package com.oblevik.mycard.ui;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.oblevik.mycard.Application;
import com.oblevik.mycard.BluetoothActivity;
import com.oblevik.mycard.R;
import com.oblevik.mycard.bluetooth.ServiceGattAttr;
import com.oblevik.mycard.models.Contact;
import com.oblevik.mycard.models.serialization.ContactParcelable;
import com.oblevik.mycard.util.AppUtil;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A fragment class for showing a toast containing the current BTLE advertising status.
 */
public class BTLEAdvertisingFragment extends Fragment {

    /**
     * Bundle key for the contact parcel that onCreate reads into mProfile.
     */
    public static final String ARG_PROFILE = "com.mycard.BTLEAdvertisingFragment.ARG_PROFILE";
    public static final String TAG = "BTLEAdvertisingFragment";

    /**
     * Stays null if the arguments lack ARG_PROFILE, yet every read request dereferences it.
     */
    public Contact mProfile;

    /**
     * Null until advertising starts successfully, and null again after onStop.
     */
    private BluetoothGattServer mGattServer;
    private BluetoothLeAdvertiser mAdvertiser = null;
    /**
     * stopAdvertising needs this same instance to identify the advertisement to end, so it is
     * built once in onCreate.
     */
    private AdvertiseCallback mAdvertiseCallback;

    /**
     * Runs on a Binder thread and reaches mGattServer, which the advertising callback assigns.
     */
    private BluetoothGattServerCallback mGattServerCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.d(TAG, "Disconnected: " + device.toString());
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d(TAG, "Device connected: " + device.toString() + ", status: " + status);
                // The server connects back to the central with autoConnect true, so the stack
                // keeps trying to hold the link.
                if (mGattServer.connect(device, true)) {
                    Log.d(TAG, "Connected to device: " + device.toString() + ", status: " + status);
                } else {
                    Log.d(TAG, "Could nto connect to device: " + device.toString());
                }
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            Log.d(TAG, "Incoming readRequest "
                    + device.getName()
                    + ", requestId: " + requestId
                    + ", chara: " + ServiceGattAttr.lookup(characteristic.getUuid().toString(), "Unkown Characteristic")
                    + ", offset: " + offset
            );
            String data;
            // Each known characteristic UUID picks one profile field. Unknown ones get a fixed
            // placeholder text, so a read never fails for lack of a match. Company, role and
            // address must be non-null for their fields.
            if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_FIRSTNAME))
                data = mProfile.firstName;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_LASTNAME))
                data = mProfile.lastName;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_COMPANY))
                data = mProfile.company.name;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_ROLE))
                data = mProfile.role.name;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_EMAIL))
                data = mProfile.email;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_TELEPHONE))
                data = mProfile.phone;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_COUNTRY))
                data = mProfile.address.country;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_STATE))
                data = mProfile.address.state;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_CITY))
                data = mProfile.address.city;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_STREET))
                data = mProfile.address.street;
            else if (characteristic.getUuid().equals(ServiceGattAttr.ATTR_POSTAL_CODE))
                data = mProfile.address.postalCode;
            else data = "Value not available";

            // A null field is sent as an empty payload rather than failing.
            byte[] value = data != null ? data.getBytes(StandardCharsets.UTF_8) : new byte[0];
            // An offset equal to the length is allowed and yields an empty slice. For "Ann" (3
            // bytes), offset 3 returns nothing, while offset 4 returns GATT_INVALID_OFFSET.
            if (offset > value.length) {
                mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
                return;
            }
            // Sends the bytes from offset onward, so a central doing a long read with growing
            // offsets gets the rest of the value.
            mGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                    Arrays.copyOfRange(value, offset, value.length));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here, so the fragment has to be created with a Bundle.
        if (getArguments().containsKey(ARG_PROFILE)) {
            mProfile = (ContactParcelable) getArguments().getParcelable(ARG_PROFILE);
        }
        // The activity is captured once so both advertising callbacks can cast it and show toasts
        // on it.
        final Context ctx = getActivity();
        mAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                super.onStartSuccess(settingsInEffect);
                Log.d(TAG, "Advertising successfully");
                ((BluetoothActivity) ctx).dismissDialog();
                Toast.makeText(ctx, "Advertising started successfully, " +
                        (settingsInEffect.isConnectable() ? "connectable" : "unreachable"), Toast.LENGTH_LONG).show();
                // The server exists only after advertising succeeds, so a central cannot read
                // before then.
                mGattServer = ServiceGattAttr.getManager(ctx).openGattServer(ctx, mGattServerCallback);
                if (!mGattServer.addService(ServiceGattAttr.getService()))
                    Log.d(TAG, "Could not add service");
            }

            @Override
            public void onStartFailure(int result) {
                super.onStartFailure(result);
                ((BluetoothActivity) ctx).dismissDialog();
                // Kept for result codes outside the five listed cases.
                String errorMessage = "There was an unknown error.";
                switch (result) {
                    case AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED:
                        errorMessage = "This feature is not supported on this platform.";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_TOO_MANY_ADVERTISERS:
                        errorMessage = "Failed to start advertising because no advertising " +
                                "instance is available.";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_ALREADY_STARTED:
                        errorMessage = "Failed to start advertising as the advertising is already " +
                                "started.";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_DATA_TOO_LARGE:
                        errorMessage = "Failed to start advertising as the advertise data to be " +
                                "broadcasted is larger than 31 bytes.";
                        break;
                    case AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR:
                        errorMessage = "Operation failed due to an internal error.";
                        break;
                }
                Toast.makeText(ctx, errorMessage, Toast.LENGTH_LONG).show();
                Log.d(TAG, errorMessage);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_btle_advertising, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "Starting advertising");
        // The advertiser is fetched here and again inside startAdvertising. The null check there
        // decides whether peripheral mode is usable.
        mAdvertiser = ServiceGattAttr.getAdvertiser(getActivity());
        startAdvertising();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Advertising is only stopped when peripheral support was reported and an advertiser was
        // obtained, the same conditions under which it was started.
        if (AppUtil.hasBTLEPeripheral(getActivity()) && mAdvertiser != null)
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
        // The next start opens a new GATT server when advertising succeeds again.
        if (mGattServer != null) {
            mGattServer.close();
            mGattServer = null;
        }
    }

    public void startAdvertising() {
        if (AppUtil.hasBTLEPeripheral(getActivity())) {
            // The adapter's name becomes what scanners see, for example "MyC AB" when the initials
            // are "AB".
            String name = "MyC " + Application.contactNameInitials;
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothAdapter.setName(name);
            mAdvertiser = ServiceGattAttr.getAdvertiser(getActivity());
            // A null advertiser means this device cannot advertise. The waiting dialog is then
            // closed and the user is told why.
            if (mAdvertiser != null) {
                mAdvertiser.startAdvertising(ServiceGattAttr.getBTLEAdvertiseSettings(),
                        ServiceGattAttr.getBTLEAdvertiseData(), mAdvertiseCallback);
            } else {
                Log.w(TAG, "Android version does not support BTLE peripheral mode");
                ((BluetoothActivity) getActivity()).dismissDialog();
                Toast.makeText(getActivity(),
                        getString(R.string.btle_advertising_not_supported),
                        Toast.LENGTH_LONG)
                        .show();
            }
        }
    }


}
