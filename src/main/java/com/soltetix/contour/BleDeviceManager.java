package com.soltetix.contour;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import app.util.AppLogger;

import java.util.Vector;

/**
 * Manages BLE device connections, data reception, and synchronization
 * between the Android device and BLE peripherals.
 *
 * This class acts as a central coordinator for Bluetooth Low Energy
 * communication. It handles:
 *
 * - Device pairing and connection establishment
 * - BLE characteristic read/write requests
 * - Data synchronization from glucose monitoring devices
 * - Connection state management and error logging
 * - Event-driven handling of asynchronous BLE operations
 *
 * The manager runs on a dedicated thread.
 *
 * @see DeviceSynchronizer
 * @see EventWaiter
 */
class BleDeviceManager extends Thread implements ActivityCallbacks {

    static class LogHelper {
        /**
         * Returns "" for null input and strips every "Contour" occurrence, so log lines never
         * carry that word; "" is returned for an input that is only "Contour".
         */
        static String cleanName(String s) {
            String clean = "";
            if (s != null) {
                clean = s;
                if (clean.contains("Contour")) {
                    clean = clean.replaceAll("Contour", "");
                }
            }
            return clean;
        }

        static String threadInfo() {
            try {
                // Reports process id, thread id, that thread's scheduling priority, and the Java
                // thread id and priority; any runtime failure falls back to a fixed marker so
                // logging itself never throws.
                return ", (P=" + android.os.Process.myPid() + ",F=" + android.os.Process.myTid() + ",P=" + android.os.Process.getThreadPriority(android.os.Process.myTid()) + ",F=" + Thread.currentThread().getId() + "," + Thread.currentThread().getPriority() + ")";
            } catch (RuntimeException e) {
                return ", ( no info )";
            }
        }
    }

    // AndroidBLEManager instance used to control scanning
    private Object bleManager      = null;
    private static Object logTarget     = null;

    /**
     * Static, so it is shared by every instance; cleared after a completed sync and at the end of
     * each connect request.
     */
    private static boolean syncInProgress = false;

    /**
     * Public and static; while true, connect waits for the pairing events first, makes up to three
     * attempts with a growing connect delay, and logs failure as a pairing failure.
     */
    public static boolean pairing = false;
    private final String tag = "BleDeviceManager";
    private EventWaiter eventWaiter        = null;
    private EventWaiter syncWaiter         = null;
    public DeviceSynchronizer peripheral      = null;
    private String deviceAddress        = "";
    private long   waitStartMillis      = 0;
    private long   waitEndMillis        = 0;
    private boolean notifiedConnected   = false;
    private boolean pendingDisconnect   = false;
    private boolean wakePending         = false;

    /**
     * Constructor for BleDeviceManager.
     * The managers are created later by {@link #initialize(Object, Object)}.
     */
    BleDeviceManager() {

    }

