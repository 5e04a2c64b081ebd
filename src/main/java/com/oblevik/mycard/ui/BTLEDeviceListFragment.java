/*
 * Scans for nearby BLE devices for at most SCAN_PERIOD each time the fragment starts, and lists
 * each device found once. Tapping an entry opens a GATT connection with the callback supplied
 * through setGattCallback and asks the parent BluetoothActivity to show a progress dialog. The
 * mScanning flag and the pending timeout on mHandler together track whether a scan is running. The
 * timeout and onStop both end a scan, both tell the parent activity, and onStop cancels the
 * timeout first.
 */
package com.oblevik.mycard.ui;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.oblevik.mycard.BluetoothActivity;
import com.oblevik.mycard.R;
import com.oblevik.mycard.bluetooth.LEDeviceListAdapter;

/**
 * Subclass of {@link Fragment}.
 */
public class BTLEDeviceListFragment extends Fragment implements AdapterView.OnItemClickListener,
        BluetoothAdapter.LeScanCallback {

    public static final String TAG_NAME = "com.oblevik.mycard.BTLEDeviceListFragment";
    // Stops scanning after 10 seconds.
    private static final long SCAN_PERIOD = 10000;
    private LEDeviceListAdapter mLeDeviceListAdapter;
    private ListView mDeviceList;
    /**
     * Must be set before a list item is tapped, since onItemClick hands it directly to
     * connectGatt.
     */
    private BluetoothGattCallback mGattCallback;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler = new Handler();
    private BluetoothActivity mParentActivity;
    /**
     * Guards against starting a second scan and makes onStop a no-op when none is running.
     */
    private boolean mScanning = false;

    public BTLEDeviceListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        mParentActivity = (BluetoothActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fv = inflater.inflate(R.layout.fragment_btle_device_list, container, false);
        mDeviceList = fv.findViewById(R.id.lv_btle_devices);
        mDeviceList.setOnItemClickListener(this);
        mLeDeviceListAdapter = new LEDeviceListAdapter(getActivity(), R.layout.list_item_btle_device);
        mDeviceList.setAdapter(mLeDeviceListAdapter);
        return fv;
    }

    @Override
    public void onStart() {
        super.onStart();
        startScan();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (!mScanning) return;
        // Drops the pending timeout so it cannot call stopScan on the activity a second time after
        // the fragment stopped.
        mHandler.removeCallbacksAndMessages(null);
        mScanning = false;
        mBluetoothAdapter.stopLeScan(this);
        mParentActivity.stopScan();
    }

    public void setGattCallback(BluetoothGattCallback gattCallback) {
        mGattCallback = gattCallback;
    }

    public void startScan() {
        if (mScanning) return;
        Log.i("MyCard", "scanLeDevice(): Scanning for BTLE devices");
        // Captured because inside the Runnable "this" would be the Runnable, not the scan callback
        // that stopLeScan must match.
        final BluetoothAdapter.LeScanCallback fragment = this;
        // The timeout is posted before the scan starts and ends it after SCAN_PERIOD unless onStop
        // removes it first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(fragment);
                mParentActivity.stopScan();
            }
        }, SCAN_PERIOD);
        mScanning = true;
        mBluetoothAdapter.startLeScan(this);
    }

    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        Log.d("MyCard", "Device found " + device.getName());
        // Scan results can arrive off the main thread, so the adapter is changed only on the UI
        // thread.
        mParentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The scanner reports the same device many times; getPosition returning -1 means
                // it is not listed yet, so each device is added once.
                if (mLeDeviceListAdapter.getPosition(device) == -1) {
                    mLeDeviceListAdapter.add(device);
                    mLeDeviceListAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = mLeDeviceListAdapter.getItem(position);
        // autoConnect false asks for a direct, immediate connection attempt instead of waiting for
        // the device to appear.
        device.connectGatt(getActivity(), false, mGattCallback);
        mParentActivity.showProgressDialog("Connecting to " + device.getName());
    }
}
