/*
 * Bridges Android Bluetooth LE and a middleware core. It scans for devices that advertise a fixed
 * manufacturer ID, tracks discovered and bonded devices, and forwards discovery, state and
 * characteristic events to MeterCore. The static entry points go through the shared instance and
 * the static device manager that initializeDependencies creates, so intializePlugin(Activity) must
 * run before them. Connection, bonding and service-host work are delegated to BleDeviceManager,
 * BondManager and BleServiceHost, which receive this object at init. Direct GATT work uses two
 * queues: notificationQueue enables one characteristic per call, and once it is empty commandQueue
 * runs one read, write or notification command at a time.
 */
package com.soltetix.contour;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Build;

import app.model.NativeBridge;
import app.util.AppLogger;
import app.util.BleServiceHost;
import app.util.PermissionHelper;

import middleware.MeterCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public class AndroidBLEManager implements ActivityCallbacks {
    /**
     * Set only in initializeDependencies, never in the constructor, so a freshly built object
     * cannot be reached by the static entry points until intializePlugin(Activity) has run.
     */
    private static AndroidBLEManager instance;
    /**
     * Connection handle for every direct GATT call here. readFromPheripheral and
     * processNextNotification call it without a null check, while writeToPheripheral treats null
     * as a failed write.
     */
    BluetoothGatt gatt;
    public static BondManager object_DeviceBonding;
    /**
     * Keyed by meter address with empty string values. CheckMeterPIDisBonded adds an address it
     * finds bonded and removes it otherwise, and middleware command 0x1d clears it. It stays null
     * until initializeDependencies.
     */
    public HashMap<String, String> map_BondedDeviceQueue;
    private final byte stateConnected;
    private final byte stateConnecting;
    private final byte stateDisconnected;
    private final byte stateIdle;
    private final byte notificationFlag;
    private final String clientConfigUuid;
    private final String charUuid1022;
    private final String charUuid1023;
    private final String charUuid1024;
    private final String charUuid1025;
    private final String charUuid1026;
    private final String charUuidNull;
    private final String glucoseServiceUuid;
    private final String logTag = AndroidBLEManager.class.getName();
    private final int manufacturerId;
    /**
     * Starts true, so StartLeScanUnintend cannot start a scan until setAppBackgroundFlag(false)
     * reports the app in the foreground.
     */
    private boolean appBackground;
    /**
     * Guards commandQueue so that only one command runs at a time. executeCommand sets it and only
     * executeNextCommand clears it.
     */
    private boolean commandInProgress;
    private boolean connected;
    private int bleFlags;
    private int stateOnCount;
    private int turningOnCount;
    private int stateOffCount;
    private int turningOffCount;
    /**
     * Zero means no scan time has been recorded yet. StartLeScanUnintend uses this value to keep
     * foreground scans more than 60 seconds apart.
     */
    private long lastScanTimeMillis;
    /**
     * Null means no connection is known here. CheckMeterPIDisBonded shows its unbonded-meter
     * message only while it is null, and startLeScanReg uses it as the key for the connected
     * device.
     */
    private String connectedAddress;
    private BluetoothManager bluetoothManager;
    private Context context;
    /**
     * Address-to-device map filled by onBleScanResult. startLeScanReg clears it, so each new scan
     * reports every meter once again.
     */
    private HashMap<String, BluetoothDevice> discoveredDevices;
    /**
     * Keys are UUID strings in the 0x-prefixed, upper-case shape that getStandardUUID produces,
     * matching the charUuid constants and the short 0x2A2B lookup.
     */
    private Hashtable<String, BluetoothGattCharacteristic> characteristicReferences;
    /**
     * Addresses that have already shown the unbonded-meter message. It is static, is recreated by
     * intializePlugin(Activity) and is emptied by clearBondedList.
     */
    private static HashSet<String> notifiedMeters;
    /**
     * Non-null only while a scan started by startLeScanReg is registered. stopRegisteredScan uses
     * it to stop that scan and then clears it.
     */
    private ScanCallback scanCallback;
    /**
     * Pending GATT commands, taken in FIFO order by executeCommand.
     */
    private Queue<PendingCommand> commandQueue;
    /**
     * Characteristic UUID strings whose notifications still need enabling; each
     * processNextNotification call takes one of them.
     */
    private Queue<String> notificationQueue;

    /**
     * Sets only constants and counters. The collections, the context and the shared instance are
     * set up later in intializePlugin(Activity), so other methods called before that meet null
     * fields.
     */
    public AndroidBLEManager() {
        stateIdle = 1;
        notificationFlag = 1;
        stateDisconnected = 0;
        stateConnecting = 1;
        stateConnected = 2;
        // The descriptor UUID written by processNextNotification. getStandardUUID shortens it to
        // 0x2902, because its characters 9 to 12 are 0000 and characters 4 to 7 are 2902.
        clientConfigUuid = "00002902-0000-1000-8000-00805f9b34fb";
        glucoseServiceUuid = "00001808-0000-1000-8000-00805f9b34fb";
        // These constants are already in getStandardUUID's long form: 0x followed by 32 upper-case
        // hex digits. In dashed form their characters 9 to 12 are 0002, not 0000, so they would
        // not be shortened.
        charUuid1022 = "0x00001022000211E29E960800200C9A66";
        charUuid1024 = "0x00001024000211E29E960800200C9A66";
        charUuid1025 = "0x00001025000211E29E960800200C9A66";
        charUuid1023 = "0x00001023000211E29E960800200C9A66";
        charUuidNull = "0x00000000000211E29E960800200C9A66";
        charUuid1026 = "0x00001026000211E29E960800200C9A66";
        // Used both in the scan filter and to read manufacturer data from each scan record.
        manufacturerId = 359;
        commandInProgress = false;
        bleFlags = 0;
        stateOnCount = 0;
        turningOnCount = 0;
        stateOffCount = 0;
        turningOffCount = 0;
        bleServiceHost = null;
        lastScanTimeMillis = 0L;
        appBackground = true;
        map_BondedDeviceQueue = null;
    }

    /**
     * Raises both pairing flags before asking the device manager to connect. It returns true
     * whenever the instance exists, even when connectDevice reports failure.
     */
    public static boolean ConnectToDeviceToCompletePairing(String pid) {
        if (instance == null) {
            errorLog("APP, ERROR, Null object, Failed to use connectDevice from AndroidBLEManager");
            return false;
        }

        pairingConnectPending = true;
        BleDeviceManager.pairing = true;
        instance.connectDevice(pid);

        return true;
    }

    /**
     * Commands 5 and 7 are sent only while no device is connected, so, unlike EnableScan, a
     * connected state makes this call do nothing. It needs intializePlugin(Activity) to have run
     * first.
     */
    public static void EnableScanIndirect(boolean scanStatus) {
        if (instance.bleServiceHost == null) {
            errorLog("APP, ERROR, Null object, Failed to use StartLeScan in DeviceEnumeration");
            return;
        }

        if(!deviceManager.isConnected()){
            if(scanStatus){
                instance.bleServiceHost.dispatchCommand(5);
            }else{
                instance.bleServiceHost.dispatchCommand(7);
            }
        }
    }

    /**
     * Returns true only when it dispatched command 1, which happens only while nothing is
     * connected. A missing service host or an active connection gives false.
     */
    public static boolean StartLeScanDelayed() {
        if (instance.bleServiceHost == null) {
            errorLog("APP, ERROR, Null object, Failed to use StartLeScanDelayed in DeviceEnumeration");
            return false;
        }

        if(!deviceManager.isConnected()){
            instance.bleServiceHost.dispatchCommand(1);
            return true;
        }

        return false;
    }

    /**
     * Passes an adapter state constant, such as BluetoothAdapter.STATE_ON, to
     * onBluetoothStateChanged on the shared instance.
     */
    public static void UpdateBluetoothStatus(int bleStatus) {
        instance.onBluetoothStateChanged(bleStatus);
    }

    /**
     * Tears down through releaseResources; if the plugin was never initialized it only writes a
     * log entry.
     */
    public static void app_OnDestroy() {
        if (instance == null) {
            errorLog("APP, ERROR, Failed to use AndroidBLEManager NULL object");
            return;
        }

        instance.releaseResources();
    }

    /**
     * Returns the battery percentage as text, or a marker for the step that failed: ~ when the
     * service lookup throws and ~~ when reading the capacity throws. A null BatteryManager gives
     * 0, because batLevel keeps its initial value.
     */
    private String getBatteryLevel() {
        BatteryManager bm;
        int batLevel = 0;
        String result;

        try {
            bm = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
        } catch (RuntimeException e0) {
            result = "~";
            return result;
        }

        try {
            if (bm != null) {
                batLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            }
        } catch (RuntimeException e0) {
            result = "~~";
            return result;
        }

        result = "" + batLevel;

        return result;
    }

    /**
     * Builds a four-character code with one checkPermission result per permission, in the order
     * listed. For example, 1100 means both Bluetooth permissions are granted and neither location
     * permission is.
     */
    private String getPermissionStatus() {
        String res = "";
        res += checkPermission(Manifest.permission.BLUETOOTH);
        res += checkPermission(Manifest.permission.BLUETOOTH_ADMIN);
        res += checkPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        res += checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        return res;
    }

    /**
     * Empties only notifiedMeters, so CheckMeterPIDisBonded can show its message again for each
     * discovered unbonded meter. map_BondedDeviceQueue is left as it is.
     */
    public static void clearBondedList() {
        notifiedMeters.clear();
    }

    /**
     * Appends process and thread info and writes to the error file through the instance's context.
     * Until initializeDependencies sets the instance, messages are dropped, which is why
     * intializePlugin(Activity) writes its first line with errorLogStartup.
     */
    public static void errorLog(String msg) {
        String msgFinal = msg + LogHelper.getThreadInfo();
        if (instance != null) {
            AppLogger.logErrorToFile(instance.context, msgFinal);
        }
    }

    /**
     * Hands a bond-state broadcast to BondManager; before bonding is set up the broadcast is
     * logged and ignored.
     */
    public static void fromBLE_HandleBondStateEvent(Context context, Intent intent) {
        if (object_DeviceBonding == null) {
            errorLog("APP, ERROR, Null object, Failed to use OnBondStateChanged from DeviceBonding");
            return;
        }

        object_DeviceBonding.onBondEvent(context, intent);
    }

    /**
     * Only the value 1 has an effect. It is passed on as command 1001 (0x3e9), which clears both
     * bonding flags and dispatches scan command 1 when nothing is connected.
     */
    public static void fromMA_NavigationActivity(int val) {

        if (val != 1) {
            return;
        }

        if (instance != null) {
            instance.from_middleware_ActivityDuringPairing(1001);
        }
    }

    /**
     * Normalizes a dashed UUID string to the 0x form used as keys in this class. When characters 9
     * to 12 are 0000, only characters 4 to 7 are kept, so 00001808-0000-1000-8000-00805f9b34fb
     * gives 0x1808. Otherwise the dashes are removed and the rest is upper-cased. Null gives an
     * empty string and an empty string gives 0x.
     */
    public static String getStandardUUID(String val) {
        String result;

        if (val == null) {
            return "";
        }

        if (!val.isEmpty() && val.substring(9, 13).compareTo("0000") == 0) {
            result = "0x" + val.substring(4, 8).toUpperCase();
            return result;
        }

        result = "0x" + val.replaceAll("-", "").toUpperCase();

        return result;
    }

    /**
     * Passes a discovery broadcast intent to the device manager, once that manager exists.
     */
    public static void handleBleDiscoveryEvent(Intent msg) {
        if (deviceManager == null) {
            errorLog("APP, ERROR, Null object, handleBleDiscoveryEvent in AndroidBLEManager");
            return;
        }

        deviceManager.handleDiscoveryEvent(msg);
    }

    /**
     * Requests a delayed scan through StartLeScanDelayed whenever nothing is connected.
     */
    public static void handleScreenNotificationEvent(int appBackStatus) {
        if(!deviceManager.isConnected()){
            StartLeScanDelayed();
        }
    }

    /**
     * Returns false both when the adapter is off and when either call throws. A null default
     * adapter also ends up here, because calling isEnabled on it throws a NullPointerException
     * that the second catch handles.
     */
    private boolean isBluetoothEnabled() {
        BluetoothAdapter adapter;

        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e0) {
            errorLog("SVC, IsBtEnabled, getDefaultAdapter() Exception, e=" + e0.getMessage());
            return false;
        }

        try {
            return adapter.isEnabled();
        } catch (RuntimeException e0) {
            errorLog("SVC, IsBtEnabled, isEnabled() Exception, e=" + e0.getMessage());
            return false;
        }
    }

    /**
     * Returns null, not an empty set, when Bluetooth permissions are missing or an adapter call
     * throws; GetAllBondedMeters reports that case as (EF). The context must be an Activity for
     * the permission-check cast to succeed.
     */
    private Set<BluetoothDevice> fetchBondedDevices() {
        if (!PermissionHelper.getInstance((Activity) context).hasBluetoothPermissions()) { return null; }

        BluetoothAdapter adapter;

        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException e0) {
            errorLog("SVC, getBondedDevices, getDefaultAdapter() Exception, e=" + e0.getMessage());
            return null;
        }

        try {
            return adapter.getBondedDevices();
        } catch (RuntimeException e0) {
            errorLog("SVC, getBondedDevices, getBondedDevices() Exception, e=" + e0.getMessage());
            return null;
        }
    }

    /**
     * Each dependency is released only if it exists. The order is registered scan, service host,
     * then device power off, then pairing stop.
     */
    private void releaseResources() {
        stopRegisteredScan();

        if (bleServiceHost != null) {
            bleServiceHost.disconnect();
        }

        if (deviceManager != null) {
            deviceManager.powerOff();
        }

        if (object_DeviceBonding != null) {
            object_DeviceBonding.stopPairing();
        }
    }

    /**
     * Never returns null: a null device, a null name and a runtime exception from getName all give
     * an empty string, so callers can use contains and startsWith on the result directly.
     */
    private String getDeviceName(BluetoothDevice bluetoothDevice) {
        String devName = "";
        try {
            if (bluetoothDevice != null) {
                String tmpDevName = bluetoothDevice.getName();
                if (tmpDevName != null) {
                    devName = tmpDevName;
                }
            }
        } catch (RuntimeException e0) {
        }
        return devName;
    }

    /**
     * Mode 1 clears bondingPending, starts an asynchronous bond and returns true at once, without
     * knowing the outcome. Any other mode connects directly and returns the result of that call.
     */
    private boolean connectLeDeviceInternal(String devId, int mode) {
        if (bleServiceHost == null) {
            errorLog("APP, ERROR, Null object in connectLeDeviceEx, Failed to BleServiceHost object");
            return false;
        }

        if (devId != null) {
            if (mode == 1) {
                bondingPending = false;
                createDeviceBond(devId);
                return true;
            }

            return connectDevice(devId);
        }

        errorLog("APP, ERROR, Null dev address in connectLeDeviceEx");

        return false;
    }

    /**
     * Returns one character: - for a null name, ~ when no helper is available, 1 if the permission
     * is granted and 0 otherwise.
     */
    private String checkPermission(String name) {
        if (name == null) {
            return "-";
        }

        PermissionHelper ph = PermissionHelper.getInstance((Activity) context);
        if (ph == null) {
            return "~";
        }

        if (ph.isPermissionGranted(name)) {
            return "1";
        }

        return "0";
    }

    /**
     * Publishes this object as the shared instance first, so the helpers' init calls and errorLog
     * can already reach it. The result depends only on the four null checks; a failing init,
     * initialize or attach is logged but the method still returns true.
     */
    private boolean initializeDependencies() {
        instance = this;

        object_DeviceBonding = new BondManager();
        map_BondedDeviceQueue = new HashMap<>();
        bleServiceHost = new BleServiceHost();
        deviceManager = new BleDeviceManager();

        if (object_DeviceBonding == null) {
            errorLog("APP, ERROR, Null object, Failed to create DeviceBonding");
        }

        if (bleServiceHost == null) {
            errorLog("APP, ERROR, Null object, Failed to create BleServiceHost");
        }

        if (map_BondedDeviceQueue == null) {
            errorLog("APP, ERROR, Null object, Failed to create BondedDeviceQueue");
        }

        if (object_DeviceBonding != null && !object_DeviceBonding.init(this, context)) {
            errorLog("APP, ERROR, Create() failed in DeviceBonding");
        }

        if (deviceManager != null && !deviceManager.initialize(this, context)) {
            errorLog("APP, ERROR, Create() failed in DeviceManager");
        }

        if (bleServiceHost != null && !bleServiceHost.attach(context, this)) {
            errorLog("APP, ERROR, Create() failed, StartService failed");
        }

        if (bleServiceHost == null || object_DeviceBonding == null
                || deviceManager == null || map_BondedDeviceQueue == null) {
            return false;
        }

        return true;
    }

    /**
     * In the background on API level 24 it dispatches command 9. In every other case it calls
     * StartLeScanUnintend, which scans only in the foreground, so going to the background on other
     * levels at most records the first scan time.
     */
    private void setAppBackgroundFlag(boolean flag) {
        appBackground = flag;

        if (deviceManager != null) {
            deviceManager.setAuthorised(flag);
        }

        if (flag && Build.VERSION.SDK_INT == 24) {
            if (bleServiceHost != null) {
                bleServiceHost.dispatchCommand(9);
            }
        } else {
            instance.StartLeScanUnintend();
        }
    }

    /**
     * Counts each state so that log lines show the totals as turning-off:off turning-on:on. For
     * example, one full off-then-on cycle logs 1:1 1:1 at STATE_ON. STATE_OFF reports peripheral
     * state 20 to the middleware, and an unknown state is only logged.
     */
    private void onBluetoothStateChanged(int state) {
        String auxStr;

        if (state == BluetoothAdapter.STATE_OFF) {
            stateOffCount++;
            auxStr = "" + turningOffCount + ":" + stateOffCount + " " + turningOnCount + ":" + stateOnCount;
            errorLog("BLE, BT_STATUS, STATE_OFF, " + auxStr);
            this.notifyPluginWithPeripheralState(20);
        } else if (state == BluetoothAdapter.STATE_ON) {
            stateOnCount++;
            auxStr = "" + turningOffCount + ":" + stateOffCount + " " + turningOnCount + ":" + stateOnCount;
            errorLog("BLE, BT_STATUS, STATE_ON, " + auxStr);
            // On STATE_ON, the device manager's power-off handling runs first, and only then is
            // scanning enabled and a delayed scan requested.
            deviceManager.handlePowerOff();
            EnableScan(true);
            StartLeScanDelayed();
        } else if (state == BluetoothAdapter.STATE_TURNING_OFF) {
            turningOffCount++;
            // While the adapter is still turning off, it dispatches command 3, cancels any pairing
            // wait and disconnects without delay.
            instance.bleServiceHost.dispatchCommand(3);
            object_DeviceBonding.cancelPairingWait();
            deviceManager.disconnectNoDelay();
        } else {
            if (state == BluetoothAdapter.STATE_TURNING_ON) {
                turningOnCount++;
            } else {
                auxStr = "BLE, BT_STATUS, Error, Unknown state ";
                errorLog(auxStr + state);
            }
        }
    }

    /**
     * Finds the bond by name, not by address: the first bonded device whose name contains pid is
     * unpaired and the loop stops. Nothing happens without the instance, because names are read
     * through it.
     */
    public static void unPairLeDevice(String pid) {
        BluetoothDevice bluetoothDevice;

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();

        for (BluetoothDevice bluetoothDevice1 : pairedDevices) {
            bluetoothDevice = bluetoothDevice1;
            if (bluetoothDevice != null) {
                if (instance != null) {
                    String deviceName = instance.getDeviceName(bluetoothDevice);
                    if (deviceName.contains(pid)) {
                        unpairDevice(bluetoothDevice);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Works through the shared instance, so intializePlugin(Activity) must have run first.
     */
    public static void updateAppBackgroundFlag(boolean flag) {
        instance.setAppBackgroundFlag(flag);
    }

    /**
     * Handles one queued characteristic per call; when the queue is empty it calls executeCommand
     * instead. The middleware is asked with code 4 and then code 5 whether to enable notification
     * or indication. If both answers are no, the descriptor is written with whatever value it
     * already holds. Every outcome ends only in a log line.
     */
    private void processNextNotification() {
        String uuid;
        String auxUuid;
        String sourceLog;
        String msg;

        if (notificationQueue == null || notificationQueue.isEmpty()) {
            executeCommand();
            return;
        }

        // The taken uuid must be a key in characteristicReferences, because the lookup result is
        // dereferenced at once.
        uuid = notificationQueue.remove();
        BluetoothGattCharacteristic characteristic = characteristicReferences.get(uuid);
        // The service UUID goes through getStandardUUID so that the middleware query receives the
        // same 0x form as the characteristic key.
        auxUuid = getStandardUUID(characteristic.getService().getUuid().toString());

        AppLogger.info(logTag, "Setting Notification for characteristic " + characteristic.getUuid()
                + "  for service" + characteristic.getService().getUuid());

        if (gatt.setCharacteristicNotification(characteristic, true)) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(clientConfigUuid));
            if (descriptor != null) {
                if (isDiscripterSettingRequre(auxUuid, uuid, 4)) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else if (isDiscripterSettingRequre(auxUuid, uuid, 5)) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }

                if (!gatt.writeDescriptor(descriptor)) {
                    sourceLog = logTag;
                    msg = "Characteristic write descriptor failed.";
                } else {
                    sourceLog = logTag;
                    msg = "Characteristic write descriptor success.";
                }
            } else {
                sourceLog = logTag;
                msg = "Error in getting GATTS_DESC_CLIENT_CHARACTERISTIC_CONFIG descriptor.";
            }
        } else {
            auxUuid = logTag;
            msg = "Failed: Notifications set for." + characteristic.getUuid();
            sourceLog = auxUuid;
        }

        AppLogger.info(sourceLog, msg);
    }

    private static void unpairDevice(BluetoothDevice bluetoothDevice) {

        unpairDeviceEx2(bluetoothDevice);
    }

    /**
     * A null device, a missing instance or an address that fails checkBluetoothAddress is logged
     * and skipped. Only after these checks does BondManager start removing the bond
     * asynchronously.
     */
    private static void unpairDeviceEx2(BluetoothDevice bluetoothDevice) {

        String msg;
        if (bluetoothDevice == null) {
            msg = "APP, ERROR, Null object BluetoothDevice in unpairDeviceEx()";
            errorLog(msg);
            return;
        }

        String addr = bluetoothDevice.getAddress();

        if (instance == null) {
            msg = "APP, ERROR, Null object AndroidBLEManager in unpairDeviceEx()";
            errorLog(msg + ", for dev=" + addr);
            return;
        }

        if (!BluetoothAdapter.checkBluetoothAddress(addr)) {
            String msgEx = "APP, ERROR, Bad Device Address";
            errorLog(msgEx + ", address=" + addr);
            return;
        }

        instance.removeDeviceBond(addr);
    }

    /**
     * Returns true only for a valid address whose bonded entry is in BOND_BONDED, and records that
     * address in map_BondedDeviceQueue. A matching entry in any other bond state is removed from
     * the map and gives false.
     */
    public boolean CheckMeterPIDisBonded(String pid) {
        if (pid == null ) { return false; }

        if (!BluetoothAdapter.checkBluetoothAddress(pid)) { return false; }

        AppLogger.info(logTag, "CheckMeterPIDisBonded " + pid);

        BluetoothAdapter bluetoothAdapter = null;

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Set<BluetoothDevice> pairedDevices = null;
        pairedDevices = bluetoothAdapter.getBondedDevices();

        boolean matchFound = false;
        // matchFound becomes true on the first bonded entry of any address, so the removal below
        // runs only when no device at all is bonded.
        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            matchFound = true;
            String devAddress = bluetoothDevice.getAddress();
            if (devAddress.equals(pid)) {
                if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
                    AppLogger.info(logTag, "CheckMeterPIDisBonded : TRUE - " + pid);
                    map_BondedDeviceQueue.put(pid, "");
                    return true;
                }
                AppLogger.info(logTag, "CheckMeterPIDisBonded : FALSE - " + pid);
                map_BondedDeviceQueue.remove(pid);
                return false;
            }
        }

        if (!matchFound) {
            map_BondedDeviceQueue.remove(pid);
        }

        // For an unbonded meter seen in the current scan, message 909 is shown once per address
        // while nothing is connected. notifiedMeters prevents repeats until clearBondedList
        // empties it.
        if (BluetoothAdapter.getDefaultAdapter().isEnabled() && !pid.equals("")) {
            if (discoveredDevices.containsKey(pid)) {
               if(!notifiedMeters.contains(pid)) {
                   if (connectedAddress == null) {
                       if (DataManager.getInstance().getLogger() != null) {
                           DataManager.getInstance().getLogger().showErrorHandlingMessage(909, 1, getDeviceName(discoveredDevices.get(pid)));
                           notifiedMeters.add(pid);
                       }
                   }
               }
            }
        }

        return false;
    }

    /**
     * Unlike the static EnableScanIndirect, this dispatches command 5 or 7 even while a device is
     * connected.
     */
    public void EnableScan( boolean scanStatus) {
        if (this.bleServiceHost == null) {
            errorLog("APP, ERROR, Null object, Failed to use StartLeScan in DeviceEnumeration");
            return;
        }

        if(scanStatus){
            this.bleServiceHost.dispatchCommand(5);
        }else{
            this.bleServiceHost.dispatchCommand(7);
        }
    }

    /**
     * Returns an empty string before the device manager exists; after that it returns whatever
     * text the manager gives.
     */
    public String GetActivelyConnectedDevices() {
        String result;

        if (deviceManager == null) {
            result = "";
        } else {
            result = deviceManager.getConnectedDevices();
        }

        return result;
    }

    /**
     * Returns a debug summary: empty without permissions, BT=OFF when the adapter is off, (EF)
     * when the bonded set cannot be read, and otherwise (n) followed by names. Only names with one
     * of two fixed prefixes are listed, each passed through stripContourPrefix. A comma follows a
     * name when more bonded devices remain and a period follows the last, so two matching meters
     * give (2) X1,X2.
     */
    public String GetAllBondedMeters() {
        String result;

        if (!PermissionHelper.getInstance((Activity) this.context).hasBluetoothPermissions()) {
            return "";
        }

        if (!isBluetoothEnabled()) { return "BT=OFF"; }

        Set<BluetoothDevice> pairedDevices = fetchBondedDevices();

        if (pairedDevices == null) {
            return "" + "(EF)";
        } else {
            int total = pairedDevices.size();
            result = "(" + total + ") ";
            if (pairedDevices.size() > 0) {

                Iterator i = pairedDevices.iterator();
                String deviceName;
                int count = 0;
                while (i.hasNext()) {

                    // Limit debug feedback size
                    ++count;
                    // count is raised before next() is called, so at most 100 devices are read and
                    // the summary stays bounded.
                    if (count > 100) {
                        break;
                    }

                    // Strip, add to summary string
                    deviceName = getDeviceName((BluetoothDevice) i.next());
                    if (deviceName.startsWith("Contour") || deviceName.startsWith("Portal")) {
                        result += LogHelper.stripContourPrefix(deviceName);
                        result += i.hasNext() ? "," : ".";
                    }
                }
            }
        }

        return result;
    }

    /**
     * Always returns an empty string; the null check only adds a log entry.
     */
    public String GetScanErrors() {
        if (this.bleServiceHost == null) {
            errorLog("APP, ERROR, Null object, Failed to use GetScanErrors from DeviceEnumeration");
            return "";
        }

        return "";
    }

    /**
     * This method and the other one-line methods below forward their arguments unchanged to the
     * MeterCore singleton.
     */
    public boolean IsConnectionNeeded(int reason, int cnum, String ceid) {
        return MeterCore.get().IsConnectionNeeded(reason, cnum, ceid);
    }

    public void NotifyBLECommunicationError(int errorCode) {
        MeterCore.get().NotifyBLECommunicationError(errorCode);
    }

    /**
     * Sends the data at once through deviceManager.writeCharacteristic for the given UUID, without
     * going through either queue.
     */
    public void SendDescriptorConfiguration(String serviceUuid, byte[] data) {
        if(deviceManager==null){
            errorLog("APP, ERROR, Null object, Failed to use SendWriteCmd in DeviceManager");
        }else {
            deviceManager.writeCharacteristic(serviceUuid, data);
        }
    }

    /**
     * The first call only stores the current time and returns false. Later calls scan only in the
     * foreground and only after more than 60000 ms; for example, a last time of 1000 and a current
     * time of 62000 give a gap of 61000. The timestamp is renewed even when a connection then
     * blocks the scan, so the next attempt waits another full minute.
     */
    public boolean StartLeScanUnintend() {
        if (instance.bleServiceHost == null) {
            errorLog("APP, ERROR, Null object, Failed to use StartLeScanDelayed in DeviceEnumeration");
            return false;
        }

        long curTime = System.currentTimeMillis();

        if (this.lastScanTimeMillis == 0) {
            this.lastScanTimeMillis = curTime;
            return false;
        }

        boolean bFrgnd = !appBackground;
        boolean bGapAchieved = (curTime - this.lastScanTimeMillis) > 60000;

        boolean started = false;

        if (bFrgnd && bGapAchieved) {
            this.lastScanTimeMillis = curTime;

            if (!deviceManager.isConnected()) {
                instance.bleServiceHost.dispatchCommand(1);
                started = true;
            }
        }

        return started;
    }

    /**
     * The format is MANUFACTURER.MODEL, RELEASE-SDK_INT, or ~ if reading any Build field throws.
     */
    String getDeviceInfo() {
        String ver = "~";
        try {
            ver = android.os.Build.MANUFACTURER + "." + android.os.Build.MODEL + ", " + Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT;
        } catch (RuntimeException e0) {
        }

        return ver;
    }

    /**
     * Queues the read in the device manager rather than calling readFromPheripheral directly.
     */
    public void addReadFromPheripheralRequest(String serviceUuid) {
        if(deviceManager==null){
            errorLog("APP, ERROR, Null object, Failed to use SendReadCmd in DeviceManager");
        }else {
            deviceManager.addReadRequest(serviceUuid);
        }
    }

    public void addWriteToPheripheralRequest(String serviceUuid, byte[] data) {
        if(deviceManager==null){
            errorLog("APP, ERROR, Null object, Failed to use SendWriteCmd in DeviceManager");
        }else {
            deviceManager.addWriteRequest(serviceUuid, data);
        }
    }

    /**
     * Returns false when the device manager is missing, and otherwise the manager's connect
     * result.
     */
    public boolean connectDevice(String meterId) {
        boolean bRet = false;
        if (deviceManager == null) {
            errorLog("APP, ERROR, Null object, Failed to call SetEvent in SyncManager for dev=" + meterId);
            return bRet;
        }

        bRet = deviceManager.connect(meterId);
        return bRet;
    }

    public boolean connectLeDevice(String meterId, int bondAction) {
        AppLogger.info(logTag, "Trying to Connect Peripheral id " + meterId);
        return connectLeDeviceInternal(meterId, bondAction);
    }

    /**
     * Only starts bonding, which then runs asynchronously inside BondManager.
     */
    public void createDeviceBond(String pid) {
        if (object_DeviceBonding == null) {
            errorLog("APP, ERROR, Null object, Failed to call CreateBond in DeviceBonding for dev=" + pid);
        } else {
            object_DeviceBonding.createBondAsync(pid);
        }
    }

    public void disconnectLeDevice() {
        AppLogger.info(logTag, "Disconnect Le Device Called");
        disconnectLeDeviceEx();
    }

    /**
     * Asks the device manager to stop; the log line is written whether or not a connection
     * existed.
     */
    public void disconnectLeDeviceEx() {
        deviceManager.requestStop();
        AppLogger.info(logTag,"disconnected device");
    }

    /**
     * Queues the four characteristics in a fixed order and processes only the first. The other
     * three stay queued for further processNextNotification calls.
     */
    public void enableNotificationsForGlucoseService() {
        notificationQueue.add(charUuid1022);
        notificationQueue.add(charUuid1024);
        notificationQueue.add(charUuid1025);
        notificationQueue.add(charUuid1023);

        processNextNotification();
    }

    /**
     * This overload hands notification setup for meterId to the device manager instead of using
     * this class's queue.
     */
    public void enableNotificationsForGlucoseService(String meterId) {
        if(deviceManager!=null){
            deviceManager.enableGlucoseNotifications(meterId);
        }
    }

    /**
     * Writes straight to the error file, with a blank separator line, instead of going through
     * errorLog, so it works before the shared instance is set.
     */
    public void errorLogStartup(String msg) {
        AppLogger.logErrorToFile(context, " ");
        AppLogger.logErrorToFile(context, msg);
    }

    /**
     * Takes a command only when the queue is not empty and no command is running. Type 0 writes, 1
     * reads, 2 redoes notification setup and 3 enables the notifications. Any other type runs
     * nothing but still keeps commandInProgress set until executeNextCommand.
     */
    public void executeCommand() {
        if (commandQueue.isEmpty()) { return; }
        if (commandInProgress) { return; }
        commandInProgress = true;
        PendingCommand command = commandQueue.remove();
        AppLogger.info(logTag, "Executing Command for " + command.getUuid2());

        if (command.getType() == 0) {
            writeToPheripheral(command.getUuid2(), command.getValue());
        } else if (command.getType() == 1) {
            readFromPheripheral(command.getUuid2());
        } else if (command.getType() == 2) {
            redoSetNotifyAuthorisedService();
        } else if(command.getType() == 3) {
            enableNotificationsForGlucoseService();
        }
    }

    /**
     * Clears the in-progress guard and tries the next command. It must follow each completed
     * command, or executeCommand keeps returning early.
     */
    public void executeNextCommand() {
        commandInProgress = false;
        executeCommand();
    }

    /**
     * bondState is the operation BondManager reports (1 create, 0 remove). The meter is saved only
     * after a create with failReason 0. The result is still sent to the middleware, and a return
     * value of 1 is logged as a failure.
     */
    public void fromBond_SendResultsToMainActivity(int bondState, int failReason, String pid, String pname) {
        String msgEx;

        DataManager dm = DataManager.getInstance();
        NativeBridge mi = dm.getLogger();
        if (mi == null) {
            msgEx = "APP, ERROR, Null object, Failed to use MiddlewareInterface to send bonding results";
            errorLog(msgEx);
            return;
        }

        // A meter is saved only for a create operation with no failure reason; removals are never
        // saved here.
        if (bondState == 1 && failReason == 0) {
            deviceManager.peripheral.saveBondedMeter(pid, pname);
        }

        int result = mi.notifyBleBondingResult(pid, bondState, failReason);
        if (result == 1) {
            msgEx = "APP, ERROR, NotifyBleBondingResult() failed result=" + result;
            errorLog(msgEx);
        }
    }

    public void fromBond_stopSyncIfActive() {
        if (deviceManager != null) {
            deviceManager.stopSync();
        }
    }

    /**
     * Forwards a synchronization state value to the device manager as an event.
     */
    public void fromDevice_SynchronizationResults(int msgState) {
        if (deviceManager == null) {
            errorLog("APP, ERROR, Null object SyncManager, Failed to use SetEvent() function");
            return;
        }

        deviceManager.postEvent(msgState);
    }

    /**
     * Counts every device found. During enumeration each find is logged with its running number
     * and is still passed to deviceManager.disconnect. Outside enumeration, an existing connection
     * makes the method return without that call.
     */
    public void fromScanner_NewDeviceFound(String devid, String devname, String info) {
        String msg;

        if (deviceManager == null) {
            errorLog("APP, ERROR, Null object, fromScanner_NewDeviceFound in AndroidBLEManager");
            return;
        }

        ++foundDeviceCount;

        if (enumerationActive) {
            msg = "BLE, DEV_FOUND, [" + foundDeviceCount + "], ";
            msg = msg + devname + ", " + devid + ", " + info;
            errorLog(msg);
        } else if (deviceManager.isConnected()) {
            return;
        }

        deviceManager.disconnect(devid, devname);
    }

    /**
     * Resets the calling thread to normal priority, then updates the pairing and enumeration flags
     * by command code. Some codes depend on the previous one: 0x4f acts only after 0x1d, and 0x169
     * aborts pairing only after 0x9. Every code, known or not, is stored as lastMiddlewareCommand
     * at the end.
     */
    public void from_middleware_ActivityDuringPairing(int cmd) {
        if (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY) {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }

        switch (cmd) {
            case 0x08:
                enumerationActive = false;
                break;
            case 0x09:
                bondingInProgress = true;
                bondingPending = true;
                break;
            case 0x1d:
                bondingInProgress = true;
                map_BondedDeviceQueue.clear();
                break;
            case 0x4f:
                if (lastMiddlewareCommand == 0x1d) {
                    bondingInProgress = false;
                    if (bleServiceHost != null && !deviceManager.isConnected()) {
                        bleServiceHost.dispatchCommand(1);
                    }
                }
                break;
            case 0x72:
                // Code 0x72 turns the adapter on directly if it is off, then starts a fresh
                // enumeration with the found count reset to zero.
                if (this.bluetoothManager != null) {
                    if (!this.bluetoothManager.getAdapter().isEnabled()) {
                        errorLog("APP, WARNING, Bluetooth Service is Off, ( app trying to enable bluetooth svc )");
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                }
                enumerationActive = true;
                foundDeviceCount = 0;
                errorLog("Enumeration, started");
                break;
            case 0x169:
                if (lastMiddlewareCommand == 0x9 && object_DeviceBonding != null) {
                    object_DeviceBonding.abortPairing();
                }
                break;
            // 0x3e9 is 1001, the value that fromMA_NavigationActivity(1) sends.
            case 0x3e9:
                bondingInProgress = false;
                bondingPending = false;
                if (deviceManager != null && !deviceManager.isConnected()) {
                    bleServiceHost.dispatchCommand(1);
                }
                break;
            case 0x33fe:
                bondingPending = false;
                if (lastMiddlewareCommand == 0x1d) {
                    bondingInProgress = false;
                }
                break;
        }
        lastMiddlewareCommand = cmd;
    }

    /**
     * Registers this object with MeterCore; the Activity overload calls it after the dependencies
     * are built.
     */
    public void intializePlugin() {
        MeterCore.get().intializePlugin(this);
    }

    /**
     * The order matters. context is stored first because the startup line reads battery,
     * permissions and bonded meters through it, and that line goes through errorLogStartup because
     * errorLog is silent until initializeDependencies sets the instance. The collections are
     * created before the dependencies. From API level 31 the method returns before any prompt;
     * lower levels ask the user to enable Bluetooth when permissions are granted and the adapter
     * is missing or off.
     */
    public void intializePlugin(Activity context) {
        AppLogger.info(logTag, "initialize Android BLE plugin invoked");
        this.context = context;

        errorLogStartup("* Init, " + getDeviceInfo() + ", " + getBatteryLevel() + ", " + getPermissionStatus() + ", " + GetAllBondedMeters());

        this.bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        this.discoveredDevices = new HashMap<>();
        this.characteristicReferences = new Hashtable<>();
        this.connectedAddress = null;
        // notifiedMeters is static, so initializing again resets it for every caller.
        notifiedMeters = new HashSet<>();
        this.connected = false;
        this.commandQueue = new LinkedList<>();
        this.notificationQueue = new LinkedList<>();
        if (initializeDependencies()) {
            errorLog("Dependency for BLE connectivity initialized successfully, " + deviceManager.peripheral.getStatus());
        }
        intializePlugin();

        if (Build.VERSION.SDK_INT>=31) {return;}

        PermissionHelper ph = PermissionHelper.getInstance((Activity)this.context);
        if (!ph.hasBluetoothPermissions()) {
            return;
        }

        // The prompt's outcome arrives in the Activity's onActivityResult with request code 1.
        int REQUEST_ENABLE_BT = 1;
        BluetoothAdapter mBluetoothAdapter = this.bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    public boolean isDeviceConnected() {
        return deviceManager.isConnected();
    }

    /**
     * auxp selects the question asked; processNextNotification uses 4 for notification and 5 for
     * indication.
     */
    public boolean isDiscripterSettingRequre(String serviceUuid, String charUuid, int auxp) {
        return MeterCore.get().isDiscripterSettingRequre(serviceUuid, charUuid, auxp);
    }

    public void notifyCharacteristicDiscovery(String service, String characteristic) {
        MeterCore.get().notifyCharacteristicDiscovery(service, characteristic);
    }

    public void notifyCharacteristicValueChanged(String service, String characteristic, byte[] value) {
        MeterCore.get().notifyCharacteristicValueChanged(service, characteristic, value);
    }

    public void notifyDeviceIDandName(String address, String name, int state, int info) {
        MeterCore.get().notifyDeviceIDandName(address, name, state, info);
    }

    /**
     * Examples of states sent: 4 for a newly discovered device, 5 for the already connected
     * device, and 20 when the adapter goes off.
     */
    public void notifyPluginWithPeripheralState(int state) {
        MeterCore.get().notifyPluginWithPeripheralState(state);
    }

    public void notifyServiceDiscovery(String service) {
        MeterCore.get().notifyServiceDiscovery(service);
    }

    public void onBLEScanFail(int errorCode) {
        AppLogger.debug("BLEScanFail", "BLE Scan Failed Errorcode = " + String.valueOf(errorCode));
    }

    /**
     * Logs the manufacturer bytes as signed decimals per index, such as [0]5;[1]-3;. It then
     * reports each address only once per scan: a repeat is ignored, while a new address is stored
     * and sent to MeterCore with state 4, using an empty name when the device has none.
     */
    public void onBleScanResult(int callbackType, ScanResult result) {
        String msgEx = "";
        byte[] manfData = result.getScanRecord().getManufacturerSpecificData(manufacturerId);
        if (manfData != null) {
            for (int ii = 0; ii < manfData.length; ii++) {
                msgEx = msgEx + "[" + ii + "]" + manfData[ii] + ";";
            }
            msgEx = "onBLEScanResult :: " + result.getDevice().getName() + result.getDevice().getAddress() + " data: " + msgEx;
        } else {
            msgEx = "onBLEScanResult :: manufacturerId is not found";
        }
        AppLogger.debug("", msgEx);

        String peripheralId = result.getDevice().getAddress();

        String devName = result.getDevice().getName();

        String name = "";
        AppLogger.info(logTag, "Peripheral Name :" + result.getDevice().getName() + " Peripheral ID: " + result.getDevice().getAddress());

        if (devName != null) {
            name = devName;
            AppLogger.error(logTag, "devName found : " + name);
        } else {
            AppLogger.error(logTag, "devName could not found for Peripheral address: " + peripheralId);
        }

        if (discoveredDevices.containsKey(peripheralId)) {
            AppLogger.info(logTag, "Discovered Device already in the List. Ignore.");
            return;
        }

        discoveredDevices.put(peripheralId, result.getDevice());

        notifyDeviceIDandName(peripheralId, name, 4, 0);
        notifyPluginWithPeripheralState(4);
    }

    public void onyxLogMessage(int level, String tag, int category, String message) {
        MeterCore.get().onyxLogMessage(level, tag, category, message);
    }

    /**
     * Starts an asynchronous GATT read. An unknown key is only logged, and no failure is reported
     * to the middleware.
     */
    public void readFromPheripheral(String serviceUuid) {
        BluetoothGattCharacteristic readChar = characteristicReferences.get(serviceUuid);
        if (readChar != null) {
            AppLogger.info(logTag, "Initiating read operation for " + serviceUuid);
            gatt.readCharacteristic(readChar);
        } else {
            AppLogger.info(logTag, "readFromPheripheral charObjectReferences is null for " + serviceUuid);
        }
    }

    /**
     * Queues the same four characteristics as enableNotificationsForGlucoseService and processes
     * the first.
     */
    public void redoSetNotifyAuthorisedService() {
        AppLogger.info(logTag, "redoSetNotifyAuthorisedService ");
        BluetoothGattCharacteristic deviceNameChar = characteristicReferences.get("0x2A2B");

        notificationQueue.add(charUuid1022);
        notificationQueue.add(charUuid1024);
        notificationQueue.add(charUuid1025);
        notificationQueue.add(charUuid1023);

        processNextNotification();
    }

    public void redoSetNotifyAuthorisedService(String meterId) {
        if(deviceManager!=null){
            deviceManager.redoNotifyService(meterId);
        }
    }

    public void removeDeviceBond(String pid) {
        if (object_DeviceBonding == null) {
            errorLog("APP, ERROR, Null object, Failed to call RemoveBond in DeviceBonding for dev=" + pid);
        } else {
            object_DeviceBonding.removeBondAsync(pid);
        }
    }

    public void setBLEMgrFlags(int iParam) {
        AppLogger.debug("", "setBLEMgrFlags:: iParam: " + iParam);
        bleFlags = iParam;
    }

    public boolean startLeScan() {
        return startLeScanEx();
    }

    /**
     * Dispatches command 1 to the service host and returns true without knowing whether a scan
     * actually started.
     */
    public boolean startLeScanEx() {
        String msg;

        if (bleServiceHost == null) {
            msg = "APP, ERROR, Null object, Failed to use StartLeScan in BleServiceHost";
            errorLog(msg);
            return false;
        }

        bleServiceHost.dispatchCommand(1);
        return true;
    }

    /**
     * Runs a scan registered directly with the platform scanner, replacing any earlier one. The
     * discovered list is cleared first. A connected device is then put back and reported with a *
     * name prefix, state 5 and info -1, so it still appears among the results.
     */
    public boolean startLeScanReg() {

        UUID filterServiceUUID = UUID.fromString(glucoseServiceUuid);

        AppLogger.info(logTag, "Starting scan device");

        stopRegisteredScan();

        discoveredDevices.clear();

        AppLogger.info(logTag, "List is cleared  " + discoveredDevices.toString());

        if (this.connected) {
            discoveredDevices.put(this.connectedAddress, this.gatt.getDevice());
            String name = "*"; // Add prefix for currently connected device
            name += this.gatt.getDevice().getName();
            AppLogger.info(logTag, "The device already connected to " + name);
            notifyDeviceIDandName(this.connectedAddress,name, 5, -1);
        }

        AppLogger.info(logTag, "Scan Blood Glucose Devices.");
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        List<ScanFilter> scanFilters = new ArrayList<>();

        // Manufacturer Data Filter
        ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
        // An empty data array with no mask matches any manufacturer data for this ID, so the
        // filter selects devices by ID alone.
        scanFilterBuilder.setManufacturerData(manufacturerId, new byte[0]);
        scanFilters.add(scanFilterBuilder.build());

        this.scanCallback = new ScanCallback() {
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                AndroidBLEManager.this.onBLEScanFail(errorCode);
            }

            public void onScanResult(int i, ScanResult scanResult) {
                super.onScanResult(i, scanResult);
                // Results without manufacturer data for this ID are dropped here, so
                // onBleScanResult always receives a result with a scan record.
                if (!(scanResult == null || scanResult.getScanRecord() == null
                        || scanResult.getScanRecord().getManufacturerSpecificData(manufacturerId) == null)) {
                    AndroidBLEManager.this.onBleScanResult(i, scanResult);
                }
            }
        };
        // When no LE scanner is available, no scan starts, yet the method still returns true and
        // scanCallback stays set.
        if (this.bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
            this.bluetoothManager.getAdapter().getBluetoothLeScanner().startScan(scanFilters, scanSettings, this.scanCallback);
        }
        return true;
    }

    public void stopLeScan() {
        AppLogger.info(logTag, "Stoping scan device");
        stopLeScanEx();
    }

    /**
     * Always returns false. It stops any registered scan callback, then ends enumeration and logs
     * the found summary once.
     */
    public boolean stopLeScanEx() {
        String msgEx;
        String msg;

        stopRegisteredScan();

        if (bleServiceHost == null) {
            msgEx = "APP, ERROR, Null object in stopLeScanEx(), Failed to use BleServiceHost";
            errorLog(msgEx);
            return false;
        }

        if (enumerationActive) {
            enumerationActive = false;

            msg = LogHelper.getFoundSummary();
            errorLog("Enumeration, stopped, " + msg);
        }

        return false;
    }

    /**
     * Stops only the scan started by startLeScanReg; clearing scanCallback makes a second call do
     * nothing.
     */
    private void stopRegisteredScan() {
        if (this.scanCallback != null) {
            if (this.bluetoothManager.getAdapter().getBluetoothLeScanner() != null) {
                this.bluetoothManager.getAdapter().getBluetoothLeScanner().stopScan(this.scanCallback);
            }
            this.scanCallback = null;
        }
    }

    public void updateNotificationSet(String service, String characteristic) {
        MeterCore.get().updateNotificationSet(service, characteristic);
    }

    /**
     * A missing key or a rejected setValue is only logged. A missing gatt or a write that fails to
     * start is reported to MeterCore as error 0. Success means only that the write was started,
     * not that it finished.
     */
    public void writeToPheripheral(String serviceUuid, byte[] data) {

        BluetoothGattCharacteristic writeChar = this.characteristicReferences.get(serviceUuid);

        if (writeChar != null && writeChar.setValue(data)) {
            writeChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            if (this.gatt == null || !this.gatt.writeCharacteristic(writeChar)) {
                AppLogger.info(this.logTag, "Failed: Characteristic Write Initiation for " + writeChar.getUuid().toString());
                NotifyBLECommunicationError(0);
                return;
            }

            AppLogger.info(this.logTag, "Characteristics Write operation initiated for " + writeChar.getUuid().toString());
        } else {
            AppLogger.error(this.logTag, "Characteristics set value failed.");
        }
    }

    /**
     * The last code passed to from_middleware_ActivityDuringPairing, read there so that some codes
     * act only after a given previous one.
     */
    static int lastMiddlewareCommand;
    private static boolean pairingConnectPending;
    private BleServiceHost bleServiceHost;
    /**
     * Pairing flags set and cleared by middleware commands and connectLeDeviceInternal; being
     * static, they are shared by all callers.
     */
    private static boolean bondingPending;
    private static boolean bondingInProgress;
    /**
     * True from middleware command 0x72 until command 0x08 or stopLeScanEx; while it is true, each
     * device found is logged.
     */
    private static boolean enumerationActive;
    /**
     * Reset by command 0x72, raised by fromScanner_NewDeviceFound and reported by getFoundSummary.
     */
    private static int foundDeviceCount;
    /**
     * Static so that the static entry points can reach it; it is created in
     * initializeDependencies.
     */
    private static BleDeviceManager deviceManager;
    /**********************************
     * Inner Classes
     **********************************/

    static class LogHelper {
        /**
         * Adds the plural s for every count except 1, giving Found=( 0 ) meters and Found=( 1 )
         * meter.
         */
        static String getFoundSummary() {
            String res = "Found=( " + foundDeviceCount + " ) meter";

            if (foundDeviceCount != 1) {
                res += "s";
            }

            return res;
        }

        /**
         * replaceAll removes every occurrence of the literal, not only a leading one; the pattern
         * has no regex special characters, so it matches as plain text.
         */
        static String stripContourPrefix(String name) {
            String tmp = name;

            if (tmp.contains("Contour")) {
                tmp = tmp.replaceAll("Contour", "");
            }

            return tmp;
        }

        /**
         * Returns a string such as , [1234:1250,-2,F=2,5], holding process id, OS thread id, OS
         * priority, Java thread id and Java priority, or , ( no info ) if any call throws.
         */
        static String getThreadInfo() {
            String result = ", ( no info )";

            try {
                int pid = android.os.Process.myPid();
                int tid = android.os.Process.myTid();
                int prio1 = android.os.Process.getThreadPriority(tid);
                long tid2 = Thread.currentThread().getId();
                int prio2 = Thread.currentThread().getPriority();
                result = ", [" + pid + ":" + tid + "," + prio1 + ",F=" + tid2 + "," + prio2 + "]";
            } catch (RuntimeException e0) {
            }

            return result;
        }
    }

    /**
     * Queue entry for executeCommand. type selects the action (0 write, 1 read, 2 and 3
     * notification setup), uuid is the characteristicReferences key and value holds the bytes to
     * write.
     */
    class PendingCommand {
        private String uuid;
        private byte[] value;
        private int type;

        public int getType(){
            return this.type;
        }

        public String getUuid2() {
            return this.uuid;
        }

        public byte[] getValue() {
            return this.value;
        }
    }

}