    /**
     * Establishes connection to a BLE device and performs synchronization.
     *
     * This method handles the connection sequence including:
     * - Pre-connection checks for cancel and timeout events
     * - Connection establishment with timeout handling
     * - UUID fetching when the sync does not start directly
     * - Data synchronization and waiting for the device to disconnect
     *
     * @param deviceId MAC address of the target BLE device
     * @param retryAttempt Zero-based index of this connection attempt
     * @return Event code indicating the result of the connection attempt
     */
    private int connectAndSync(String deviceId, int retryAttempt) {
        long delayX;
        int waitResult;

        // Discovery is cancelled before any checks so that a scan in progress does not compete
        // with the connect below.
        peripheral.cancelDiscovery();

        // The 100 ms probes for cancel (35) and stop (37) consume those events if present, so each
        // can only end one attempt.
        if (hasConnectCancel()) {
            return 35;
        }

        if (hasTimedOut()) {
            return 37;
        }

        // Events left from a previous attempt are dropped so the connect wait below only sees
        // events posted for this attempt.
        eventWaiter.flush();

        peripheral.disconnect();

        // Fixed 500 ms settle time; the stop check is repeated afterwards because a stop may
        // arrive during the pause.
        pause(500);

        if (hasTimedOut()) {
            return 37;
        }

        delayX = 0;

        // The delay grows with the attempt index only while pairing: attempt 0 passes 1, attempt 2
        // passes 3; otherwise 0 is passed.
        if (pairing) {
            delayX = (long)retryAttempt + 1;
        }

        peripheral.connectWithTimeout(deviceId, delayX);

        int connectResult = waitForConnectResult();

        // -1, -2 and -3 are wait failures from EventWaiter (error or interrupt, timeout, nothing
        // pending) rather than posted events, so only they are logged here.
        if ((connectResult == -2) || (connectResult == -1) || (connectResult == -3))
        {
            String logLine = "APP, " + "ERROR" + ", Result=( " + connectResult + " ), While waiting for " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + " to Connect, dur=" + waitDuration();
            log(logLine);
            return connectResult;
        }

        // Any posted event other than 31 (26, 34, 35 or 33) ends the attempt and is handed to the
        // caller unchanged.
        if (connectResult != 31)
        {
            return connectResult;
        }

        if (hasTimedOut())
        {
            return 37;
        }

        // Recorded so the event loop knows to send the disconnect notification after the attempts
        // end.
        notifiedConnected = true;

        notifyPeripheralConnected();

        pause(500);

        // The "0" flag is the first sync request; fetchUuids sends "1" on its retry path.
        peripheral.requestServiceDiscovery(deviceId, "0");

        int syncResult = waitForSyncResult();

        // 39 means the sync started; 32, 35, 37 and a stop (33) end the attempt, and 27 or a wait
        // failure falls through to the reconnect-and-fetch path.
        if (syncResult != 39)
        {
            if ((syncResult == 32) || (syncResult == 35) || (syncResult == 37) || (syncResult == 33))
            {
                return syncResult;
            }

            // Otherwise reconnect and fetch the UUIDs before waiting again
            int uuidResult = fetchUuids(deviceId);
            // fetchUuids returns its own sync wait result, so 39 here means the retried sync
            // started and the normal path resumes.
            if (uuidResult != 39)
            {
                return uuidResult;
            }
        }

        peripheral.endSync();

        // This wait allows up to 175 s because the whole transfer happens within it; 25 is the
        // only success value.
        syncResult = waitForSyncCompletion();

        if ((syncResult == -2) || (syncResult == -1) || (syncResult == -3))
        {
            String logLine = "APP, " + "ERROR" + ", Result=( " + syncResult + " ), While waiting for " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + " to sync, dur=" + waitDuration();
            log(logLine);
            return syncResult;
        }

        if (syncResult != 25)
        {
            return syncResult;
        }

        // Both flags are cleared as soon as the sync completes, before waiting for the link to
        // drop.
        syncInProgress = false;

        pairing = false;

        long endWaitAt = System.currentTimeMillis();

        // Timestamp taken before the loop so the logged timeout duration covers all tries, not
        // just the last wait.
        int tries = 0;

        // Up to six waits of 30 s each; a timeout only counts as a retry while the peripheral
        // still reports a link, otherwise it ends the attempt.
        while (tries < 6)
        {
            waitResult = waitForDisconnectResult();

            if (waitResult == -2)
            {
                if (peripheral.isConnectedFlag())
                {
                    tries++;
                    continue;
                }
                log("APP, Timedout while waiting for " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + " to disconnect, a=" + tries + ", dur=" + (System.currentTimeMillis() - endWaitAt) + ", result=( " + waitResult + " )");
                return waitResult;
            }

            if (waitResult == 33)
            {
                return waitResult;
            }

            if ((waitResult == -1) || (waitResult == -3))
            {
                log("APP, ERROR, Result=( " + waitResult + " ), While waiting for " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + " to disconnect, dur=" + waitDuration());
                return waitResult;
            }

            if (waitResult == 37)
            {
                log("APP, WARNING, Result=( " + waitResult + " ), While waiting for " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + " to disconnect, dur=" + waitDuration());
                return waitResult;
            }

            // 32 is the expected disconnect; any unknown code is logged and also uses up one try.
            if (waitResult == 32)
            {
                break;
            }

            log("APP, ERROR, wrong result code, Result=( " + waitResult + " ), While waiting for " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + " to disconnect, dur=" + waitDuration());
            tries++;
        }

        // Scanning restarts only after a completed sync; on loop exhaustion without 32 the method
        // still reports 43.
        Object bleManager = this.bleManager;
        if (bleManager != null)
        {
            ((AndroidBLEManager) bleManager).StartLeScanUnintend();
        }

        // 43 tells the event loop that the sync finished and no further attempts are needed.
        return 43;
    }

