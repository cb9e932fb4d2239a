/*
 * Runs Bluetooth LE scans filtered on one manufacturer id, screens each result by name and
 * address, and reports each newly seen device to a host BleService through sendDeviceData. init
 * must run first, because it creates the device cache and the rescan timer that the other methods
 * use. startScanDelayed and stopScan go through synchronized wrappers around beginScan and
 * endScan, which the timer thread also calls, so starts and stops on one instance are serialized.
 * beginScan stops any previous scan first, and every completed stop clears the cache, so an
 * address is reported at most once per scan run unless setNotifyHost(true) clears the cache
 * mid-run. stopRescan stops the scan and starts it again once, about six seconds later.
 */
package app.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.soltetix.contour.BleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class BleScanner {

    //Log tag
    private final String logTag = "BleScanner";

    //SVC, manufacturer id used in the scan filter
    private final int manufacturerId = 0x167;

    private final String serviceUuid = "00001808-0000-1000-8000-00805f9b34fb"; // glucose;

    //SVC, the host object (a type of BleService)
    private Object host = null;

    //SVC, application context
    private Object context = null;

    //SVC, timer to restart scan after the preset amount of time
    private ScanTimer scanTimer = null;

    //SVC, scan callback to start/stop scan
    private ScanCallback scanCallback = null;

    //SVC, cache of previously discovered Contour devices
    private DeviceCache deviceCache = null;

    //SVC, notication to Service will only be made if true
    private boolean notifyHost = true;

    /**
     * Static, so it is shared by every instance in the process; beginScan increments it only after
     * the Bluetooth-on check passes, it tags each log line as "c=", and startScanDelayed sleeps
     * only while it is still 0.
     */
    private static int scanCount = 0;

    /**
     * Goes from 0 to 1 on the first scan whose startScan call did not throw, and never changes
     * after that.
     */
    private static int scanStarted = 0;

    //SVC, indicates that a scan result has been gotten
    private boolean gotResult = false;

    //SVC, strip the word Contour from a given string
    private String stripContour(String s) {
        // A null input becomes "", and every occurrence is removed, so "Contour Next" gives "
        // Next" with the leading space kept; replaceAll reads the pattern as a regex, which is
        // harmless here because "Contour" has no metacharacters.
        if ( s != null ) { if (s.contains("Contour")) { return s.replaceAll("Contour", ""); } } else { s = ""; }
        return s;
    }

    //SVC, check is the given object is NULL
    private boolean isNull(Object o) {
        if (o == null) { return true; }
        return false;
    }

    //SVC, BT scan result handler if proper, the given scan result is processed
    private void processResult(int callbackType, ScanResult scanResult, int modeAction) {

        // Checks run cheapest first and any failure drops the result: device, name, supported
        // prefix, address, already cached, same name at another address, address format; only a
        // result that passes all of them is cached and sent to the host.
        if ( isNull(scanResult) ) { log("SVC, Error, Bad scanResult"); return; }

        BluetoothDevice bluetoothDevice = getDevice(scanResult);

        if ( isNull(bluetoothDevice) ) { log("SVC, Error, Bad bluetoothDevice"); return; }

        String name = getDeviceName(bluetoothDevice);
        if ( name == null ) { name = ""; }
        int nameLength = name.length();
        if ( nameLength < 1 ) { log("SVC, Error, Bad dev name, len=0"); return; }

        if ( ! isSupportedName(name) ) { log("SVC, Error, Unsupported dev name, n=" +name); return; }

        //SVC, add to device cache
        String address = getDeviceAddress(bluetoothDevice);
        if ( address == null ) { address = ""; }
        int addressLength = address.length();
        if ( addressLength < 1 ) { log("SVC, Error, Bad dev address, len=0"); return; }

        // A repeat advertisement from a cached address returns silently, which keeps the log from
        // filling with one line per advertisement.
        if ( deviceCache.contains(address) ) { return; }

        // Name matching ignores case, so "CONTOUR1" at a new address is rejected when "Contour1"
        // is already cached under a different address.
        String findAddress = deviceCache.findAddressByName(name);
        if ( findAddress.length() > 0 ) { log("SVC, Error, Scanner found replicate Meter!, name=" +name +" with mac=" +address + ", should be this mac=" +findAddress); return; }

        if ( ! isValidAddress(address) ) { log("SVC, Error, Bad BT address, a=" +address); return; }

        // The address is cached before the notifyHost check, so a device found while notifications
        // are off is not reported later in the same run unless setNotifyHost(true) clears the
        // cache.
        deviceCache.put(address, name);

        //SVC, get scan record for logging
        byte[] scanRecordBytes = null;
        String a = "";
        int l = 0;
        ScanRecord scanRecord = getScanRecord(scanResult);
        if ( scanRecord != null ) {
            scanRecordBytes = getScanRecordBytes(scanRecord);
            if (scanRecordBytes != null) {
                l = scanRecordBytes.length;
                a = bytesToHex(scanRecordBytes);
                // Each byte becomes two hex characters, so the cut at 150 characters keeps the
                // first 75 bytes; a 62-byte record gives 124 characters and is passed through
                // untouched.
                if (a.length() > 150) {
                    a = a.substring(0, 150);
                    a += "...";
                }
            }
        }

        //SVC, for enumeration support, log this event - log content must be tokenized by comma
        String s = "SVC, Enumeration, DEV_FOUND"
                + ", [" +deviceCache.size() +"]"
                + ", " +stripContour(name)
                + ", s=" +modeAction
                + ",a=" +a + "l=" +l
                + ", NOTIFY=" +notifyHost;

        if ( notifyHost ) {
            if (host == null) {
                log("SVC, Error, Failed to notify host object");
            } else {

                //SVC, notify service of scan result
                ((BleService) host).sendDeviceData(name, address, a);

                //SVC, log after notifying service
                log(s);

            }
        }

    }//processResult

    //SVC, sleep for specified milliseconds
    private void sleepMs(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            log("SVC, sleepDelay, Failed, Exception, e=" +e.getMessage());
        }
    }

    //SVC, thread safe
    private synchronized boolean startScanLocked() {
        // Locking on this instance serializes public calls with the ScanTimer thread, which calls
        // these same wrappers.
        return beginScan();
    }

    //SVC, thread safe
    private synchronized boolean stopScanLocked() {
        return endScan();
    }

    /**
     * Returns false only when Bluetooth is off, the adapter or scanner is null, or building the
     * settings or filter throws; once the callback exists it returns true even if startLeScan
     * failed, and that failure is only logged.
     */
    private boolean beginScan() {
        String message = "";
        final UUID uuid = UUID.fromString(serviceUuid);

        message = "SVC, Scan START, Failed, ";

        // scanCount is not yet incremented here, so this log shows the count this attempt would
        // have used.
        if (!isBluetoothEnabled()) { log(message + "BT OFF, c=" +(scanCount + 1)); return false; }

        // Stopping first ensures only one callback is registered with the scanner, and as a side
        // effect the device cache is cleared at the start of each run.
        endScan();

        //SVC, cancel any ongoing discovery
        cancelDiscovery();

        scanCount++;

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null ) { log(message + "bluetoothAdapter is NULL, c=" + scanCount); return false; }

        BluetoothLeScanner bluetoothLeScanner = getLeScanner(bluetoothAdapter);
        if (bluetoothLeScanner == null) { log(message + "bluetoothLeScanner is NULL, c=" + scanCount); return false; }

        //SVC, set scan mode (could be: SCAN_MODE_LOW_POWER, SCAN_MODE_LOW_LATENCY, SCAN_MODE_BALANCED, SCAN_MODE_OPPORTUNISTIC)
        final int scanMode = ScanSettings.SCAN_MODE_BALANCED;
        ScanSettings scanSettings = null;
        try {
            scanSettings = new ScanSettings.Builder().setScanMode(scanMode).build();
        } catch ( RuntimeException e ) { log(message + "ScanSettings Exception, e=" + e.getMessage() + ", c=" + scanCount); return false; }

        if (scanSettings == null) { log(message + "ScanSettings is NULL, c=" + scanCount); return false; }

        List<ScanFilter> filter = new ArrayList<>();
        ScanFilter.Builder builder;
        try{
            builder = new ScanFilter.Builder();
        } catch ( RuntimeException e ) { log(message + "ScanFilter Exception, e=" + e.getMessage() + ", c=" + scanCount); return false; }
        // An empty data array places no constraint on the payload, so the filter matches any
        // advertisement that carries manufacturer-specific data under this id.
        builder.setManufacturerData( manufacturerId, new byte[]{});
        try{
            filter.add(builder.build());
        } catch ( RuntimeException e ) { log(message + "Builder Exception, e=" + e.getMessage() + ", c=" + scanCount); return false; }

        //SVC, scan callback
        scanCallback = new ScanCallback() {
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                log("SVC, ERROR, Device Enumeration Failed, ErrorCode=" + errorCode + ", c=" + scanCount);
            }

            @Override
            public void onScanResult(int callbackType, ScanResult scanResult) {
                super.onScanResult(callbackType, scanResult);

                if (scanResult == null) { log("SVC, Scan Failed, ScanResult is null, c=" + scanCount); return; }
                if ( ! gotResult ) { gotResult = true; }

                ScanRecord scanRecord = scanResult.getScanRecord();
                if (scanRecord == null) { log("SVC, Scan Failed, ScanRecord is null, c=" + scanCount); return; }

                //SVC, check if meter
                byte[] scanRecordBytes = scanRecord.getManufacturerSpecificData(manufacturerId);
                if ( scanRecordBytes == null ) { return; }

                // The value 1 is passed through as modeAction and shows up only as "s=" in the
                // enumeration log line.
                processResult(callbackType, scanResult, 1);
            }
        };

        //SVC, start scan
        if (startLeScan(bluetoothLeScanner, filter, scanSettings) ) {
            log("SVC, Scan STARTED, c=" + scanCount);
            if (scanStarted == 0) { scanStarted++; }
        } else {
            log("SVC, Scan START, Failed, c=" + scanCount);
        }

        return true;
    }

    private boolean endScan() {

        // A null callback means no scan is registered, so stopping counts as done and the cache is
        // left alone.
        if ( scanCallback == null ) { return true; }

        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter();
        if (bluetoothAdapter == null ) { log("SVC, Scan STOP Failed, BluetoothAdapter is NULL, c=" + scanCount); return false; }

        BluetoothLeScanner bluetoothLeScanner = getLeScanner(bluetoothAdapter);
        if (bluetoothLeScanner == null) { log("SVC, Scan STOP Failed, BluetoothLeScanner is NULL, c=" + scanCount); return false; }

        boolean stopped = stopLeScan(bluetoothLeScanner);
        // The cache is cleared even when stopLeScan reports failure, but not when the adapter or
        // scanner lookup returned early above.
        deviceCache.clear();
        if (stopped) {
            log("SVC, Scan STOPPED, c=" + scanCount);
            // The 200 ms pause runs only after a successful stop, and it happens inside the
            // synchronized wrapper, so a following start waits for it.
            sleepMs(200);
        }//if

        return true;
    }

    //SVC, check is the Contour or Portal BT name
    private boolean isSupportedName(String name) {
        if (name == null) { return false; }
        // "Contour" has 7 characters and "Portal" has 6, so the length test never rejects a name
        // that starts with either; "Portal" by itself passes.
        if (name.length() > 5) { if (name.startsWith("Contour")) { return true; } if (name.startsWith("Portal")) { return true; } }

        return false;
    }

    //SVC, safely cancel BT discovery, just in case
    private boolean cancelDiscovery() {

        boolean ret = false;
        BluetoothAdapter bluetoothAdapter = null;

        try {
            // Uses the default adapter rather than the context-based lookup, so it works before
            // init; any runtime exception yields false.
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch ( RuntimeException e ) { ; }

        if ( bluetoothAdapter == null ) { return false; }

        try {
            ret = bluetoothAdapter.cancelDiscovery();
        } catch ( RuntimeException e ) { ; }

        return ret;
    }//cancelDiscovery

    //SVC, returns true if the given address is a valid BT address
    private boolean isValidAddress(String address) {
        boolean isValid = false;

        if ( address == null ) { return false; }

        try {
            // checkBluetoothAddress accepts only the 17-character colon-separated form with
            // uppercase hex digits, so "aa:bb:cc:dd:ee:ff" fails.
            isValid = BluetoothAdapter.checkBluetoothAddress(address);
        } catch ( RuntimeException e ) { ; }

        return isValid;
    }//isValidAddress

    //SVC, get device address
    private String getDeviceAddress(BluetoothDevice bluetoothDevice) {
        String address = "";

        if ( bluetoothDevice == null ) { return address; }

        try {
            String a = bluetoothDevice.getAddress();
            if ( a != null ) { address = a; }
        } catch ( RuntimeException e ) { ; }

        return address;
    } //getDeviceAddress

    //SVC, get blue tooth adapter
    private BluetoothAdapter getBluetoothAdapter() {
        BluetoothAdapter bluetoothAdapter = null;

        // Returns null when init has not stored a context or the system service lookup fails;
        // exceptions from the service lookup are swallowed.
        Context c = (Context)context;
        if ( c == null ) { return null; }

        BluetoothManager bluetoothManager = null;
        try {
            bluetoothManager = (BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE);
        } catch ( Exception e ) { ; }

        if ( bluetoothManager == null ) { return null; }

        try {
            bluetoothAdapter = bluetoothManager.getAdapter();
        } catch ( Exception e ) { ; }

        return bluetoothAdapter;
    }//getBluetoothAdapter

    //SVC, get Le Scanner
    private BluetoothLeScanner getLeScanner(BluetoothAdapter bluetoothAdapter) {
        BluetoothLeScanner bluetoothLeScanner = null;

        try {
            // A null adapter throws here, the exception is caught, and the method returns null;
            // the platform also returns null from this call while Bluetooth is off.
            bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();
        } catch (Exception o) {;}

        return bluetoothLeScanner;
    }//getLeScanner

    //SVC, get scan record bytes
    private byte[] getScanRecordBytes(ScanRecord scanRecord) {
        byte[] bytes = null;

        if ( scanRecord == null ) { return null; }

        try {
            bytes = scanRecord.getBytes();
        } catch ( RuntimeException e ) { ; }

        return bytes;
    }//getScanRecordBytes

    //SVC, get blue tooth device
    private BluetoothDevice getDevice(ScanResult scanResult) {

        BluetoothDevice bluetoothDevice = null;
        if ( scanResult == null ) return null;

        try {
            bluetoothDevice = scanResult.getDevice();
        } catch ( RuntimeException e ) { return null; }

        return bluetoothDevice;
    }//getDevice

    //SVC, get device name
    private String getDeviceName(BluetoothDevice bluetoothDevice) {
        String name = "";

        if ( bluetoothDevice == null ) { return name; }

        try {
            String n = bluetoothDevice.getName();
            if ( n != null ) { name = n; }
        } catch ( RuntimeException e ) { ; }

        return name;
    } //getDeviceName

    //SVC, get scan record
    private ScanRecord getScanRecord(ScanResult scanResult) {
        ScanRecord scanRecord = null;

        if ( scanResult == null ) { return null; }

        try {
            scanRecord = scanResult.getScanRecord();
        } catch ( RuntimeException e ) { return null; }

        return scanRecord;
    }//getScanRecord

    //SVC, returns indicator BT On/Off
    private boolean isBluetoothEnabled() {
        boolean isOn = false;

        try {
            BluetoothAdapter bluetoothAdapter =  BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter != null) { isOn = bluetoothAdapter.isEnabled(); }
        } catch ( RuntimeException e ) { ; }

        return isOn;
    }//isBluetoothEnabled

    //SVC, start scan
    private boolean startLeScan(BluetoothLeScanner bluetoothLeScanner, List<ScanFilter> filter, ScanSettings scanSettings) {
        boolean ret = false;

        if (filter == null) { return ret; }
        if (scanSettings == null) { return ret; }

        // True means only that startScan did not throw; a failure reported later by the stack
        // arrives asynchronously through onScanFailed.
        if (bluetoothLeScanner != null) { try { bluetoothLeScanner.startScan(filter, scanSettings, scanCallback); ret = true; } catch ( RuntimeException e ) { log("SVC, Scan START, Failed, Exception, c=" + scanCount + ", e=" + e.getMessage()); } }

        return ret;
    }//startLeScan

    //SVC, stop scan
    private boolean stopLeScan(BluetoothLeScanner bluetoothLeScanner) {
        boolean ret = false;

        if (bluetoothLeScanner != null) {
            // Flushing before stopScan delivers any batched results to the callback while it is
            // still registered.
            try { if (scanCallback != null) { bluetoothLeScanner.flushPendingScanResults(scanCallback); } } catch ( RuntimeException e ) { log("SVC, clearScanResults, EXCEPTION, c=" + scanCount + ", e=" + e.getMessage()); }
            // The callback is cleared only when stopScan did not throw, so a failed stop leaves it
            // set and the next endScan tries again.
            try { if (scanCallback != null) { bluetoothLeScanner.stopScan(scanCallback); scanCallback = null; ret = true; } } catch ( RuntimeException e ) { log("SVC, Scan STOP, EXCEPTION, c=" + scanCount + ", e=" + e.getMessage()); }
        }

        return ret;
    }//stopLeScan

    //SVC, this method converts a byte array of bytes to hex string
    private String bytesToHex(byte[] bytes) {
        String hexString = "";

        if (bytes == null) { return hexString; }

        try {

            final int length = bytes.length;
            final StringBuilder builder = new StringBuilder( 2 * length );
            // %02X formats a negative byte as its unsigned value, so {0x01, (byte) 0xFF} becomes
            // "01FF" and every byte gives exactly two characters.
            for (int i = 0; i < length; i++) { builder.append( String.format( "%02X", bytes[i] ) ); }
            hexString = builder.toString();

        } catch (RuntimeException e) { ; }

        return hexString;
    }//bytesToHex

    //SVC, this method gets process information for logging purposes
    private String getProcessInfo() {

        String info = ", ( no info )";

        try {
            // Produces ", [pid:tid,osPriority,F=javaThreadId,javaPriority]" and keeps the ", ( no
            // info )" fallback if any call throws.
            info = ", [" + android.os.Process.myPid() + ":" + android.os.Process.myTid()
                    + "," + android.os.Process.getThreadPriority(android.os.Process.myTid())
                    + ",F=" + Thread.currentThread().getId()
                    + "," + Thread.currentThread().getPriority() + "]";
        } catch ( RuntimeException e ) { ; }

        return info;
    }//getProcessInfo

    //SVC, this method disables or enables notifications to the Host object, and if enabling then clears the gobal cache of test devices discovered so far - on the rescans only new discovered devices are then getting notifications of discovery
    public boolean setNotifyHost(boolean notify) {
        // Clearing on enable means devices already seen while notifications were off are reported
        // again on their next advertisement.
        if (notify) { deviceCache.clear(); }
        notifyHost = notify;
        return true;
    }//setNotifyHost

    public boolean stopRescan() {
        // Calls made while a rescan is already pending are ignored by trigger, so repeated calls
        // collapse into a single stop and restart.
        if ( scanTimer != null ) { scanTimer.trigger(); }
        return true;
    }

    public boolean init(Object context, Object host) {

        this.host = host;
        this.context = context;

        deviceCache = new DeviceCache();
        scanTimer = new ScanTimer();

        // The fields are stored even when this returns false, so a null host only shows up later
        // as a logged notify failure.
        return deviceCache != null && this.host != null && this.context != null;
    }

    public boolean startScanDelayed() {
        final long delayMs = 3000;

        //SVC, for the initial scan delay scanning for a bit
        if ( scanCount == 0 ) { sleepMs(delayMs); }

        return startScanLocked();
    }//startScanDelayed

    public boolean stopScan() { return stopScanLocked(); }

    /**
     * Maps device address to advertised name; each method locks on the cache itself and swallows
     * runtime exceptions, returning 0, false or "" instead.
     */
    class DeviceCache {
        private HashMap<String,String> entries = null;

        public DeviceCache() { try { entries = new HashMap<>(); } catch (RuntimeException e) { ; } }

        public synchronized String findAddressByName(String name) {
            String address = "";
            if (name == null) { return ""; }
            // A linear scan that returns the first matching address in hash order, or "" when no
            // value equals the name ignoring case.
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                if (entry == null) { continue; }
                String value = "";
                try {
                    value = entry.getValue();
                } catch (RuntimeException e) { ; }
                if (value == null) { continue; }
                if (value.equalsIgnoreCase(name)) { address = entry.getKey(); break; }
            }
            return address;
        }

        public synchronized int size() { int size = 0; try { size = entries.size(); } catch (RuntimeException e) { }; return size; }

        public synchronized void put(String key, String name) { try { entries.put(key, name); } catch (RuntimeException e) { }; }

        public synchronized void clear() { try { entries.clear(); } catch (RuntimeException e) { }; }

        public synchronized boolean contains(String key) { boolean cont = false; try { cont = entries.containsKey(key); } catch (RuntimeException e) { }; return cont; }
    }

    /**
     * fired blocks new triggers from the moment a stop begins until the scheduled rescan starts
     * running.
     */
    private class ScanTimer {
        boolean fired = false;

        private void trigger() {
            if (fired) { return; }
            fired = true;

            //SVC, stop the current scan, then schedule the rescan
            stopScanLocked();
            // The stop happens on the caller's thread, and the restart happens later on the
            // timer's own thread.
            scheduleRescan();

        }

        private boolean cancelTimer(Timer timer) {
            boolean result = false;
            if (timer != null) {
                try { timer.cancel(); result = true; } catch ( RuntimeException e ) { log("SVC, cancelTimer, Failed, Exception, e=" + e.getMessage()); }
            }

            return result;
        }//cancelTimer

        private void rescan() { startScanLocked(); }

        private void scheduleRescan() {

            try {

                final Timer timer = new Timer();
                final int rescanPeriodSec = 6;
                // The task first runs 6000 ms later, and finishRun cancels its timer before
                // rescan, so the fixed-rate repeat never fires and each trigger yields exactly one
                // restart on a fresh Timer thread.
                timer.scheduleAtFixedRate(new TimerTask() { @Override public void run() { finishRun(timer); rescan(); } }, 0 + rescanPeriodSec * 1000, 0 + rescanPeriodSec * 1000);

            } catch ( RuntimeException e ) { log("SVC, Start Timer, Failed, Exception, e=" + e.getMessage()); }

        }//scheduleRescan

        private void finishRun(Timer timer) {
            // fired is cleared before rescan starts, so a stopRescan arriving during the restart
            // schedules another cycle rather than being ignored.
            fired = false;
            if (timer != null) { cancelTimer(timer); }
        }//finishRun
    }

    /**
     * Every message gets the process and thread info appended and is written through AppLogger
     * using the stored context.
     */
    void log(String s) { AppLogger.logServiceErrorToFile(context, s + getProcessInfo()); }

}
