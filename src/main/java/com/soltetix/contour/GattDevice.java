/*
 * Wraps one BluetoothGatt connection to a remote device named by its Bluetooth address. Callers go
 * through the inner GattSession's synchronized wrappers, which share one gatt handle, test it for
 * null, catch RuntimeException, log it to a file and return false or an empty string instead of
 * throwing. A connect must come first: it stores the handle from connectGatt and registers a new
 * GattEventForwarder, which casts the callback object to DeviceSynchronizer and passes GATT events
 * to it. Close releases the handle and sets it to null, after which each gatt operation returns
 * false or an empty string until the next connect.
 */
package com.soltetix.contour;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import app.util.AppLogger;

/**
 * Wraps one BluetoothGatt handle behind a GattSession and forwards its callbacks to the object
 * passed in, which must be a DeviceSynchronizer.
 */
class GattDevice implements ActivityCallbacks {

    /**
     * Held as Object and cast to DeviceSynchronizer whenever a GattEventForwarder is built; a
     * wrong type throws ClassCastException inside connect's try block, which logs it and returns
     * false.
     */
    private Object callback = null;
    /**
     * Cast to Context for connectGatt and getSystemService, and passed as-is to the file logger.
     */
    private Object context = null;
    private final String tag = "GattDevice";

    public GattDevice(Object callback, Object context) {
        super();


        // The session reaches callback and context through the outer instance only when its
        // methods run, so assigning them after this line is enough.
        gattSession = new GattSession();
        this.callback = callback;
        this.context = context;
    }

    /**
     * Every caught exception and address or device-info warning in this class is written through
     * here.
     */
    void log(String msg) {
        AppLogger.logErrorToFile(this.context, msg);
    }

    /**
     * Public so callers can reach the synchronized wrappers directly.
     */
    public GattSession gattSession;

    /**
     * The private methods do the work without locking, and each sync* wrapper is synchronized on
     * this session so calls made through the wrappers run one at a time. The three reliable-write
     * methods and getDeviceAddress are also public and skip that lock.
     */
    class GattSession {

        /**
         * Null before the first connect, after close, or when connectGatt returned null.
         */
        private BluetoothGatt gatt = null;

        public boolean beginReliableWrite() {
            boolean rv = false;


            // Starting a reliable write requires a live link as reported by BluetoothManager, not
            // just a handle.
            if ((gatt != null) && (isGattConnectedToDevice() == true)) {

                try {
                    // The platform's own boolean is returned; an exception leaves it false.
                    rv = gatt.beginReliableWrite();

                } catch (RuntimeException e) {
                    log("sync_BeginReliableWrite(), Exception");
                }
            }

            return rv;
        }


        public boolean abortReliableWrite() {
            boolean rv = false;


            // Aborting checks only that a handle exists, so it still runs after the link has
            // dropped; true means the call did not throw.
            if (gatt != null) {
                try {
                    gatt.abortReliableWrite();
                    rv = true;

                } catch (RuntimeException e) {
                    log("sync_AbortReliableWrite(), Exception");
                }

            }

            return rv;
        }


        public boolean executeReliableWrite() {

            boolean rv = false;

            if ((gatt != null) && (isGattConnectedToDevice() == true)) {

                try {
                    // The platform result is not kept, so true here means only that the call
                    // returned without an exception.
                    gatt.executeReliableWrite();
                    rv = true;

                } catch (RuntimeException e) {
                    log("sync_ExecuteReliableWrite(), Exception");
                }

            }

            return rv;
        }


