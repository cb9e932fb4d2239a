/*
 * Creates and removes Bluetooth bonds for a device address on a background thread. It calls the
 * device's `createBond` and `removeBond` methods by reflection, then waits on an `EventWaiter` for
 * integer codes. `onBondEvent` posts those codes from pairing-request and bond-state broadcasts,
 * and the cancel methods post 8 or 9 to cut a wait short. `init` must run before any other call,
 * since it creates the event waiter and the `Locker` that lets only one create or remove task run
 * at a time. `bondMode`, `attempt` and the per-attempt step states are written by the worker
 * thread and read by the broadcast callback. Outcomes go back through
 * `AndroidBLEManager.fromBond_SendResultsToMainActivity`.
 */
package com.soltetix.contour;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;

import app.util.AppLogger;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Vector;

public class BondManager implements ActivityCallbacks
{
    /**
     * Passed to `AppLogger` with every log line; set by `init`.
     */
    private Object logContext = null;
    /**
     * Held as `Object` and cast to `AndroidBLEManager` at each use; every helper that uses it does
     * nothing while it is null.
     */
    private Object bleManager = null;
    /**
     * Only one create or remove task may hold it; `onBondEvent` also reads its state to judge
     * event order.
     */
    private Locker locker = null;
    /**
     * Carries event codes from `onBondEvent` and the cancel methods to whichever wait the worker
     * thread is in.
     */
    private EventWaiter eventSelector = null;
    private BluetoothGatt gatt = null;
    /**
     * 1-based count of `createBond` tries in the current create task, 0 outside the pairing loop.
     * It picks the step slot `recordStepState` writes and is printed in broadcast logs.
     */
    private int attempt = 0;
    /**
     * Set only after a create task ends with a bond.
     */
    private String lastBondedAddress = "";
    /**
     * 0 idle, 1 creating, 2 removing. It chooses the log prefix and how `onBondEvent` words a
     * BOND_NONE transition, and the start methods set it back to 0 after each task.
     */
    private int bondMode = 0;
    /**
     * The five step fields hold the reason extra of the BOND_NONE broadcast seen during attempts 1
     * to 5; `allStatesMatch` compares them.
     */
    private int step1State = 0;
    private int step2State = 0;
    private int step3State = 0;
    private int step4State = 0;
    private int step5State = 0;

    /**
     * Code 9 makes `waitForPairing` return 3 (stop). During the delay between attempts, though,
     * only 8 ends the pairing loop.
     */
    public boolean cancelPairingWait()
    {
        eventSelector.postEvent(9);
        return true;
    }

    /**
     * Code 8 stops a pairing wait, ends the delay between attempts and makes `removeBondOnce`
     * return 8.
     */
    public boolean abortPairing()
    {
        eventSelector.postEvent(8);
        return true;
    }

    // Returns 0 or -1 for the createBond call, 4 when no device could be resolved
    private int createBondReflective(String adr)
    {
        String errMsg;
        BluetoothDevice dev = null;
        BluetoothAdapter adapt = null;
        // Each lookup step swallows runtime exceptions, so any failure leaves `adapt` or `dev`
        // null and ends in the shared error log and a return of 4.
        try { adapt = BluetoothAdapter.getDefaultAdapter(); } catch (RuntimeException re) {}
        if ( adapt == null )
        {
            errMsg = "BLE, ERROR, createBond(), Get default adapter failed";
        }
        else
        {
            boolean adrMatch = false;
            try { adrMatch = BluetoothAdapter.checkBluetoothAddress(adr); } catch (RuntimeException re) {}
            if ( ! adrMatch )
            {
                errMsg = "BLE, ERROR, createBond() Verify address failed";
            }
            else
            {
                try { dev = adapt.getRemoteDevice(adr); }  catch (RuntimeException re) {}
                if ( dev != null )
                {
                    int ret = -1;
                    try
                    {
                        // `createBond` is reached by reflection; its boolean result comes back
                        // boxed and is unboxed below.
                        Method method = dev.getClass().getMethod("createBond");
                        if ( method == null )
                        {
                            logBondEvent(adr, "BLE, ERROR, createBond(), Method object is NULL");
                        }
                        else
                        {
                            boolean ok = (Boolean)method.invoke(dev);
                            ret = ok ? 0 : -1;
                        }
                    }
                    catch (Exception ex)
                    {
                        // Any exception from the lookup, the access or the call leaves `ret` at
                        // -1.
                        logBondEvent(adr, "BLE, ERROR, createBond(), Invoke Exception");
                    }
                    // Returns before the shared error log, so only address-resolution failures log
                    // `errMsg` and return 4.
                    return ret;
                }
                errMsg = "BLE, ERROR, createBond(), Get remote device failed";
            }
        }
        logBondEvent(adr, errMsg);
        return 4;
    }

