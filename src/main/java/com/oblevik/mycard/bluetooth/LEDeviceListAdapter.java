package com.oblevik.mycard.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Lists the Bluetooth LE devices found by a scan, each by its name, or by its address when it
 * has none.
 */
public class LEDeviceListAdapter extends ArrayAdapter<BluetoothDevice> {

    public LEDeviceListAdapter(Context context, int rowLayout) {
        super(context, rowLayout);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The row layout must be a bare TextView, since the row the superclass builds is cast to
        // one.
        TextView row = (TextView) super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position);
        String name = device.getName();
        // A null or empty name shows the address instead, so no row is blank.
        row.setText(name != null && !name.isEmpty() ? name : device.getAddress());
        return row;
    }
}
