/*
 * Runs a GATT client session against a peer that offers the MyCard service. On connection it shows
 * the details screen, gives the BluetoothGatt to the details fragment and starts service
 * discovery. Once services are known, it queues every characteristic of one MyCard service and
 * reads them one at a time, with each read completion issuing the next. The values collect in a
 * map keyed by UUID, which goes to the OnServiceRead listener when the queue is empty, so only one
 * read is pending at any moment.
 */
package com.oblevik.mycard.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.oblevik.mycard.BluetoothActivity;
import com.oblevik.mycard.ui.BTLEServiceDetailsFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;

public class GattCallback extends BluetoothGattCallback {

    /**
     * Called once every queued characteristic has been read; the map it gets is this callback's
     * own field, not a copy, so later reads keep changing it.
     */
    public interface OnServiceRead {
        void onRead(Map<UUID, Object> serviceValues);
    }

    private static final String TAG = "MyCard";
    private BluetoothActivity mParentActivity = null;
    private BTLEServiceDetailsFragment mDetailsFrag = null;
    /**
     * Never cleared here, so a second discovery on the same callback overwrites or adds to the
     * earlier entries.
     */
    private Map<UUID, Object> serviceValues = new HashMap<>();
    /**
     * pop takes the most recently added characteristic, so reads run in the reverse of
     * getCharacteristics order.
     */
    private Stack<BluetoothGattCharacteristic> charasToRead = new Stack<>();
    private OnServiceRead serviceRead = null;

    public GattCallback(BTLEServiceDetailsFragment frag, BluetoothActivity ctx, OnServiceRead onRead) {
        mDetailsFrag = frag;
        mParentActivity = ctx;
        serviceRead = onRead;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status,
            int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            mParentActivity.displayServiceDetails();
            mDetailsFrag.setGatt(gatt);
            Log.i(TAG, "Connected to GATT server.");
            // discoverServices only starts discovery and returns whether the request was accepted;
            // the services arrive later in onServicesDiscovered.
            Log.i(TAG, "Attempting to start service discovery:"
                    + gatt.discoverServices());

        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            Log.i(TAG, "Disconnected GATT");
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            Log.i(TAG, "onServicesDiscovered(): Services discovered for "
                            + gatt.getDevice() + " status(" + status + ")");

            // The filter keeps one service per UUID; copying into a list allows index 0 to be
            // taken.
            List<BluetoothGattService> services = new ArrayList<>(ServiceGattAttr.filterNonMyCardServices(gatt.getServices()));
            if (services.isEmpty()) {
                Log.w(TAG, "onServicesDiscovered(): no MyCard service on " + gatt.getDevice());
                return;
            }
            BluetoothGattService mycardService = services.get(0);
            for (BluetoothGattCharacteristic chara : mycardService.getCharacteristics()) {
                // Stops a characteristic being queued twice if discovery reports again before the
                // queue has drained.
                if (!charasToRead.contains(chara)) {
                    charasToRead.add(chara);
                }
            }

            mDetailsFrag.setGattService(mycardService);
            // Only the first read starts here; each later read is issued from
            // onCharacteristicRead. With no characteristics, the listener is never called.
            if (!charasToRead.isEmpty()) {
                gatt.readCharacteristic(charasToRead.pop());
            }
        } else {
            Log.w(TAG, "onServicesDiscovered(): " + status);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt,
            final BluetoothGattCharacteristic chara, int status) {
        String charaUUID = chara.getUuid().toString();
        String attr = ServiceGattAttr.lookup(charaUUID, "Unknown Chara");

        // Decodes the raw value from offset 0 as a string, so every stored value is a String even
        // though the map holds Object.
        String val = chara.getStringValue(0);

        Log.i(TAG, "Characteristic read " + chara.getUuid() + " " + attr + " = " + val);
        serviceValues.put(chara.getUuid(), val);

        // Either chains the next read or, once nothing is left, delivers the collected values.
        if (!charasToRead.isEmpty()) {
            gatt.readCharacteristic(charasToRead.pop());
        } else if (serviceRead != null) {
            serviceRead.onRead(serviceValues);
        }
    }
}