        /**
         * Steps run in order: get the default adapter, validate the address format, look up the
         * remote device, then open GATT with autoConnect false. An exception at any step returns
         * false at once. True means a handle was obtained, not that the link is up; the state
         * change arrives later through the forwarder.
         */
        private boolean connect(String dev) {
            boolean rv = false;


            BluetoothAdapter adapter = null;
            try {
                adapter = BluetoothAdapter.getDefaultAdapter();
            } catch (RuntimeException e) {
                log("sync_Connect(), getDefaultAdapter, RuntimeException");
                return false;
            }

            // A null adapter, as on hardware without Bluetooth, returns false without logging.
            if (adapter != null) {

                boolean validAddress = false;

                try {
                    validAddress = BluetoothAdapter.checkBluetoothAddress(dev);
                } catch (RuntimeException e) {
                    log("sync_Connect(), checkBluetoothAddress, RuntimeException");
                    return false;
                }

                // checkBluetoothAddress accepts only the upper-case colon-separated form, e.g.
                // "00:11:22:AA:BB:CC"; lower-case hex fails and is logged as a bad address.
                if (validAddress == true) {

                    BluetoothDevice device = null;

                    try {
                        device = adapter.getRemoteDevice(dev);
                    } catch (RuntimeException e) {
                        log("sync_Connect(), getRemoteDevice, RuntimeException");
                        return false;
                    }

                    if (device != null) {

                        BluetoothGatt gatt_temp = null;

                        try {
                            // Each connect registers a new forwarder, so events for this handle go
                            // to the DeviceSynchronizer cast at this moment.
                            gatt_temp = device.connectGatt((Context) context, false, new GattEventForwarder());
                            // Assigned before the null test, so a null result from connectGatt
                            // also leaves gatt null.
                            gatt = gatt_temp;
                            if (gatt_temp != null) {
                                rv = true;
                            }
                        } catch (RuntimeException e) {
                            log("sync_Connect(), connectGatt, RuntimeException");
                        }

                    }
                } else {
                    log("sync_Connect(), Bad Address, dev=" + dev);
                }
            }

            return rv;
        }


        /**
         * The handle stays set after disconnect, so state queries and close still operate on it.
         */
        private boolean disconnect() {
            boolean rv = false;


            if (gatt != null) {
                try {
                    gatt.disconnect();
                    rv = true;

                } catch (RuntimeException e) {
                    log("sync_Disconnect() RuntimeException");
                }
            }

            return rv;
        }


        /**
         * gatt is cleared inside the try after close returns; if close throws, the handle stays
         * set and false is returned.
         */
        private boolean close() {
            boolean rv = false;

            try {
                if (gatt != null) {
                    gatt.close();
                    rv = true;
                }

                gatt = null;

            } catch (RuntimeException e) {
                log("sync_Close() RuntimeException");
            }

            return rv;
        }


        /**
         * The priority is passed straight to the platform, usually one of the BluetoothGatt
         * CONNECTION_PRIORITY constants, and no connection-state check is made.
         */
        private boolean requestConnectionPriority(int connectionPriority) {
            boolean rv = false;

            if (gatt != null) {
                try {
                    rv = gatt.requestConnectionPriority(connectionPriority);
                } catch (RuntimeException e) {
                    log("GetDevice() sync_requestConnectionPriority");
                }
            }

            return rv;
        }


        /**
         * A link that is still connecting counts as connected, so this returns true for either
         * STATE_CONNECTING or STATE_CONNECTED; each check queries BluetoothManager separately.
         */
        private boolean isConnected() {
            boolean rv = false;

            if (isConnecting() == true) {
                rv = true;

            } else {
                if (isGattConnectedToDevice() == true) {
                    rv = true;
                }
            }

            return rv;
        }


        private boolean isGattConnectedToDevice() {
            boolean rv = false;

            // getSystemService can return null, so the manager is tested alongside gatt before it
            // is used.
            BluetoothManager bm = (BluetoothManager) ((Context) context).
                    getSystemService(Context.BLUETOOTH_SERVICE);

            if ((gatt != null) && (bm != null)) {
                try {
                    // The state comes from the system for this handle's device under the GATT
                    // profile, not from state cached from earlier callbacks.
                    int state = bm.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                    if (state == BluetoothProfile.STATE_CONNECTED) {
                        rv = true;
                    }

                } catch (RuntimeException e) {
                    log("isGattConnectedToDevice() RuntimeException");
                }
            }

            return rv;
        }