    // Returns 0 or -1 for the removeBond call, 4 when no device could be resolved
    private int removeBondReflective(String adr)
    {
        String errMsg;
        BluetoothDevice dev = null;
        BluetoothAdapter adapt = null;
        // Uses the same resolution steps as `createBondReflective`; only the reflected method name
        // and the messages differ.
        try { adapt = BluetoothAdapter.getDefaultAdapter(); } catch (RuntimeException re) {}
        if ( adapt == null )
        {
            errMsg = "BLE, ERROR, removeBond(), Get default adapter failed";
        }
        else
        {
            boolean adrMatch = false;
            try { adrMatch = BluetoothAdapter.checkBluetoothAddress(adr); } catch (RuntimeException re) {}
            if ( ! adrMatch )
            {
                errMsg = "BLE, ERROR, removeBond() Verify address failed";
            }
            else
            {
                try { dev = adapt.getRemoteDevice(adr); }  catch (RuntimeException re) {}
                if ( dev != null )
                {
                    int ret = -1;
                    try
                    {
                        Method method = dev.getClass().getMethod("removeBond");
                        if ( method == null )
                        {
                            logBondEvent(adr, "BLE, ERROR, removeBond(), Method object is NULL");
                        }
                        else
                        {
                            boolean ok = (Boolean)method.invoke(dev);
                            ret = ok ? 0 : -1;
                        }
                    }
                    catch (Exception ex)
                    {
                        // As in the create path, an exception leaves `ret` at -1 rather than 4.
                        logBondEvent(adr, "BLE, ERROR, removeBond(), Exception");
                    }
                    return ret;
                }
                errMsg = "BLE, ERROR, removeBond(), Get remote device failed";
            }
        }
        logBondEvent(adr, errMsg);
        return 4;
    }

    /**
     * Returns the device name, or "" when the adapter, address or device lookup fails.
     * `logBondEvent` calls it for every message, so a bad address also adds this method's own
     * error line first.
     */
    private String getDeviceNameByAddress(String adr)
    {
        String errMsg;
        BluetoothDevice dev = null;
        BluetoothAdapter adapt = null;
        try { adapt = BluetoothAdapter.getDefaultAdapter(); } catch (RuntimeException re) {}
        if ( adapt == null )
        {
            errMsg = "BLE, ERROR, getDeviceName(), getDefaultAdapter() failed";
        }
        else
        {
            boolean adrMatch = false;
            try { adrMatch = BluetoothAdapter.checkBluetoothAddress(adr); } catch (RuntimeException re) {}
            if ( ! adrMatch )
            {
                errMsg = "BLE, ERROR, getDeviceName(), Verify address failed";
            }
            else
            {
                try { dev = adapt.getRemoteDevice(adr); }  catch (RuntimeException re) {}
                if ( dev != null )
                {
                    return getDeviceName2(dev);
                }
                errMsg = "BLE, ERROR, getDeviceName(), getRemoteDevice() failed";
            }
        }
        // logBondEvent would look the name up again
        logMessage(errMsg);
        return "";
    }

    /**
     * Returns "" for a null device, a null name or a runtime exception from `getName`, so callers
     * can concatenate without null checks.
     */
    private String getDeviceName2(BluetoothDevice dev)
    {
        String name = "";
        if ( dev != null )
        {
            try
            {
                String devName = dev.getName();
                if ( devName != null )
                {
                    name = devName;
                }
            }
            catch (RuntimeException re) { }
        }
        return name;
    }

    /**
     * Builds "<prefix><name>, <msg>, " plus `threadInfo`; a message already ending in ", " gets no
     * second separator. For example, with bondMode 1 and msg "WAIT_TIMEDOUT, attempt=2" the line
     * is "CreateBond, <name>, WAIT_TIMEDOUT, attempt=2, [pid:tid,...]".
     */
    private void logBondEvent(String adr, String msg)
    {
        String opCodeStr = "";
        if ( bondMode == 1 )
        {
            opCodeStr = "CreateBond, ";
        }
        else if ( bondMode == 2 )
        {
            opCodeStr = "RemoveBond, ";
        }
        else
        {
            opCodeStr = "BLE, ";
        }
        String dev = getDeviceNameByAddress(adr);
        dev = dev+", ";
        String outStr = opCodeStr + dev;
        if ( msg.endsWith(", ") )
        {
            outStr = outStr + msg;
        }
        else
        {
            outStr = outStr + msg + ", ";
        }
        AppLogger.logErrorToFile(logContext,outStr + LogFormat.threadInfo());
    }

    /**
     * Writes the text as given, with no prefix and no device-name lookup, adding ", " only if it
     * is missing.
     */
    private void logMessage(String message)
    {
        String outStr = message;
        if ( outStr.endsWith(", ") == false )
        {
            outStr = outStr + ", ";
        }
        AppLogger.logErrorToFile(logContext,outStr + LogFormat.threadInfo());
    }

    /**
     * Used for broadcast events, where the device object is already in hand. The name passes
     * through `stripAppName`, and a null device is logged as "<meter>".
     */
    private void logDeviceEvent(BluetoothDevice dev, String msg)
    {
        String opCodeStr;
        String suffix = ", ";
        if ( msg.endsWith(", ") == false ) { msg = msg + suffix; }
        if ( bondMode == 1 )
        {
            opCodeStr = "CreateBond, ";
        }
        else if ( bondMode == 2 )
        {
            opCodeStr = "RemoveBond, ";
        }
        else
        {
            opCodeStr = "BLE, ";
        }
        String deviceName = LogFormat.stripAppName(getDeviceName2(dev));
        if ( dev == null )
        {
            // No device: log a placeholder name
            AppLogger.logErrorToFile(logContext, opCodeStr + "<meter>, " + msg + LogFormat.threadInfo());
        }
        else
        {
            // The name is followed by `suffix` and then the message, which was already made to end
            // in ", ".
            AppLogger.logErrorToFile(logContext, opCodeStr + deviceName + suffix + msg + LogFormat.threadInfo());
        }
    }

