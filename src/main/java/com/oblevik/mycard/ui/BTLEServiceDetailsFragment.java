/*
 * Lists the characteristics of a GATT service by readable name. The service may arrive before or
 * after the fragment has an activity: setGattService draws at once when attached, and
 * onActivityCreated draws otherwise, so either order ends with the list drawn.
 */
package com.oblevik.mycard.ui;

import android.app.ListFragment;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.oblevik.mycard.bluetooth.ServiceGattAttr;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the characteristics of the connected MyCard service by name. The setters are called
 * from a Bluetooth thread, so the list is filled on the UI thread.
 */
public class BTLEServiceDetailsFragment extends ListFragment {

    private BluetoothGatt mGatt;
    private BluetoothGattService mGattService;

    public void setGatt(BluetoothGatt gatt) {
        mGatt = gatt;
    }

    public void setGattService(BluetoothGattService service) {
        mGattService = service;
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showCharacteristics();
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showCharacteristics();
    }

    private void showCharacteristics() {
        // Returns quietly until both the service and the activity are present.
        if (mGattService == null || getActivity() == null) return;
        List<String> names = new ArrayList<>();
        for (BluetoothGattCharacteristic chara : mGattService.getCharacteristics()) {
            // UUIDs the lookup doesn't know show as Unknown Chara.
            names.add(ServiceGattAttr.lookup(chara.getUuid().toString(), "Unknown Chara"));
        }
        // Each call builds a new adapter, replacing the old list.
        setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
    }
}
