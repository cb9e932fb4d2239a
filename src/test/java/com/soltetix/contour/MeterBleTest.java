/*
 * Robolectric tests of the meter plug-in over Bluetooth LE, with the shadowed adapter, scanner,
 * devices and GATT playing the meter. setUp grants the scan, connect and location permissions,
 * clears the permission helper's singleton and powers the adapter on. It also has bindService hand
 * back a real BleService binder and makes the scanner report two advertisers, of which only the
 * meter's manufacturer data should count. Each test launches MainActivity through start, then
 * polls with waitFor, which drains the main looper and sleeps so the plug-in's own threads can
 * run. acceptConnects scripts the meter's replies to connects, recordBondResults captures the
 * plug-in's reports, and reflection reaches its singleton and connection thread.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.model.NativeBridge;
import app.util.PermissionHelper;
import middleware.MeterCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The meter over Bluetooth LE, with Robolectric's Bluetooth shadows as the meter. */
@RunWith(RobolectricTestRunner.class)
public class MeterBleTest {

    /**
     * The address the meter advertises under and the key the core lists it by. NAME is the value
     * stored with it.
     */
    static final String METER = "00:11:22:33:44:55";
    static final String NAME = "PortalTest01";
    /**
     * The Client Characteristic Configuration descriptor, 0x2902 in the Bluetooth base UUID.
     */
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    Application app;
    BluetoothAdapter adapter;
    BluetoothDevice meter;
    /**
     * Set by start. tearDown winds the activity down only when a test has started it.
     */
    ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The helper is a static singleton. Clearing it makes this test's activity build a new one
        // against the permissions just granted.
        ReflectionHelpers.setStaticField(PermissionHelper.class, "instance", null);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The plug-in binds BleService; Android would create it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BleService.class),
                Robolectric.buildService(BleService.class).create().get().onBind(new Intent()));
        // This advertiser carries a different company id, so the listing test can show that it is
        // left out.
        advertise("66:77:88:99:AA:BB", "PortalTest02", 0x004C);
        meter = advertise(METER, NAME, 0x0167);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    BluetoothDevice advertise(String address, String name, int company) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Two advertising structures, each written as length, type, data. The first is flags (type
        // 1, value 6). The second is manufacturer data (type 0xFF) of 4 bytes: the company id
        // little-endian, then two zero bytes. For example, 0x0167 becomes 0x67 0x01.
        byte[] advert = {2, 1, 6, 5, (byte) 0xFF, (byte) company, (byte) (company >> 8), 0, 0};
        // Queued on the shadow scanner with RSSI -50 and timestamp 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advert), -50, 0));
        return device;
    }

    void start() {
        // Launched through the package's launch intent, as from the home screen, and taken to the
        // resumed state by setup.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of draining the main looper and sleeping 50 ms, about 20 s in all. The
        // real sleep lets the plug-in's worker threads and the connect threads started by the
        // interceptor move on. The condition is checked once more for the assertion, which is
        // labelled with what.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    @Test
    public void startingThePluginFindsTheMeterAndNotTheOtherDevice() throws Exception {
        start();
        waitFor("meter found", () -> !MeterCore.get().getMeters().isEmpty());
        // Exactly one entry, because the second advertiser's company id keeps it off the map.
        assertEquals(Collections.singletonMap(METER, NAME), MeterCore.get().getMeters());
    }

    @Test
    public void withoutThePermissionsTheScanWaitsUntilTheyAreGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        start();
        // About a second of idling, polled the same way as in waitFor, during which no scan may
        // start.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Request code 1708 comes with empty arrays, so the results themselves carry nothing. The
        // meter is found because the permissions are now granted.
        controller.get().onRequestPermissionsResult(1708, new String[0], new int[0]);
        waitFor("meter found", () -> MeterCore.get().getMeters().containsKey(METER));
    }

    @Test
    public void refusingTheBluetoothPermissionsShowsTheirDialog() {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        start();
        // Whatever the activity asked for last is answered with a denial for each permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
        assertEquals(app.getString(R.string.bluetoothpermissiontitle), title.getText().toString());
    }

    /** The intro tour's "pair now" pairs the found meter that isn't bonded. */
    @Test
    public void pairNowInTheTourBondsTheFoundMeterReportsSuccessAndKeepsIt() throws Exception {
        start();
        List<String> results = recordBondResults();
        waitFor("meter found", () -> MeterCore.get().getMeters().containsKey(METER));
        // Lets the shadow's createBond succeed.
        shadowOf(meter).setCreatedBond(true);

        // Three steps of the intro tour lead to the page holding the it_b47 button.
        for (int step = 0; step < 3; step++) {
            IntroTourTest.next(controller.get());
        }
        controller.get().findViewById(R.id.it_b47).performClick();
        // The shadow's bond state turning bonded is the sign that createBond was called.
        waitFor("createBond called", () -> meter.getBondState() == BluetoothDevice.BOND_BONDED);
        // The bond broadcasts are sent by hand, first none to bonding, then bonding to bonded.
        bondChange(BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDING);
        bondChange(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_BONDED);

        waitFor("bonding result", () -> !results.isEmpty());
        // One report for the meter, with operation 1 and result 0. The address is then kept in the
        // bonded-meters preferences.
        assertEquals(Collections.singletonList(METER + " op=1 result=0"), results);
        assertTrue(app.getSharedPreferences("pref_bonded_meters", Context.MODE_PRIVATE).contains(METER));
    }

    /** Pairing asked for while the meter is connected: the link is closed and a failed result is reported. */
    @Test
    public void pairingAConnectedMeterReportsAFailedResult() throws Exception {
        // Bonded and in the adapter's bonded set before start, so the plug-in connects to it once
        // the activity is launched.
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        AtomicInteger connects = acceptConnects(new ArrayList<>());
        start();
        List<String> results = recordBondResults();
        AndroidBLEManager plugin = ReflectionHelpers.getStaticField(AndroidBLEManager.class, "instance");
        // The first link is dropped when discovery stops on the blank literals (README); the second one stays.
        waitFor("connected again", () -> connects.get() == 2 && plugin.isDeviceConnected());

        // Pairing is asked of the core while the link is up. The plug-in reports -1 for the same
        // operation 1.
        MeterCore.get().pairMeter(METER);
        waitFor("bonding result", () -> !results.isEmpty());
        assertEquals(Collections.singletonList(METER + " op=1 result=-1"), results);
    }

    /** Puts a core logger in place that records each bonding result the plug-in reports. */
    static List<String> recordBondResults() {
        // Results are added on whatever thread the plug-in reports from and are read by waitFor on
        // the test thread, hence the copy-on-write list.
        List<String> results = new CopyOnWriteArrayList<>();
        // A dynamic proxy stands in for the whole NativeBridge. Every call other than the bonding
        // result is ignored.
        DataManager.getInstance().setLogger((NativeBridge) Proxy.newProxyInstance(NativeBridge.class.getClassLoader(),
                new Class<?>[]{NativeBridge.class}, (proxy, method, args) -> {
                    if (method.getName().equals("notifyBleBondingResult")) {
                        results.add(args[0] + " op=" + args[1] + " result=" + args[2]);
                    }
                    // Methods returning int get 0, because a proxy that returns null for a
                    // primitive type throws a NullPointerException. All other methods get null.
                    return method.getReturnType() == int.class ? 0 : null;
                }));
        return results;
    }

    void bondChange(int from, int to) {
        // Sent as an app broadcast carrying the device and the old and new bond states as extras.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, meter)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, from)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, to));
    }

    /** A bonded meter is connected and discovered; sync stops before any descriptor is written (README). */
    @Test
    public void aFoundBondedMeterIsConnectedAndDiscoveredUpToTheBlankLiterals() throws Exception {
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        List<BluetoothGattDescriptor> cccds = new ArrayList<>();
        AtomicInteger connects = acceptConnects(cccds);
        start();

        // Four services as acceptConnects offers them, with 7 characteristics: 4 in 0x1808 and one
        // each in 0x180A, 0x180F and 0x1805.
        waitFor("services discovered", () -> MeterCore.get().getServices().size() == 4);
        assertEquals(7, MeterCore.get().getServices().values().stream().mapToInt(List::size).sum());
        // Discovery failed, so the plug-in reconnects to fetch the UUIDs; no descriptor was written.
        waitFor("second connect", () -> connects.get() == 2);
        for (BluetoothGattDescriptor cccd : cccds) {
            // Every CCCD, from every connect, keeps a null value, so none was written.
            assertNull(cccd.getValue());
        }
    }

    /** Powered off while it waits for the meter's UUIDs, the connection thread ends. */
    @Test
    public void powerOffWhileTheUuidsAreFetchedEndsTheConnectionThread() throws Exception {
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        acceptConnects(new ArrayList<>());
        start();
        // One UUID fetch over SDP shows that the plug-in is now waiting for the meter's UUIDs.
        waitFor("UUIDs asked for", () -> shadowOf(meter).getFetchUuidsWithSdpCount() == 1);
        assertPowerOffEndsTheConnectionThread();
    }

    /** Powered off while it waits for the meter's services, the connection thread ends. */
    @Test
    public void powerOffWhileTheServicesAreDiscoveredEndsTheConnectionThread() throws Exception {
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        // With no services offered, discovery gets no answer and the plug-in is left waiting for
        // it.
        acceptConnects(null);
        start();
        AndroidBLEManager plugin = ReflectionHelpers.getStaticField(AndroidBLEManager.class, "instance");
        waitFor("connected", plugin::isDeviceConnected);
        Thread.sleep(1000);  // the plug-in asks for the services 500 ms after the connect
        assertPowerOffEndsTheConnectionThread();
    }

    static void assertPowerOffEndsTheConnectionThread() throws InterruptedException {
        // The connection thread is the deviceManager field of the plug-in singleton.
        BleDeviceManager manager = ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(AndroidBLEManager.class, "instance"), "deviceManager");
        manager.powerOff();
        // Joined for up to 15 s; a thread still alive after that fails the test.
        manager.join(15000);
        assertFalse(manager.isAlive());
    }

    /** A connect posted as the connection thread starts, before it waits for one, is still made. */
    @Test
    public void aConnectPostedBeforeTheThreadWaitsIsMade() throws Exception {
        AtomicInteger connects = acceptConnects(new ArrayList<>());
        start();
        waitFor("meter found", () -> MeterCore.get().getMeters().containsKey(METER));
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        // A second manager, beside the plug-in's own, bound to the same plug-in.
        BleDeviceManager manager = new BleDeviceManager();
        // holding the manager keeps its new thread from waiting until the connect is posted
        synchronized (manager) {
            // initialize starts the thread, and connect posts METER while this test still holds
            // the manager's monitor.
            manager.initialize(ReflectionHelpers.getStaticField(AndroidBLEManager.class, "instance"), app);
            manager.connect(METER);
        }
        // Exactly one connect shows that the posted request was not lost.
        waitFor("connect", () -> connects.get() == 1);
        // Powered off so that its thread does not outlive the test.
        manager.powerOff();
    }

    /** "Sync meter" in the side menu: a new scan finds the meter, bonded since the last scan, and it is connected. */
    @Test
    public void syncMeterScansAgainAndConnectsTheBondedMeter() throws Exception {
        AtomicInteger connects = acceptConnects(new ArrayList<>());
        start();
        waitFor("meter found", () -> MeterCore.get().getMeters().containsKey(METER));
        // The callback of the first scan, kept so the test can show later that it was stopped.
        ScanCallback scan = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        shadowOf(meter).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(meter));
        // Bonded only after the first scan, so no connect has happened yet.
        assertEquals(0, connects.get());

        ((ListView) controller.get().findViewById(R.id.menu_list)).performItemClick(null, 3, 3);
        waitFor("connect", () -> connects.get() == 1);
        // The first scan's callback is no longer registered with the scanner.
        assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().contains(scan));
        // Discovery stops on the blank literals (README); the plug-in reconnects to fetch the UUIDs.
        waitFor("second connect", () -> connects.get() == 2);
    }

    /**
     * The meter accepts each connect (counted) and offers its services; cccds gets their descriptors.
     * With cccds null it offers none, and a discovery gets no answer.
     */
    AtomicInteger acceptConnects(List<BluetoothGattDescriptor> cccds) {
        AtomicInteger connects = new AtomicInteger();
        // Runs on each connectGatt to the meter. Each connect adds the four services again, so
        // cccds gains five descriptors every time.
        shadowOf(meter).setGattConnectionInterceptor(gatt -> {
            connects.incrementAndGet();
            if (cccds != null) {
                // Property 0x10 is notify and 0x02 is read; 0x28 is indicate plus write.
                shadowOf(gatt).addDiscoverableService(service(0x1808, cccds, 0x2A18, 0x10, 0x2A34, 0x10, 0x2A51, 0x02, 0x2A52, 0x28));
                shadowOf(gatt).addDiscoverableService(service(0x180A, cccds, 0x2A29, 0x02));
                shadowOf(gatt).addDiscoverableService(service(0x180F, cccds, 0x2A19, 0x12));
                shadowOf(gatt).addDiscoverableService(service(0x1805, cccds, 0x2A2B, 0x12));
            }
            // The connection follows 100 ms later on another thread. The device is first marked
            // connected in the manager's GATT list, then the gatt is notified. An interrupt ends
            // the thread without connecting.
            new Thread(() -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
                shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                        .addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, meter);
                shadowOf(gatt).notifyConnection(METER);
            }).start();
        });
        return connects;
    }

    static BluetoothGattService service(int id, List<BluetoothGattDescriptor> cccds, int... characteristics) {
        // characteristics come as pairs of 16-bit UUID and property bits; an odd count would index
        // past the end of the array.
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(characteristics[i]), characteristics[i + 1],
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // A characteristic that can notify (0x10) or indicate (0x20) gets a CCCD, which is
            // also added to cccds. cccds must therefore be non-null whenever such a characteristic
            // is present.
            if ((characteristics[i + 1] & 0x30) != 0) {
                BluetoothGattDescriptor cccd = new BluetoothGattDescriptor(CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE);
                c.addDescriptor(cccd);
                cccds.add(cccd);
            }
            service.addCharacteristic(c);
        }
        return service;
    }

    static UUID uuid(int id) {
        // Places the 16-bit id in the Bluetooth base UUID as four lower-case hex digits. For
        // example, 0x2A18 gives 00002a18-0000-1000-8000-00805f9b34fb.
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }
}