    private void sleep(long msec)
    {
        // An interrupt ends the pause early; it is caught and not passed on.
        try { Thread.sleep(msec); } catch (Exception ex) { }
    }

    /**
     * Returns the platform bond state, or 0 on any failure. Since 0 matches no bond-state
     * constant, `runCreateBond` then treats the device as not bonded and skips removing an old
     * bond.
     */
    private int getBondState2(String adr)
    {
        BluetoothAdapter adapter;
        try
        {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if ( adapter == null ) { return 0; }
        }
        catch (RuntimeException re)
        {
            logMessage("getBondState(), getDefaultAdapter, RuntimeException");
            return 0;
        }

        boolean match;
        try
        {
            match = BluetoothAdapter.checkBluetoothAddress(adr);
        }
        catch (RuntimeException re)
        {
            logMessage("getBondState(), checkBluetoothAddress, RuntimeException");
            return 0;
        }
        if ( match )
        {
            BluetoothDevice dev;
            try
            {
                dev = adapter.getRemoteDevice(adr);
            }
            catch (RuntimeException re)
            {
                logMessage("getBondState(), checkBluetoothAddress, RuntimeException");
                return 0;
            }
            if ( dev != null )
            {
                return dev.getBondState();
            }
            return 0;
        }
        else
        {
            logMessage("getBondState(), Bad Address, dev=" + adr);
        }
        return 0;
    }