        private boolean isConnecting() {
            boolean rv = false;

            BluetoothManager bm = (BluetoothManager) ((Context) context).getSystemService(Context.BLUETOOTH_SERVICE);

            if ((gatt != null) && (bm != null)) {

                try {
                    // The same system query as the connected check, matched against
                    // STATE_CONNECTING instead.
                    int state = bm.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT);
                    if (state == BluetoothProfile.STATE_CONNECTING) {
                        rv = true;
                    }

                } catch (RuntimeException e) {
                    log("isGattConnectedToDevice() RuntimeException");
                }
            }

            return rv;
        }


        /**
         * Runs only on a live link; true means discovery started, and the services arrive later
         * through onServicesDiscovered.
         */
        private boolean discoverServices() {
            boolean rv = false;

            if ((gatt != null) && (isGattConnectedToDevice() == true)) {
                try {
                    rv = gatt.discoverServices();
                } catch (RuntimeException e) {
                    log("sync_discoverServices(), Exception");
                }
            }

            return rv;
        }


        /**
         * Returns "" when there is no handle, the address is null or an exception occurs, so it
         * never returns null.
         */
        public String getDeviceAddress() {
            String s = "";
            if (gatt != null) {

                try {
                    String s0 = gatt.getDevice().getAddress();
                    if (s0 != null) {
                        s = s0;
                    }
                } catch (RuntimeException e) {
                    log("sync_GetDeviceAddress() RuntimeException");
                }

            }
            return s;
        }


        /**
         * This turns on local delivery to onCharacteristicChanged; turning on notification at the
         * remote side is commonly done by writing the client configuration descriptor through
         * writeDescriptor.
         */
        private boolean enableNotifications(BluetoothGattCharacteristic gattCharacteristic) {
            boolean rv = false;

            if (gatt != null) {
                try {
                    rv = gatt.setCharacteristicNotification(gattCharacteristic, true);
                } catch (RuntimeException e) {
                    log("sync_EnableNotifications() RuntimeException");
                }
            }

            return rv;
        }

        /**
         * Needs only a handle; true means the write was queued, and the outcome comes through
         * onDescriptorWrite.
         */
        private boolean writeDescriptor(final BluetoothGattDescriptor desc) {
            boolean rv = false;
            try {
                if (gatt != null) {
                    rv = gatt.writeDescriptor(desc);
                }
            } catch (RuntimeException e) {
                log("sync_WriteDescriptor() RuntimeException");
            }

            return rv;
        }


        /**
         * Needs only a handle; true means the read was queued, and the value arrives through
         * onCharacteristicRead.
         */
        private boolean readCharacteristic(final BluetoothGattCharacteristic c) {
            boolean rv = false;

            try {
                if (gatt != null) {
                    rv = gatt.readCharacteristic(c);
                }
            } catch (RuntimeException e) {
                log("sync_ReadCharacteristics() RuntimeException");
            }

            return rv;
        }

        /**
         * Needs only a handle; true means the write was queued, and the outcome comes through
         * onCharacteristicWrite.
         */
        private boolean writeCharacteristic(final BluetoothGattCharacteristic c) {
            boolean rv = false;

            try {
                if (gatt != null) {
                    rv = gatt.writeCharacteristic(c);
                }
            } catch (RuntimeException e) {
                log("sync_WriteCharacteristics() RuntimeException");
            }

            return rv;
        }


        /**
         * These two fields are package-visible, so access that skips the synchronized getters also
         * skips the session lock; both start as "".
         */
        String meterMac = "";

        private String getMeterMac() {
            return meterMac;
        }

        String meterName = "";

        private String getMeterName() {
            return meterName;
        }

