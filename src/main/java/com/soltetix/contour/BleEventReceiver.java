/*
 * Lists the Bluetooth actions to listen for and passes each received broadcast to a static
 * AndroidBLEManager handler. Bond changes and pairing requests go to the bonding handler, adapter
 * state goes to the status update, and the filter's other actions go to discovery handling.
 */
package com.soltetix.contour;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Hands the Bluetooth broadcasts the meter plug-in waits for to AndroidBLEManager: bond changes
 * and pairing requests to the bonding, UUID and ACL events to the device manager, adapter state
 * changes to the scan control.
 */
public class BleEventReceiver extends BroadcastReceiver {

    /**
     * Register with this filter: onReceive sends any action it did not match earlier to discovery
     * handling.
     */
    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        filter.addAction(BluetoothDevice.ACTION_UUID);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action) || BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
            AndroidBLEManager.fromBLE_HandleBondStateEvent(context, intent);
        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // -1 when the intent carries no state.
            AndroidBLEManager.UpdateBluetoothStatus(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1));
        } else {
            // UUID results and ACL connect and disconnect events land here.
            AndroidBLEManager.handleBleDiscoveryEvent(intent);
        }
    }
}
