package middleware;

import com.soltetix.contour.AndroidBLEManager;

import app.util.AppLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the meter part of the app's missing native core: what the 11 native methods of
 * AndroidBLEManager reached. It takes the meters the plug-in finds, the bonding results, the
 * service and characteristic discoveries and the values, and drives the plug-in's public calls as
 * the core does: a found meter that is bonded is connected, a meter is paired on request, a newly
 * paired meter is connected to finish pairing, and once every notification it asked for is set it
 * asks the meter for all stored records.
 */
public class MeterCore {

    /** Glucose Profile characteristics (Bluetooth SIG) and the descriptor flag each needs: 4 notify, 5 indicate. */
    private static final Map<String, Integer> DESCRIPTORS = new LinkedHashMap<>();
    private static final String RACP = AndroidBLEManager.getStandardUUID("00002a52-0000-1000-8000-00805f9b34fb");

    static {
        DESCRIPTORS.put(AndroidBLEManager.getStandardUUID("00002a18-0000-1000-8000-00805f9b34fb"), 4);
        DESCRIPTORS.put(AndroidBLEManager.getStandardUUID("00002a34-0000-1000-8000-00805f9b34fb"), 4);
        DESCRIPTORS.put(RACP, 5);
    }

    private static final MeterCore core = new MeterCore();

    private AndroidBLEManager plugin;
    private final Map<String, String> meters = new LinkedHashMap<>();
    private final Map<String, List<String>> services = new LinkedHashMap<>();
    private final Set<String> requested = new HashSet<>();
    private final Set<String> set = new HashSet<>();
    private final List<byte[]> values = new ArrayList<>();
    private String racpKey;
    /** Set when the user asked to pair before a meter that isn't bonded was found. */
    private volatile boolean pairNext;

    public static MeterCore get() {
        return core;
    }

    public synchronized void intializePlugin(AndroidBLEManager plugin) {
        this.plugin = plugin;
        meters.clear();
        services.clear();
        requested.clear();
        set.clear();
        values.clear();
        racpKey = null;
        pairNext = false;
    }

    /** The meters the plug-in reported, by address. */
    public synchronized Map<String, String> getMeters() {
        return new LinkedHashMap<>(meters);
    }

    /** The services discovered on the linked meter, each with its characteristics. */
    public synchronized Map<String, List<String>> getServices() {
        return new LinkedHashMap<>(services);
    }

    /** The user asked to pair this meter. */
    public void pairMeter(String address) {
        plugin.connectLeDevice(address, 1);
    }

    /** The user asked to pair a meter: the found one that isn't bonded, else the next one the scan finds. */
    public void pairUnbondedMeter() {
        for (String address : getMeters().keySet()) {
            if (!plugin.CheckMeterPIDisBonded(address)) {
                pairMeter(address);
                return;
            }
        }
        pairNext = true;
    }

    /** The bonding result NativeBridge.notifyBleBondingResult carries: op 1 create, 0 remove; result 0 success. */
    public int notifyBleBondingResult(String address, int op, int result) {
        if (op == 1 && result == 0) {
            AndroidBLEManager.ConnectToDeviceToCompletePairing(address);
        }
        return 0;
    }

    public boolean IsConnectionNeeded(int reason, int cnum, String ceid) {
        synchronized (this) {
            if (!meters.containsKey(ceid)) {
                return false;
            }
        }
        return !plugin.isDeviceConnected();
    }

    public void NotifyBLECommunicationError(int errorCode) {
        AppLogger.error("MeterCore", "BLE communication error " + errorCode);
    }

    /** State 4: found or ready to connect; 5: linked (name marked "*"); 6: link ended. */
    public void notifyDeviceIDandName(String address, String name, int state, int info) {
        synchronized (this) {
            if (state == 4) {
                meters.put(address, name);
            }
        }
        if (state == 4 && plugin.CheckMeterPIDisBonded(address)) {
            plugin.connectLeDevice(address, 0);
        } else if (state == 4 && pairNext) {
            pairNext = false;
            pairMeter(address);
        }
    }

    /** The plug-in's peripheral state (20: Bluetooth off); a new link (5) starts a new discovery. */
    public synchronized void notifyPluginWithPeripheralState(int state) {
        if (state == 5) {
            services.clear();
            requested.clear();
            set.clear();
        }
    }

    public synchronized void notifyServiceDiscovery(String service) {
        services.put(service, new ArrayList<String>());
    }

    public synchronized void notifyCharacteristicDiscovery(String service, String characteristic) {
        if (!services.containsKey(service)) {
            services.put(service, new ArrayList<String>());
        }
        services.get(service).add(characteristic);
    }

    public synchronized boolean isDiscripterSettingRequre(String service, String characteristic, int flag) {
        Integer needed = DESCRIPTORS.get(characteristic);
        if (needed == null || needed != flag) {
            return false;
        }
        requested.add(characteristic);
        if (characteristic.equals(RACP)) {
            racpKey = characteristic;
        }
        return true;
    }

    /** A descriptor write was confirmed; after the last one the stored records are requested (RACP: report all). */
    public void updateNotificationSet(String service, String characteristic) {
        String racp;
        synchronized (this) {
            set.add(characteristic);
            if (racpKey == null || !set.containsAll(requested)) {
                return;
            }
            racp = racpKey;
        }
        plugin.addWriteToPheripheralRequest(racp, new byte[]{0x01, 0x01});
    }

    public synchronized void notifyCharacteristicValueChanged(String service, String characteristic, byte[] value) {
        values.add(value);
    }

    public void onyxLogMessage(int level, String tag, int category, String message) {
        AppLogger.info(tag, level + "," + category + ", " + message);
    }
}