    /**
     * Captures and stores the current time to measure wait operations.
     * 
     * @return Current system time in milliseconds
     */
    private long markWaitEnd() {
        waitEndMillis = System.currentTimeMillis();
        return waitEndMillis;
    }

    /**
     * Logging method that appends thread information.
     * 
     * @param message Log message
     */
    public static void log(String message) {
        String outStr = message + LogHelper.threadInfo();
        AppLogger.logErrorToFile(logTarget,outStr);
    }

    /**
     * Calculates the duration between wait start and end times.
     * 
     * @return Duration in milliseconds
     */
    private long waitDuration() {
        return waitEndMillis - waitStartMillis;
    }

    /**
     * Checks if Bluetooth is enabled on the device.
     * 
     * @return true if Bluetooth is enabled, false otherwise
     */
    private boolean isBluetoothEnabled() {
        // Any runtime failure while reading the adapter or its state is treated as Bluetooth off.
        BluetoothAdapter adapter = null;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e) {
            adapter = null;
        }
        boolean enabled = false;
        if (adapter != null) {
            try {
                enabled = adapter.isEnabled();
            } catch (RuntimeException e) {
                enabled = false;
            }
        }
        return enabled;
    }

    /**
     * Wakes all threads waiting on this manager.
     */
    private void wakeWaiters() {
        notifyWaiters();
    }

    /**
     * Notifies the peripheral that it is connected.
     */
    private void notifyPeripheralConnected() {
        if (peripheral == null) {
            log("APP, " + "ERROR" + ", Null object, notify_PeripheralConnected() in BleDeviceManager");
        } else {
            String peripheralName = peripheral.getPeripheralName();
            // The "*" prefix marks the identifier sent on connect; the disconnect notice sends it
            // without the prefix.
            String logLine = "*" + peripheral.getDeviceIdentifier();
            peripheral.notifyDeviceId(peripheralName, logLine);
        }
    }

    /**
     * Notifies the peripheral that it is disconnected, if it has a name.
     */
    private void notifyPeripheralDisconnected() {
        if (peripheral == null) {
            log("APP, ERROR, Null object, notify_PeripheralDisconnected() in BleDeviceManager");
        } else {
            String peripheralName = peripheral.getPeripheralName();
            String logLine = peripheral.getDeviceIdentifier();
            // A disconnect notice is sent only for a non-empty name; null and "" are skipped
            // silently.
            if (!(peripheralName == null || peripheralName.isEmpty())) {
                peripheral.notifyDeviceName(peripheralName, logLine);
            }
        }
    }

    /**
     * Reconnects to the device, fetches its UUIDs and waits for the sync result.
     *
     * @param deviceId The unique identifier of the device from which to fetch UUIDs.
     * @return The sync wait result, or an error code if connecting or fetching failed.
     */
    private int fetchUuids(String deviceId) {
        peripheral.disconnect();
        eventWaiter.flush();
        // A fixed delay of 5 is passed here, unlike the attempt-based delay in connectAndSync.
        peripheral.connectWithTimeout(deviceId, 5);

        int connectResult = waitForConnectResult();

        // Flushed right after the connect result so stale events cannot satisfy the UUID wait.
        eventWaiter.flush();

        if (connectResult != 31)
        {
            return connectResult;
        }

        peripheral.fetchUuids(deviceId);

        int uuidResult =  waitForUuidResult();
        // A stop (33) is handed on as it came; a wait failure is logged as a timeout and reported
        // as 27.
        if (uuidResult == 33) {
            return uuidResult;
        }
        if (uuidResult != 40) {
            log("APP, " + "ERROR" + ", UUID Fetching timedout after delay=" + waitDuration());
            return 27;
        }

        peripheral.requestServiceDiscovery(deviceId, "1");

        return waitForSyncResult();
    }

    /**
     * Enables Bluetooth Low Energy device scanning.
     */
    private void enableScan() {
        ((AndroidBLEManager)bleManager).EnableScan(true);
    }

    /**
     * Pause execution for the specified number of milliseconds.
     * 
     * @param millis Time to pause in milliseconds
     */
    private void pause(long millis) {
        try {
            // An interrupted sleep simply ends early; the interrupt flag is not restored.
            Thread.sleep(millis);
        } catch (Exception e) {
            // An interrupted sleep is ignored
        }
    }

    /**
     * Captures and stores the current time to measure wait operations.
     * 
     * @return Current system time in milliseconds
     */
    private long markWaitStart() {
        waitStartMillis = System.currentTimeMillis();
        return waitStartMillis;
    }

    /**
     * Thread-safe method to get the stored device address.
     * 
     * @return Stored device address string
     */
    private synchronized String getDeviceAddress() {
        return this.deviceAddress;
    }

    /**
     * Wakes all threads waiting on this manager.
     */
    private synchronized void notifyWaiters() {
        wakePending = true;
        notifyAll();
    }

    /**
     * Thread-safe method to store the device address for connection operations.
     * 
     * @param deviceAddr Bluetooth device address to store
     */
    private synchronized void storeDeviceAddress(String deviceAddr) {
        this.deviceAddress = deviceAddr;
    }

    /**
     * Waits for a signal on this manager.
     * 
     * @throws InterruptedException if the thread is interrupted
     */
    private synchronized void awaitSignal() throws InterruptedException {
        // Paired with notifyWaiters; a notify sent while no thread was waiting is kept as pending.
        while (!wakePending) {
            wait();
        }
        wakePending = false;
    }

    /**
     * Waits up to 4 seconds for event 41 or 33.
     * 
     * @return Event code or wait status
     */
    private int waitForDisconnectEvents() {
        Vector<Integer> events = new Vector<Integer>();
        int result = 0;
        events.add(41);
        events.add(33);
        markWaitStart();
        // The result is ignored by cleanupSync; this wait only lets link-loss (41) or stop (33)
        // events be consumed within 4 s.
        result = eventWaiter.waitForEvent(events, 4000);
        markWaitEnd();
        return result;
    }

    /**
     * Waits up to 5 seconds for event 41 or 33 before pairing.
     * 
     * @return Event code or wait status
     */
    private int waitForPairingEvents() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(41);
        events.add(33);
        // Unlike the other waits, start and end times are not recorded, so waitDuration keeps the
        // previous values.
        return eventWaiter.waitForEvent(events, 5000);
    }

    /**
     * Waits for connection establishment events.
     * 
     * @return Event code indicating connection result
     */
    private int waitForConnectResult() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(31);
        events.add(26);
        events.add(34);
        events.add(35);
        events.add(33);
        markWaitStart();
        int result = eventWaiter.waitForEvent(events, 25000);
        markWaitEnd();
        return result;
    }

    /**
     * Waits for disconnect completion events.
     * 
     * @return Event code indicating disconnect result
     */
    private int waitForDisconnectResult() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(33);
        events.add(32);
        events.add(37);
        markWaitStart();
        int result = eventWaiter.waitForEvent(events, 30000);
        markWaitEnd();
        return result;
    }

    /**
     * Waits for events after a disconnect was requested.
     * 
     * @return Event code or wait status
     */
    private int waitForPostDisconnect() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(32);
        events.add(35);
        events.add(30);
        events.add(37);
        events.add(33);
        markWaitStart();
        int result = eventWaiter.waitForEvent(events, 7000);
        markWaitEnd();
        return result;
    }

    /**
     * Waits for synchronization start or error events.
     * 
     * @return Event code indicating sync result
     */
    private int waitForSyncResult() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(39);
        events.add(27);
        events.add(32);
        events.add(35);
        events.add(37);
        events.add(33);
        markWaitStart();
        int result = eventWaiter.waitForEvent(events, 15000);
        markWaitEnd();
        return result;
    }

    /**
     * Waits on the alternate event waiter for the event loop to confirm it has stopped.
     */
    private void waitForSyncStopped() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(44);
        // The result is ignored; powerOff returns after 5 s even if the loop never confirms with
        // 44.
        syncWaiter.waitForEvent(events, 5000);
    }

    /**
     * Waits for UUID discovery completion events.
     * 
     * @return Event code indicating UUID operation result
     */
    private int waitForUuidResult() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(40);
        events.add(33);
        markWaitStart();
        int result = eventWaiter.waitForEvent(events, 15000);
        markWaitEnd();
        return result;
    }

    /**
     * Waits for synchronization completion.
     * 
     * @return Event code indicating completion result
     */
    private int waitForSyncCompletion() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(25);
        events.add(27);
        events.add(28);
        events.add(32);
        events.add(35);
        events.add(37);
        events.add(33);
        markWaitStart();
        int result = eventWaiter.waitForEvent(events, 175000);
        markWaitEnd();
        return result;
    }

    /**
     * Awaits a signal and returns success/failure status.
     * 
     * @return true if signal received, false if interrupted
     */
    private boolean awaitWake() {
        // The thread runs the event loop only after a wake; an interrupt ends run().
        boolean result = false;
        try {
            awaitSignal();
            result = true;
        } catch (InterruptedException e) {
        }
        return result;
    }

    /**
     * Checks if a connection cancellation event has occurred.
     * 
     * @return true if connection was cancelled
     */
    private boolean hasConnectCancel() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(35);
        // A 100 ms wait makes this a near-immediate check that consumes a pending 35.
        int token = eventWaiter.waitForEvent(events, 100);
        return token == 35;
    }

    /**
     * Checks if event 37 has been posted.
     * 
     * @return true if the event occurred
     */
    private boolean hasTimedOut() {
        Vector<Integer> events = new Vector<Integer>();
        events.add(37);
        int token = eventWaiter.waitForEvent(events, 100);
        return token == 37;
    }

    /**
     * Cleans up after synchronization operations.
     */
    void cleanupAfterSync() {
        // Only when a link is reported is a cancel sent and its aftermath waited for, then all
        // events are flushed so nothing leaks into the next request.
        if ((peripheral != null) && (peripheral.isConnectedFlag())) {
            peripheral.cancelPending();
            waitForPostDisconnect();
            eventWaiter.flush();
        }
    }

    /**
     * Disables Bluetooth Low Energy device scanning.
     */
    void disableScan() {
        ((AndroidBLEManager)bleManager).EnableScan(false);
    }

    /**
     * Enables notifications for glucose service on the connected device.
     * 
     * @param address Device address to enable notifications for
     */
    public void enableGlucoseNotifications(String address) {
        if (this.peripheral == null) {
            log("APP, ERROR, Null object, enableNotificationsForGlucoseService() in BleDeviceManager");
        } else {
            this.peripheral.reloadConfiguration(address);
        }
    }

    /**
     * Handles BLE discovery events.
     * Processes UUID discovery, ACL connections, and disconnections.
     * 
     * @param intent BLE discovery event intent
     */
    public void handleDiscoveryEvent(Intent intent) {
        BluetoothDevice device;
        String action;
        int token;
        if (intent == null) {
            log("APP, ERROR, Null object, Intent in BleDeviceManager::handleBleDiscoveryEvent()");
            return;
        }
        try {
            action = intent.getAction();
            if (action == null) {
                return;
            }
        }
        catch (RuntimeException e)
        {
            return;
        }

        // Action names are matched ignoring case; any other action, or a null or failing action
        // lookup, posts nothing.
        if (action.equalsIgnoreCase(BluetoothDevice.ACTION_UUID)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            // A UUID result without a device extra is ignored; otherwise the peripheral is asked
            // to end and 40 completes waitForUuidResult.
            this.peripheral.requestEnd();
            token = 40;
        } else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_CONNECTED)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // ACL connect is read but posts no event.
            return;
        } else if (action.equalsIgnoreCase(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // ACL disconnect posts 41, which the disconnect-event waits consume.
            token = 41;
        } else {
            return;
        }

        postEvent(token);
    }

    /**
     * Main event processing loop that handles BLE operations.
     * 
     * @return 0 when a stop was requested, 1 when the wait timed out or connecting failed
     */
    int runEventLoop() {
        Vector<Integer> events;
        int delay;
        String deviceId;
        int connectResult = 26;
        int attemptCount;
        int attempt;

        while (true) {
            events = new Vector<Integer>();

            events.add(25);
            events.add(29);
            events.add(30);
            events.add(31);
            events.add(26);
            events.add(27);
            events.add(28);
            events.add(32);
            events.add(37);
            events.add(33);

            // A 1 s idle timeout returns 1 so run() goes back to waiting for a wake; the loop
            // stays active only while events keep arriving.
            delay = eventWaiter.waitForEvent(events, 1000);
            // The wait received a stop message
            if (delay == 33) {
                break;
            } else if (delay == -2) {
                return 1;
            } else if (delay == 29) {
                notifiedConnected = false;
                // Cleared and signalled before connecting so a previous connection's state does
                // not carry into this request.
                peripheral.signalDisconnect();
                deviceId = getDeviceAddress();
                // With Bluetooth off, no attempt is made and the scan state is left unchanged.
                if (!isBluetoothEnabled()) {
                    log("APP, " + "ERROR" + ", Failed to connect, BT=OFF, dev=" + deviceId);
                    return 1;
                } else {
                    disableScan();

                    eventWaiter.flush();

                    // While pairing, waits up to 5 s for link loss or stop before connecting; the
                    // result is ignored.
                    if (pairing) {
                        waitForPairingEvents();
                    }

                    attemptCount = 1;

                    if (pairing) {
                        attemptCount = 3;
                    }

                    for (attempt = 0; attempt < attemptCount; attempt++) {
                        connectResult = connectAndSync(deviceId, attempt);

                        // A stop during an attempt ends the whole loop after cleanup, and 44
                        // confirms the stop to powerOff.
                        if (connectResult == 33) {
                            cleanupAfterSync();
                            syncWaiter.postEvent(44);
                            return 0;
                        }

                        // Cleanup runs after every attempt that did not stop, so each retry starts
                        // from a disconnected state.
                        cleanupSync();

                        if (connectResult == 43) {
                            break;
                        }

                        // 38 answers stopSync, which waits for it on syncWaiter.
                        if (connectResult == 37) {
                            syncWaiter.postEvent(38);
                            break;
                        }
                    }

                    // After the loop, attempt equals the number of attempts made, except after a
                    // break, where it is one lower.
                    if ((pairing) && (connectResult != 43))
                    {
                        if (connectResult == 37)
                        {
                            log("PairingSync, " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + ", FAILED, Sync stooped during pairing, after " + attempt + " attempts");
                        }
                        else
                        {
                            log("PairingSync, " + LogHelper.cleanName(peripheral.getDeviceIdentifier()) + ", FAILED, Sync failed during pairing, after " + attempt + " attempts");
                        }
                    }

                    if (notifiedConnected) {
                        notifyPeripheralDisconnected();
                    }

                    // Scan is re-enabled and both static flags cleared whatever the outcome, so a
                    // failed pairing does not stay in pairing mode.
                    enableScan();
                    syncInProgress = false;
                    pairing = false;
                }
            } else if (delay == 25) {
                // The flag is set but not read in this class.
                pendingDisconnect = true;
            } else if (delay == 32) {
                notifyPeripheralDisconnected();
                eventWaiter.flush();
                pause(500);
                enableScan();
            } else if (delay == 37) {
                eventWaiter.flush();
                // A stop arriving while idle is answered immediately so stopSync does not wait its
                // 5 s timeout.
                syncWaiter.postEvent(38);
            } else if (delay == 30) {
                peripheral.disconnect();
            }

            //Otherwise, continue the wait
        }
        syncWaiter.postEvent(44);
        return 0; //shut down okay
    }

    /**
     * Disconnects from the currently connected BLE device without delay.
     */
    public void disconnectNoDelay() {
        if (this.peripheral == null) {
            log("APP, ERROR, Null object, DisconnectLeDeviceNoDelay() in BleDeviceManager");
        } else {
            this.peripheral.disconnectIfLinked();
        }
    }

    /**
     * Redoes the authorized service setup for the given device address.
     * 
     * @param address Device address to redo service setup for
     */
    public void redoNotifyService(String address) {
        if (this.peripheral == null) {
            log("APP, ERROR, Null object, redoSetNotifyAuthorisedService() in BleDeviceManager");
        } else {
            peripheral.loadConfiguration(address);
        }
    }

    /**
     * Connects to a BLE device with the specified device address.
     *
     * It first verifies that the device is bonded before attempting to connect.
     * If so, it stores the device address and sends a connection start event.
     *
     * @param deviceAddress The MAC address of the BLE device to connect to
     * @return True if connection initiation was successful, false otherwise
     */
    public boolean connect(String deviceAddress) {
        boolean result = true;
        // Only BOND_NONE is refused; bonding or bonded devices proceed.
        int bondState = peripheral.getBondState(deviceAddress);
        //If the device is not bonded ignore the command
        if (bondState == BluetoothDevice.BOND_NONE) {
            result = false;
            log("APP, " + "ERROR" + ", Failed to connect to meter, Device Not Bonded, ( " + bondState + " ), dev=" + deviceAddress);
        } else {
            setDeviceAddress(deviceAddress);
            // The address is stored before posting 29 so the loop reads the new address when it
            // handles the event.
            postEvent(29);
        }
        return result;
    }

    /**
     * Initializes the BleDeviceManager with required objects.
     * 
     * @param bleManagerObj AndroidBLEManager instance
     * @param logTargetObj Logging target object
     * @return true if initialization successful
     */
    public boolean initialize(Object bleManagerObj, Object logTargetObj) {
        logTarget = logTargetObj;
        this.bleManager = bleManagerObj;
        this.eventWaiter = new EventWaiter();
        this.syncWaiter = new EventWaiter();
        // The peripheral is created and initialised before the thread starts, so the loop never
        // sees it null.
        peripheral = new DeviceSynchronizer(this.bleManager);
        boolean result = false;
        result = peripheral.init(logTarget);
        try {
            // start() throws if called a second time on the same thread, which makes the result
            // false.
            this.start();
        } catch(RuntimeException e) {
            result = false;
        }

        // Succeeds only when both passed objects are non-null and both init and thread start
        // succeeded.
        return ((logTarget != null) &&
                (this.bleManager != null) &&
                (this.eventWaiter != null) &&
                (this.syncWaiter != null) &&
                (peripheral != null)) &&
                result;
    }

    /**
     * Posts event 30 to the event loop.
     */
    public void requestStop() {
        postEvent(30);
    }

    /**
     * Posts the stop event to the event loop and waits for it to confirm.
     */
    public void powerOff() {
        postEvent(33);
        // Blocks the caller up to 5 s waiting for the loop's 44 confirmation.
        waitForSyncStopped();
    }

    /**
     * Retrieves currently connected BLE devices.
     *
     * @return A string representation of the connected devices, or an empty string if there is none.
     */
    public String getConnectedDevices() {
        String result = "";
        if (this.peripheral == null) {
            log("APP, " + "ERROR" + ", Null object, GetActivelyConnectedDevices() in BleDeviceManager");
        } else {
            result = peripheral.getMeterId();
            if (result == null) {
                result = "";
            }
        }
        return result;
    }

    /**
     * Handles BLE cleanup when Bluetooth is turned off.
     */
    public void handlePowerOff() {
        if (this.peripheral == null) {
            log("APP, " + "ERROR" + ", Null object, HandleBtPowerOFF() in BleDeviceManager");
        } else {
            peripheral.stopSync();
        }
    }

    /**
     * Checks whether the peripheral reports a connection.
     *
     * @return true if connected, false otherwise or if there is no peripheral.
     * @see DeviceSynchronizer
     */
    public boolean isConnected() {
        boolean result = false;
        if (this.peripheral == null) {
            log("APP, " + "ERROR" + ", Null object, GetActivelyConnectedDevices() in BleDeviceManager");
        } else {
            result = this.peripheral.isConnectedFlag();
        }
        return result;
    }

    /**
     * Disconnects from the currently connected BLE device.
     *
     * @param address The address of the device to disconnect from.
     * @param device The device to disconnect from.
     * @return Always true.
     */
    public boolean disconnect(final String address, final String device) {
        if (this.peripheral == null) {
            log("APP, ERROR, Null object, DisconnectLeDevice() in BleDeviceManager");
        } else {
            this.peripheral.queueConnectRequest(address, device);
        }
        return true;
    }

    /**
     * Writes data to a BLE characteristic.
     * 
     * @param deviceId Device identifier
     * @param data Data to write to the characteristic
     */
    public void writeCharacteristic(String deviceId, byte[] data) {
        if (this.peripheral == null) {
            log("APP, ERROR, Null object, redoSetNotifyAuthorisedService() in BleDeviceManager");
        } else {
            peripheral.sendConfigWrite(deviceId, data);
        }
    }

    /**
     * Stores the device address for connection operations.
     * 
     * @param deviceAddr Bluetooth device address
     */
    public void setDeviceAddress(String deviceAddr) {
        storeDeviceAddress(deviceAddr);
    }

    /**
     * Posts an event to the event waiter and wakes waiting threads.
     * 
     * @param event Event code to post
     */
    public void postEvent(int event) {

        // Events posted before initialize are dropped, as is the wake.
        if (eventWaiter != null) {
            eventWaiter.postEvent(event);
            // Notify all threads waiting for an event to occur
            this.wakeWaiters();
        }

    }

    /**
     * Stops synchronization operations and waits for confirmation.
     */
    public void stopSync() {
        postEvent(37);
        Vector<Integer> events = new Vector<Integer>();
        events.add(38);
        // Blocks up to 5 s for 38, which the loop posts when it handles 37.
        int result = syncWaiter.waitForEvent(events, 5000);
        if (result != 38) {
            log("APP, " + "ERROR" + ", Got " + result + " while waiting for EVENT_SYNC_STOPPED");
        }
    }

    /**
     * Main thread execution method that runs the event processing loop.
     */
    @Override
    public void run() {
        int result;

        // Each wake runs the loop until it returns; 1 (idle timeout or Bluetooth off) waits for
        // the next wake, 0 ends the thread.
        while (awaitWake()) {
            result = runEventLoop();
            if (result == 0) {
                // stop requested, the thread terminates
                break;
            }
        }
    }

    /**
     * Passes the given flag to the peripheral.
     * 
     * @param flag Flag value
     */
    public void setAuthorised(boolean flag) {
        if (peripheral != null)
        {
            peripheral.setLogLastFlag(flag);
        }
    }

    /**
     * Adds a read request to the peripheral's queue.
     * 
     * @param deviceId Device identifier
     */
    public void addReadRequest(String deviceId) {
        if (this.peripheral == null) {
            log("APP, " + "ERROR" + ", Null object, addReadFromPheripheralRequest() in BleDeviceManager");
        } else {
            peripheral.sendReadCmd(deviceId);
        }
    }

    /**
     * Adds a write request to the peripheral's queue.
     *
     * It checks for a valid peripheral before attempting to write.
     *
     * @param peripheralAddress The address of the BLE peripheral to write to
     * @param dataBytes The data to be written to the peripheral
     */
    public void addWriteRequest(String peripheralAddress, byte[] dataBytes) {
        if (this.peripheral == null) {
            log("APP, " + "ERROR" + ", Null object, addWriteToPheripheralRequest() in BleDeviceManager");
        } else {
            peripheral.sendWriteCmd(peripheralAddress, dataBytes);
        }
    }

    /**
     * Cleans up resources after synchronization operations.
     */
    void cleanupSync() {
        if (this.peripheral != null) {
            if (peripheral.isConnectedFlag()) {
                peripheral.cancelPending();
                waitForPostDisconnect();
            }

            // Always waits up to 4 s for link loss or stop, even when no link was reported.
            waitForDisconnectEvents();
        }
    }
}