        /**
         * Both fields are reset first, so a null argument stores "" instead of keeping an earlier
         * value.
         */
        private boolean setDeviceInfo(String meterMac, String meterName) {
            boolean rv = false;

            this.meterMac = "";
            this.meterName = "";

            try {
                if (meterMac != null) {
                    this.meterMac = meterMac;
                }
                if (meterName != null) {
                    this.meterName = meterName;
                }
                rv = true;

            } catch (RuntimeException e) {
                // do-nothing
            }

            // The name is checked first, so when both are empty only the name warning is logged:
            // ("", "") logs the meter name message alone.
            if (this.meterName.isEmpty() == true) {
                log("DeviceInfo got empty data for meter name");
            } else if (this.meterMac.isEmpty() == true) {
                log("DeviceInfo got empty data for meter mac");
            }

            return rv;
        }

        /**
         * Each wrapper below holds the session lock for the whole call to the matching private
         * method.
         */
        public synchronized boolean syncBeginReliableWrite() {
            return beginReliableWrite();
        }

        public synchronized boolean syncAbortReliableWrite() {
            return abortReliableWrite();
        }

        public synchronized boolean syncExecuteReliableWrite() {
            return executeReliableWrite();
        }

        public synchronized boolean syncConnect(String dev) {
            return connect(dev);
        }

        public synchronized boolean syncDisconnect() {
            return disconnect();
        }

        public synchronized boolean syncClose() {
            return close();
        }

        public synchronized boolean syncRequestConnectionPriority(int connectionPriority) {
            return requestConnectionPriority(connectionPriority);
        }

        public synchronized boolean syncIsConnected() {
            return isConnected();
        }

        public synchronized boolean syncIsGattConnectedToDevice() {
            return isGattConnectedToDevice();
        }

        public synchronized boolean syncIsConnecting() {
            return isConnecting();
        }

        public synchronized boolean syncDiscoverServices() {
            return discoverServices();
        }

        public synchronized String syncGetDeviceAddress() {
            return getDeviceAddress();
        }

        public synchronized boolean syncEnableNotifications(BluetoothGattCharacteristic gattCharacteristic) {
            return enableNotifications(gattCharacteristic);
        }

        public synchronized boolean syncWriteDescriptor(final BluetoothGattDescriptor desc) {
            return writeDescriptor(desc);
        }

        public synchronized boolean syncReadCharacteristic(final BluetoothGattCharacteristic c) {
            return readCharacteristic(c);
        }

        public synchronized boolean syncWriteCharacteristic(final BluetoothGattCharacteristic c) {
            return writeCharacteristic(c);
        }

        public synchronized String syncGetMeterMac() {
            return getMeterMac();
        }

        public synchronized String syncGetMeterName() {
            return getMeterName();
        }

        public synchronized boolean syncSetDeviceInfo(String meterMac, String meterName) {
            return setDeviceInfo(meterMac, meterName);
        }

    }

    /**
     * Every callback is passed on unchanged except RSSI reads, which are dropped.
     */
    class GattEventForwarder extends BluetoothGattCallback {

        /**
         * Cast when the forwarder is constructed; a null callback gives a null listener, and each
         * forwarded event is then dropped by its null check.
         */
        DeviceSynchronizer listener = (DeviceSynchronizer) callback;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            if (listener != null) {
                listener.onConnectionStateChange(gatt, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (listener != null) {
                listener.onServicesDiscovered(gatt, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (listener != null) {
                listener.onDescriptorRead(gatt, descriptor, status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (listener != null) {
                listener.onDescriptorWrite(gatt, descriptor, status);
            }
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {

            if (listener != null) {
                listener.onReliableWriteCompleted(gatt, status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (listener != null) {
                listener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                                          int status) {

            if (listener != null) {
                listener.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        }


        /**
         * Notifications turned on through enableNotifications arrive here.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

            if (listener != null) {
                listener.onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

}