    /**
     * Runs on the thread started by `createBondAsync`. If the lock is held, it only logs: no
     * result is reported for this request.
     */
    private void startCreateBond(final String adr)
    {
        if ( Thread.currentThread().getPriority() != Thread.NORM_PRIORITY )
        {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        boolean lockOK = locker.acquire();
        if ( lockOK == false )
        {
            logBondEvent(adr, "DEVBOND, Error, Task is already in progress: CreateBond");
        }
        else
        {
            runCreateBond(adr);
            // `bondMode` is cleared before the lock is released, so broadcasts after the task are
            // worded as idle events.
            bondMode = 0;
            locker.release();
        }
    }

    /**
     * Returns -1 only when the removeBond call itself fails, and 8 when the wait was canceled. A
     * removal that never confirms within 10.1 s still returns 0 after logging a failure.
     */
    private int removeBondOnce(String adr)
    {
        // The queue is flushed before the `removeBond` call, so that the wait below sees codes
        // posted after this point.
        eventSelector.flush();

        int ret = removeBondReflective(adr);
        logMessage(LogFormat.onLabel("RemoveBond,")+"Dev="+adr);

        if ( ret != 0 )
        {
            logMessage(LogFormat.doneLabel("RemoveBond,")+"Dev="+adr+", call to removeBond failed, "+
                    LogFormat.resultLabel(ret)+", "+
                    LogFormat.retryLabel(1));
            return -1;
        }

        ret = -1;

        Vector<Integer> eventVector = new Vector<>();
        eventVector.add(1);
        eventVector.add(8);
        eventVector.add(9);
        // Waits up to 10.1 s for BOND_NONE (1) or a cancel code (8 or 9); any other result leaves
        // `ret` at -1.
        int waitStatus = eventSelector.waitForEvent(eventVector, 10100);

        if ( waitStatus == 1 )
        {
            // Pauses 500 ms after the removal is confirmed, before pairing starts.
            sleep(500);
            ret = 0;
        }

        logMessage(LogFormat.doneLabel("RemoveBond,") + "Dev=" + adr + ", "+ LogFormat.resultLabel(ret) + ", "+
                (ret==0?"( bond removed! ), ":"( remove failed ), ")+
                LogFormat.retryLabel(1));
        // A timeout and code 9 both yield 0 here, so `runCreateBond` goes on to pair anyway.
        return (waitStatus == 8) ? 8 : 0;
    }

    /**
     * Formats the elapsed milliseconds as if they were a date, using the minute and second fields.
     * For example, 75250 ms gives minutes "1" and seconds "15.250", so the result is
     * "duration=(1min,15.250sec), ". When the minute field is "0", it is omitted.
     */
    private String formatDuration(long msec)
    {
        String outstr = "err";
        try
        {
            String minutes = new SimpleDateFormat("m").format(msec);
            SimpleDateFormat formatter = new SimpleDateFormat("s.SSS");
            String seconds = formatter.format(msec);
            outstr = "duration=("+(minutes.equalsIgnoreCase("0")? "": minutes+"min,")+seconds+"sec), ";
        }
        catch (RuntimeException re) {}
        return outstr;
    }

    private void stopSync()
    {
        AndroidBLEManager mgr = null;
        if ( bleManager != null )
        {
            mgr = (AndroidBLEManager)bleManager;
            mgr.fromBond_stopSyncIfActive();
        }
    }

    private boolean isDeviceConnected()
    {
        boolean connected = false;
        if ( bleManager != null )
        {
            connected = ((AndroidBLEManager)bleManager).isDeviceConnected();
        }
        return connected;
    }

    private void disconnectDevice()
    {
        if ( bleManager != null )
        {
            ((AndroidBLEManager)bleManager).disconnectLeDevice();
        }
    }

    private void enableScan(boolean en)
    {
        if ( bleManager != null )
        {
            AndroidBLEManager mgr = (AndroidBLEManager)bleManager;
            mgr.EnableScan(en);
        }
    }

    /**
     * Turns scanning off, starts the extended scan, then pauses 500 ms before bonding continues.
     */
    private void restartScan()
    {
        if ( bleManager != null )
        {
            AndroidBLEManager mgr = (AndroidBLEManager)bleManager;
            mgr.EnableScan(false);
            mgr.startLeScanEx();
            sleep(500);
        }
    }

    /**
     * `op` is 1 for create and 0 for remove; `result` is 0 for success and -1 for failure. Only
     * the remove path passes a device name.
     */
    private void reportBondResult(int op, int result, String adr, String name)
    {
        AndroidBLEManager mgr = null;
        if ( bleManager != null )
        {
            mgr = (AndroidBLEManager)bleManager;
            mgr.fromBond_SendResultsToMainActivity(op,result,adr,name);
        }
    }

    /**
     * Cycles the adapter only when all five attempts recorded the same reason, and that reason is
     * 1, 2 or 4.
     */
    private void resetAdapterIfStuck()
    {
        if ( allStatesMatch() == false )
        {
            return;
        }
        resetBluetoothAdapter();
    }

    /**
     * Attempt 0 (the removal phase before the pairing loop) and attempts above 5 write nothing.
     */
    private void recordStepState(int st)
    {
        if ( attempt == 1 )
        {
            step1State = st;
        }
        else if ( attempt == 2 )
        {
            step2State = st;
        }
        else if ( attempt == 3 )
        {
            step3State = st;
        }
        else if ( attempt == 4 )
        {
            step4State = st;
        }
        else if ( attempt == 5 )
        {
            step5State = st;
        }
    }

    /**
     * A slot still at 0 fails every branch, so a run where any attempt saw no BOND_NONE broadcast
     * never triggers an adapter reset.
     */
    private boolean allStatesMatch()
    {
        if ( step1State == 1 )
        {
            if ( (step2State == 1) &&
                    (step3State == 1) &&
                    (step4State == 1) &&
                    (step5State == 1) )
            {
                return true;
            }
        }
        else if ( step1State == 2 )
        {
            if ( (step2State == 2) &&
                    (step3State == 2) &&
                    (step4State == 2) &&
                    (step5State == 2) )
            {
                return true;
            }
        }
        else if ( step1State == 4 )
        {
            if ( (step2State == 4) &&
                    (step3State == 4) &&
                    (step4State == 4) &&
                    (step5State == 4) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Cleared at the start of each create task, so reasons from an earlier task cannot take part
     * in the match.
     */
    private void resetStates()
    {
        step1State = 0;
        step2State = 0;
        step3State = 0;
        step4State = 0;
        step5State = 0;
    }

    /**
     * Does nothing when the adapter is missing or already off; otherwise it disables the adapter,
     * waits 500 ms and enables it again.
     */
    private void resetBluetoothAdapter()
    {
        BluetoothAdapter adapt;
        adapt = BluetoothAdapter.getDefaultAdapter();
        if ( adapt != null )
        {
            if ( adapt.isEnabled() )
            {
                adapt.disable();
                sleep(500);
                adapt.enable();
            }
        }
    }

    // Returns 0 or 1 when bonded, 2 to retry, 3 to stop, 4 when the bond call failed.
    // Wait results -1 and -2 mean that no awaited event arrived.
    private int waitForPairing(String adr, int attempt)
    {
        // The queue is flushed before each `createBond` call, so codes left from earlier waits do
        // not count for this attempt.
        eventSelector.flush();
        int ret = createBondReflective(adr);
        if ( ret == 4 )
        {
            return 4;
        }
        // Stage one waits up to 35.1 s. Code 3 means bonded and code 1 means the bond attempt
        // ended. Codes 2 (bonding) and 5 (pairing request) move on to stage two.
        ret = waitForBondEvents(35100);
        if ((ret == -1) || (ret == -2))
        {
            logBondEvent(adr, "WAIT_TIMEDOUT, attempt=" + attempt);
            return 2;
        }
        if ( ret == 8 )
        {
            logBondEvent(adr, "WAIT_CANCELED, ( pairing was canceled ), attempt=" + attempt);
            return 3;
        }
        if ( ret == 9 )
        {
            logBondEvent(adr, "WAIT_STOPED, ( pairing was stopped ), attempt=" + attempt);
            return 3;
        }
        if ( ret == 3 )
        {
            logBondEvent(adr, "EVENT_BONDED, ( already paired! ), attempt=" + attempt);
            return 1;
        }
        if ( ret == 1 )
        {
            // BOND_NONE before any bonding progress counts as a failed attempt to retry.
            return 2;
        }
        // Stage two allows 60.1 s, for example while a PIN is entered. A second 2 or 5 moves on to
        // stage three, and 3 finishes with 0.
        ret = waitForRemoveEvents(60100);
        if ((ret == -1) || (ret == -2))
        {
            logBondEvent(adr, "WAIT_TIMEDOUT, attempt=" + attempt);
            return 2;
        }
        if ( ret == 8 )
        {
            logBondEvent(adr, "WAIT_CANCELED, ( pairing was canceled ), attempt=" + attempt);
            return 3;
        }
        if ( ret == 9 )
        {
            logBondEvent(adr, "WAIT_STOPED, ( pairing was stopped ), attempt=" + attempt);
            return 3;
        }
        if ( ret == 1 )
        {
            return 2;
        }
        if ( ret == 3 )
        {
            return 0;
        }
        // Stage three leaves out code 2. Here BOND_NONE (1) stops the task rather than retrying,
        // and a further pairing request (5) falls through to a retry.
        ret = waitForFailureEvents(60100);
        if ( ret == -1 || (ret == -2) )
        {
            logBondEvent(adr, "WAIT_TIMEDOUT, attempt=" + attempt);
            return 2;
        }
        if ( ret == 8 )
        {
            logBondEvent(adr, "WAIT_CANCELED, ( pairing was canceled ), attempt=" + attempt);
            return 3;
        }
        if ( ret == 9 )
        {
            logBondEvent(adr, "WAIT_STOPED, ( pairing was stopped ), attempt=" + attempt);
            return 3;
        }
        if ( ret == 1 )
        {
            return 3;
        }
        if ( ret == 3 )
        {
            return 0;
        }
        return 2;
    }

    // Event codes posted by onBondEvent: 1 bond none, 2 bonding, 3 bonded, 4 other, 5 pairing request;
    // 8 and 9 are posted to stop a wait
    private int waitForBondEvents(int timeoutMS)
    {
        Vector<Integer> eventVector = new Vector<>();
        eventVector.add(1);
        eventVector.add(2);
        eventVector.add(3);
        eventVector.add(5);
        eventVector.add(8);
        eventVector.add(9);
        return eventSelector.waitForEvent(eventVector, timeoutMS);
    }

    /**
     * Listens for the same codes as `waitForBondEvents`; only its use as stage two differs.
     */
    private int waitForRemoveEvents(int timeoutMS)
    {
        Vector<Integer> eventVector = new Vector<>();
        eventVector.add(1);
        eventVector.add(2);
        eventVector.add(3);
        eventVector.add(5);
        eventVector.add(8);
        eventVector.add(9);
        return eventSelector.waitForEvent(eventVector, timeoutMS);
    }

    /**
     * Code 2 is left out, so a repeated BONDING broadcast does not end this wait.
     */
    private int waitForFailureEvents(int timeoutMS)
    {
        Vector<Integer> eventVector = new Vector<>();
        eventVector.add(1);
        eventVector.add(3);
        eventVector.add(5);
        eventVector.add(8);
        eventVector.add(9);
        return eventSelector.waitForEvent(eventVector,timeoutMS);
    }

    /**
     * Serves as an interruptible delay between pairing attempts; a timeout returns a negative
     * value.
     */
    private int waitForCancelEvents(int timeoutMS)
    {
        Vector<Integer> eventVector = new Vector<>();
        eventVector.add(8);
        eventVector.add(9);
        return eventSelector.waitForEvent(eventVector,timeoutMS);
    }

    /**
     * Drives one create task and always returns 0; the outcome goes out through
     * `reportBondResult`.
     */
    private int runCreateBond(final String adr)
    {
        int ret = 0;
        boolean abortCondition = false;
        bondMode = 1;
        int subTry = 0;
        attempt = 0;
        // Stop meter sync & disconnect from meter
        abortCondition = isDeviceConnected();
        stopSync();
        disconnectDevice();
        if ( abortCondition )
        {
            logMessage("CreateBond, Dev=" + adr + ", PAIRING_STOPPED, ( App is closing active connection )");
            reportBondResult(1, -1, adr, "");
            return 0;
        }
        // Restart scan
        restartScan();
        // Reset sequence
        resetStates();
        // Prepare timers
        LogFormat.setLastDevice(adr);
        long startTime = System.currentTimeMillis();
        logMessage(LogFormat.onLabel("CreateBond,") + "Dev=" + adr);
        // An existing bond is removed first, with `bondMode` 2 so that its logs read as
        // RemoveBond.
        int oldBondState = getBondState2(adr);
        if ( oldBondState == BluetoothDevice.BOND_BONDED )
        {
            bondMode = 2;
            ret = removeBondOnce(adr);
            if ( ret == 8 )
            {
                logMessage("CreateBond, Dev=" + adr + ", PAIRING_CANCELED, ( pairing was canceled )");
                enableScan(true);
                reportBondResult(1, -1, adr, "");
                return 0;
            }
            // Here `ret` can only be -1, meaning the `removeBond` call itself failed. The task
            // then reports success (0), so the caller keeps using the existing bond.
            if ( ret != 0 )
            {
                long endTimeB = System.currentTimeMillis();
                logMessage(LogFormat.doneLabel("CreateBond,")+"Dev="+adr+", "+
                        LogFormat.resultLabel(-1)+", "+
                        "( bond failed ), "+
                        LogFormat.retryLabel(attempt)+", "+
                        formatDuration(endTimeB - startTime));
                logMessage("CreateBond, Remove old bond failed, App will try to use this bond to sync with meter");
                sleep(500);
                reportBondResult(1, 0, adr, "");
                return 0;
            }
        }
        // The loop's time limits are measured from this point, after any removal.
        long tryBondLoopStartTime = System.currentTimeMillis();
        bondMode = 1;
        int maxPairings = 5; // Max attempts
        int i;
        for (i = 0; i < maxPairings; i++)
        {
            subTry++;
            attempt = attempt + 1;
            // Per the codes of `waitForPairing`, 0 and 1 mean bonded and 3 means stopped; 2 and 4
            // go around again.
            ret = waitForPairing(adr, subTry);
            // Exit on any result other than "bond failed"
            if ((ret == 0) || (ret == 1) || (ret == 3))
            {
                break;
            }
            // Detect timeout condition
            if ( i > 0 )
            {
                long latestTimeBLE = System.currentTimeMillis();
                long skewTime = latestTimeBLE - tryBondLoopStartTime;
                if (i == 1)
                {
                    if ( skewTime > 40000 )
                    {
                        break;
                    }
                }
                else if ( skewTime > 52000 )
                {
                    break;
                }
            }
            // Loop delay
            int cancelCheckDelay = subTry * 1000;
            if ( cancelCheckDelay < 2000 ) { cancelCheckDelay = 2000; }
            int cancelStatus = waitForCancelEvents(cancelCheckDelay);
            // Only code 8 ends the loop here; code 9 just ends this delay early.
            if ( cancelStatus == 8 )
            {
                logMessage("CreateBond, Dev=" + adr + ", PAIRING_CANCELED, ( pairing was canceled )");
                break;
            }
        }
        boolean bondOK = ((ret == 0) || (ret == 1))?true:false;
        // Check & reset adapter
        if ( (bondOK == false) && (i == maxPairings) )
        {
            resetAdapterIfStuck();
        }
        // Exit
        int status = bondOK? 0:-1;
        long endTime = System.currentTimeMillis();
        logMessage(LogFormat.doneLabel("CreateBond,") + "Dev=" + adr + ", " + LogFormat.resultLabel(status) + ", " +
                (bondOK ? "( bond created! ), " : "( bond failed ), ") +
                LogFormat.retryLabel(attempt) + ", " +
                formatDuration(endTime - startTime));

        int finishStatus = 0;
        if ( (status != 0) || (bondOK == false) )
        {
            finishStatus = -1;
        }
        // On success it pauses 1 s and records the address; on failure it turns scanning back on.
        if ( finishStatus == 0 )
        {
            sleep(1000);
            lastBondedAddress = adr;
        }
        if ( finishStatus == -1 )
        {
            enableScan(true);
        }
        reportBondResult(1, finishStatus, adr, "");
        return 0;
    }

    /**
     * Follows the same pattern as `startCreateBond`: a second request while a task runs is logged
     * and dropped without a result.
     */
    private void startRemoveBond(final String adr)
    {
        if ( Thread.currentThread().getPriority() != Thread.NORM_PRIORITY )
        {
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
        }
        boolean lockOK = locker.acquire();
        if ( lockOK == false )
        {
            logBondEvent(adr, "DEVBOND, Error, Task is already in progress: RemoveBond");
        }
        else
        {
            removeBondAndWait(adr);
            bondMode = 0;
            locker.release();
        }
    }

    /**
     * Stops sync but does not disconnect. The name is read before removal while the device lookup
     * still succeeds, and a failed `removeBond` call returns without reporting.
     */
    private int removeBondAndWait(String adr)
    {
        int status = -1;
        int waitStatus;
        int ret = 0;

        stopSync();
        LogFormat.setLastDevice(adr);
        String dev = getDeviceNameByAddress(adr);
        bondMode = 2;
        attempt = 0;
        eventSelector.flush();
        attempt = attempt + 1;
        ret = removeBondReflective(adr);
        logMessage(LogFormat.onLabel("RemoveBond,")+"Dev="+adr);
        if ( ret != 0 )
        {
            logMessage(LogFormat.doneLabel("RemoveBond,")+"Dev="+adr+", call to ble_method_removeBond failed, "+
                    LogFormat.resultLabel(ret)+", "+
                    LogFormat.retryLabel(1));
            return 0;
        }

        status = -1;

        Vector<Integer> eventVector = new Vector<>();
        eventVector.add(1);
        eventVector.add(8);
        eventVector.add(9);
        // Only a BOND_NONE broadcast within 10.1 s counts as success; a timeout or cancel code
        // reports -1.
        waitStatus = eventSelector.waitForEvent(eventVector, 10100);
        if ( waitStatus == 1 )
        {
            status = 0;
        }
        sleep(50);
        logMessage(LogFormat.doneLabel("RemoveBond,")+"Dev="+adr+", "+
                LogFormat.resultLabel(status)+", "+
                (status==0?"( bond removed! ), ":"( remove failed ), ")+
                LogFormat.retryLabel(1));
        reportBondResult(0, status, adr, dev);
        return 0;
    }

    /**
     * `applyOp` is synchronized, so testing and setting the flag happen as one step and two tasks
     * cannot both acquire. `release` clears the flag for any caller.
     */
    static class Locker
    {
        private final byte LOCK = 1;
        private final byte UNLOCK = 0;
        private final byte CHECK = 2;

        private boolean locked = false;

        private void lock()
        {
            locked = true;
        }

        private void unlock()
        {
            locked = false;
        }

        private boolean isLocked()
        {
            return locked;
        }

        private synchronized boolean applyOp(byte op)
        {
            if ( op == LOCK )
            {
                if ( isLocked() )
                {
                    return false;
                }
                lock();
                return true;
            }
            if ( op == UNLOCK )
            {
                unlock();
                return true;
            }
            if ( op == CHECK )
            {
                return isLocked();
            }
            return false;
        }

        public boolean acquire()
        {
            // The literals 1, 2 and 0 passed to `applyOp` match `LOCK`, `CHECK` and `UNLOCK`.
            return applyOp((byte)1);
        }

        public boolean checkLocked()
        {
            return applyOp((byte)2);
        }

        public boolean release()
        {
            return applyOp((byte)0);
        }
    }

    /**
     * Static string builders shared by all log lines; `lastDevice` is process-wide static state
     * that `setLastDevice` overwrites for each task.
     */
    static class LogFormat
    {
        static String lastDevice;

        static String attemptLabel(int num)
        {
            String attemptNum = "attempt=" + num +", ";
            return  attemptNum;
        }

        /**
         * Values of 1 or less (including attempt 0) print "attempt_count=1"; for example, 3 prints
         * "retry=( 3 )".
         */
        static String retryLabel(int num)
        {
            String retryStr = "";
            if ( num <= 1 )
            {
                retryStr = "attempt_count=1";
            }
            else
            {
                retryStr = "retry=( " + num +" )";
            }
            return retryStr;
        }

        /**
         * Removes each listed name from a device name, and a null name gives "". `replaceAll`
         * treats the listed name as a regular expression.
         */
        static String stripAppName(String s)
        {
            String names[] = new String[]{"Contour"};
            if ( s == null ) { return ""; }
            for ( String name : names )
            {
                if ( s.contains(name) )
                {
                    s = s.replaceAll(name, "");
                }
            }
            return s;
        }

        /**
         * A missing reason extra defaults to -1 and prints "-1, " with no label; for example, 19
         * prints "reason=19, ".
         */
        static String reasonLabel(int reason)
        {
            String rString = (reason < 0)?"":"reason=";
            return rString + reason + ", ";
        }

        /**
         * Anything other than 0 or -1 is printed raw. For example, 4 from a failed address
         * resolution prints "result=4-UNKNOWN".
         */
        static String resultLabel(int result)
        {
            String rString = "";
            if ( result == 0 )
            {
                rString = "result=OK";
            }
            else if ( result == -1 )
            {
                rString = "result=FAILED";
            }
            else
            {
                rString = "result=" + result + "-UNKNOWN";
            }
            return rString;
        }

        private static String stateName(int n)
        {
            String s = "";
            if ( n == BluetoothDevice.BOND_NONE )
            {
                s = "BOND_NONE";
            }
            else if ( n == BluetoothDevice.BOND_BONDING )
            {
                s = "BONDING";
            }
            else if ( n == BluetoothDevice.BOND_BONDED )
            {
                s = "BONDED";
            }
            else
            {
                s = "UNKNOWN_ST_" + n;
            }
            return s;
        }

        /**
         * For example, BONDING to BOND_NONE gives "BONDING->BOND_NONE, ", and a missing state
         * extra (-1) gives "UNKNOWN_ST_-1".
         */
        static String transitionLabel(int oldstate, int newstate)
        {
            String tStr = stateName(oldstate)+"->"+stateName(newstate)+", ";
            return tStr;
        }

        static void setLastDevice(String adr)
        {
            LogFormat.lastDevice = adr;
        }

        static String doneLabel(String op)
        {
            String label = op + " Done, ";
            return label;
        }

        static String onLabel(String op)
        {
            String label = op + " On, ";
            return label;
        }

        /**
         * Produces "[pid:tid,nativePriority,F=javaThreadId,javaPriority]", or ", ( no info )" if a
         * runtime exception occurs.
         */
        static String threadInfo()
        {
            String result = ", ( no info )";
            try
            {
                result = "[" + android.os.Process.myPid() + ":" + android.os.Process.myTid() +
                        "," + android.os.Process.getThreadPriority(android.os.Process.myTid()) +
                        ",F=" + Thread.currentThread().getId() +
                        "," + Thread.currentThread().getPriority() +
                        "]";
            }
            catch (RuntimeException re)
            {
            }
            return result;
        }
    }

    /**
     * Broadcast callback running outside the worker thread. Every path posts exactly one code: 5
     * for a pairing request, 1, 2 or 3 for BOND_NONE, BONDING or BONDED, and 4 for anything else,
     * including null input.
     */
    public void onBondEvent(Context context, Intent intent)
    {
        if ( intent == null )
        {
            logDeviceEvent(null, "BLE, ERROR, Event Intent object is NULL");
            eventSelector.postEvent(4);
            return;
        }
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String action = intent.getAction();
        if ( action == null )
        {
            logDeviceEvent(device, "BLE, ERROR, Event action string is NULL");
            eventSelector.postEvent(4);
            return;
        }
        int intentFlags = intent.getFlags();
        int pairingVar = intent.getIntExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT,-1);
        // The reason extra is read by its literal key, and its value is what `recordStepState`
        // stores.
        int reason = intent.getIntExtra("android.bluetooth.device.extra.REASON",-1);
        int newstate = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
        int oldstate = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

        if ( action.equals(BluetoothDevice.ACTION_PAIRING_REQUEST) )
        {
            logDeviceEvent(device, LogFormat.attemptLabel(attempt) + "BONDING->PAIRING_REQUEST, ( pin entry )");
            eventSelector.postEvent(5);
        }
        else if ( action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED) )
        {
            String outMsg;
            if ( newstate == BluetoothDevice.BOND_NONE )
            {
                if ( oldstate == BluetoothDevice.BOND_BONDING )
                {
                    if ( bondMode == 0 )
                    {
                        outMsg = LogFormat.transitionLabel(oldstate,newstate) + LogFormat.reasonLabel(reason);
                    }
                    else
                    {
                        outMsg = LogFormat.attemptLabel(attempt) + LogFormat.transitionLabel(oldstate,newstate) + "Failed, " + LogFormat.reasonLabel(reason);
                    }
                }
                else
                {
                    if ( bondMode == 0 )
                    {
                        // An idle removal of an existing bond is logged here with extra intent
                        // details. `outMsg` is then emptied so the shared log below does not
                        // repeat it.
                        if ( oldstate == BluetoothDevice.BOND_BONDED )
                        {
                            outMsg = LogFormat.transitionLabel(oldstate,newstate) + "Device bond was removed, pv=" + pairingVar + ", f=" + intentFlags + ", " + LogFormat.reasonLabel(reason);
                            logDeviceEvent(device,outMsg);
                            outMsg = "";
                        }
                        else
                        {
                            outMsg = LogFormat.transitionLabel(oldstate,newstate) + LogFormat.reasonLabel(reason);
                        }
                    }
                    else
                    {
                        outMsg = LogFormat.attemptLabel(attempt) + LogFormat.transitionLabel(oldstate, newstate) + LogFormat.reasonLabel(reason);
                    }
                }
                if ( outMsg.isEmpty() == false )
                {
                    logDeviceEvent(device, outMsg);
                }
                // Stores the reason under the current attempt; with `attempt` at 0 or above 5,
                // nothing is stored.
                recordStepState(reason);
                eventSelector.postEvent(1);
            }
            else if ( newstate == BluetoothDevice.BOND_BONDING )
            {
                // BONDING while no task holds the lock is logged as out of order, but it still
                // posts 2.
                if ( locker.checkLocked() == false )
                {
                    outMsg = LogFormat.attemptLabel(attempt) + LogFormat.transitionLabel(oldstate, newstate) + " Warning, Wrong event order";
                    logDeviceEvent(device,outMsg);
                }
                eventSelector.postEvent(2);
            }
            else if ( newstate == BluetoothDevice.BOND_BONDED )
            {
                if ( oldstate == BluetoothDevice.BOND_BONDING )
                {
                    outMsg = LogFormat.attemptLabel(attempt) + LogFormat.transitionLabel(oldstate, newstate) + "OK, " + LogFormat.reasonLabel(reason);
                }
                else
                {
                    outMsg = LogFormat.attemptLabel(attempt) + LogFormat.transitionLabel(oldstate, newstate) + LogFormat.reasonLabel(reason);
                }
                logDeviceEvent(device,outMsg);
                eventSelector.postEvent(3);
            }
            else
            {
                outMsg = LogFormat.attemptLabel(attempt) + LogFormat.transitionLabel(oldstate, newstate);
                logDeviceEvent(device,outMsg);
                eventSelector.postEvent(4);
            }
        }
        else // Unexpected intent
        {
            logDeviceEvent(device,LogFormat.attemptLabel(attempt) + "UNKNOWN_ACTION, newstate=" + newstate + ", oldstate=" + oldstate +
                    ", reason=" + reason);
            eventSelector.postEvent(4);
        }
    }

    /**
     * Sets up the objects every other method relies on; until it runs, the cancel methods and
     * `onBondEvent` have no event waiter to post to.
     */
    boolean init(Object bleMgr, Object lc)
    {
        logContext = lc;
        bleManager = bleMgr;
        eventSelector = new EventWaiter();
        locker = new Locker();
        // `ready` is static, so this assignment is seen by every instance.
        ready = false;
        boolean ok = true;
        if ( eventSelector == null )
        {
            logMessage("DeviceBonding, ERROR, EventSelector object create failed, ");
            ok = false;
        }
        if ( locker == null )
        {
            logMessage("DeviceBonding, ERROR, Locker object create failed, ");
            ok = false;
        }
        return ok;
    }

    static boolean ready;

    /**
     * Returns true at once. The outcome arrives later through `reportBondResult`, or not at all if
     * a task already holds the lock.
     */
    public boolean createBondAsync(final String adr)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                startCreateBond(adr);
            }
        }).start();
        return true;
    }

    public boolean removeBondAsync(final String adr)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                startRemoveBond(adr);
            }
        }).start();
        return true;
    }

    /**
     * Posts the same code as `abortPairing`.
     */
    public void stopPairing()
    {
        eventSelector.postEvent(8);
    }
}
