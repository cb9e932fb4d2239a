/*
 * Runs one Bluetooth LE meter synchronization session on Android. Each host request is wrapped as
 * a MeterCommand, stamped with a state byte and a checksum, and placed on one of two queues: the
 * write queue for outgoing GATT operations, or the read queue for results and status going back to
 * the host. handleQueuedCommand takes such an item, rechecks its checksum and dispatches it by
 * state byte to sendDataToDevice or sendDataToMiddleware. Outgoing operations block on the static
 * EventWaiters until the GATT callbacks in this class post event codes to wake them. init must run
 * before any other call, because it creates the session, the queues, the waiters and the
 * collections.
 */
package com.soltetix.contour;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.util.AppLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.Vector;

/**
 * Much of the session state is static, so every instance shares it: the three EventWaiters, the
 * connection counters and the strings parsed for the sync summary. The parsed strings are reset at
 * the start of each connect attempt.
 */
class DeviceSynchronizer implements ActivityCallbacks {
    /**
     * connectPeripheral, disconnectAndWait and awaitDisconnect block on this waiter. It receives
     * 21 or 22 when the link comes up with a zero or non-zero status, 23 on disconnect, and 29
     * from signalDisconnect. init replaces it, so every instance uses the one created most
     * recently.
     */
    private static EventWaiter connectEvents;
    /**
     * Incremented once per connect attempt that gets past the busy checks in connectPeripheral,
     * and formatted into the prefix of every logMessage line.
     */
    private static int connectAttempts;
    private static boolean initialized;
    private static boolean lowBattery;
    /**
     * Counts the 15-byte notifications that match the check in sendDataToMiddleware case 6. It is
     * reset on connect, on sync completion and on disconnect, and printed in the summary and
     * disconnect logs.
     */
    private static int messageCount;
    /**
     * Holds the last code passed to notifySyncState. isSyncActive and describeFailure read it when
     * the link drops.
     */
    private static int syncResult;
    private static boolean gattConnected;
    /**
     * 0 when no unit packet has been parsed. parseMeterData sets it to 1 or 2 from the second byte
     * of a unit packet, and 2 appends "(mmol)" to the unit part of the summary.
     */
    private static byte unitMode;
    /**
     * Keyed by the short UUID from toShortUuid and filled by runDiscovery. Hashtable.put replaces
     * an earlier entry, so two characteristics with the same short UUID in different services keep
     * only the one seen last.
     */
    private Hashtable<String, BluetoothGattCharacteristic> characteristics;
    private Object bleManager;
    /**
     * Items stamped with state 4, which are routed to sendDataToMiddleware.
     */
    private EventDispatchThread readQueue;
    /**
     * Items stamped with state 2, which are routed to sendDataToDevice. Each item is one blocking
     * GATT operation.
     */
    private EventDispatchThread writeQueue;
    private final String charIdB;
    private final String charIdC;
    private final String charIdD;
    private final String charIdE;
    private final String charIdF;
    private final String charIdG;
    private final String charIdH;
    private final String charIdI;
    private final String charIdJ;
    private final String charIdK;
    int commandCount;
    long connectStartMillis;
    /**
     * awaitReply waits on this for 14, 15, 16 or 10. The characteristic, descriptor,
     * reliable-write and disconnect callbacks post to it.
     */
    private static EventWaiter deviceEvents;
    /**
     * discoverServices waits on this. onServicesDiscovered posts 24 or 12, runDiscovery posts 11,
     * 12, 13 or 23, and a disconnect posts 23.
     */
    private static EventWaiter discoveryEvents;
    private GattDevice gattSession;
    private BluetoothGattDescriptor lastDescriptor;
    private boolean logLastFlag;
    private Object host;
    /**
     * These static strings are filled by parseMeterData and parseConfig. SendMeterConfigAndHistory
     * joins them into one log line, and connectPeripheral clears them all.
     */
    private static String measurementInfo = "";
    private static String patientInfo = "";
    private static String unitText = "";
    private static String timeText = "";
    private static String extraText = "";
    private static String flagText = "";
    private static String hmacText = "";
    private static String configText = "";
    private static String configText2 = "";
    private static String configText3 = "";
    private static String configText4 = "";
    private boolean hmacOk;
    private boolean unitFlag;
    private boolean notifyPending;
    private final String logTag = "DeviceSynchronization";
    /**
     * Each entry is a two-element vector holding a short characteristic UUID and its descriptor
     * value stored as a String. runDiscovery fills the list, and flushWrites turns each entry into
     * a queued descriptor write and then empties it.
     */
    private List<Vector<String>> pendingWrites;
    private List<BluetoothGattService> services;
    boolean ackFlag;
    private boolean firstSync;
    long connectedTime;
    int discoveryError;
    /**
     * A successful onDescriptorWrite sets this to 2, and onReliableWriteCompleted acts only while
     * it is 2.
     */
    private int descriptorState;
    /**
     * True from connect until the first write confirmation (case 8) that matches the check there.
     * That confirmation clears it and queues one more descriptor write. While it is false, case 8
     * returns early, so later confirmations are not forwarded to the manager.
     */
    private boolean readyFlag;
    /**
     * Set together with ackFlag in writeDescriptor. While it is false, sendDataToDevice drops echo
     * packets.
     */
    private boolean ackReceived;
    /**
     * syncStartTime is taken when the connect succeeds and syncEndTime when the completion packet
     * arrives. Their difference in milliseconds is printed in the summary.
     */
    private long syncEndTime;
    private long syncStartTime;
    /**
     * Stored by connectWithTimeout. The only use shown here is the M_CONNECTED log line.
     */
    long timeoutMs;

    /**
     * Stores only the manager object. The GATT session, queues, waiters and collections stay null
     * until init is called.
     */
    public DeviceSynchronizer(Object hostObject)
    {
        hmacOk = false;
        logLastFlag = false;
        unitFlag = false;
        notifyPending = false;
        charIdC = "";
        charIdD = "";
        charIdE = "";
        charIdF = "";
        charIdG = "";
        charIdH = "";
        charIdI = "";
        charIdJ = "";
        charIdK = "";
        charIdB = "";
        gattSession = null;
        readQueue = null;
        writeQueue = null;
        host = null;
        bleManager = null;
        pendingWrites = null;
        services = null;
        descriptorState = 0;
        readyFlag = true;
        ackFlag = false;
        ackReceived = false;
        timeoutMs = 0;
        syncStartTime = 0;
        syncEndTime = 0;
        firstSync = true;
        connectedTime = 0;
        commandCount = 0;
        connectStartMillis = 0;
        discoveryError = 0;
        bleManager = hostObject;
    }

    /**
     * Returns 2 to stop a queued characteristic write, in which case sendDataToDevice returns
     * without sending, and 0 to let it go. Once ackFlag is set every write passes. Before that,
     * only 10-byte and 12-byte payloads are tested, by characteristic prefix and by the prefix of
     * their hex text.
     */
    private int SendCommandFilter(MeterCommand meterCommand) {
        if (ackFlag) {
            return 0;
        }

        if (meterCommand.payload.length == 10) {
            if (meterCommand.charId.startsWith("") && ByteArrayToString(meterCommand.payload).startsWith("")) {
                logMessage("M_SYNC, Failed to send Push_Time, CUSTOM_CONFIGURATION is disabled, TX=" + ByteArrayToString(meterCommand.payload) + " len=" + meterCommand.payload.length);
                return 2;
            }
        } else if (meterCommand.payload.length == 12 && meterCommand.charId.startsWith("") && ByteArrayToString(meterCommand.payload).startsWith("")) {
            logMessage("M_SYNC, Failed to send Write_Clock, CUSTOM_CONFIGURATION is disabled, TX=" + ByteArrayToString(meterCommand.payload) + " len=" + meterCommand.payload.length);
            return 2;
        }

        return 0;
    }

    /**
     * Each wait is limited to 3700 ms. A 15, which onCharacteristicChanged posts for notifications
     * without the 40 property mask, starts a fresh wait, so unrelated notifications do not end the
     * wait for a reply. Callers treat only 14 as success.
     */
    private int awaitReply() {
        Vector<Integer> vector = new Vector<Integer>();
        vector.add(14);
        vector.add(15);
        vector.add(16);
        vector.add(10);
        int iRet = 0;
        do {
            iRet = deviceEvents.waitForEvent(vector, 3700);
        } while (iRet == 15);
        return iRet;
    }

    /**
     * Builds the single M_SYNC summary line from the parsed static strings, the message count, the
     * battery flag, the sync duration and logLastFlag. parseMeterData calls it only on the first
     * completion after a connect.
     */
    private void SendMeterConfigAndHistory() {
        String strMsg;
        String strPosBattery = "";
        if (lowBattery) {
            strPosBattery = ",(LOW BATTERY)";
        }
        // unitFlag is cleared here, so the next sync starts with it false whatever parseConfig set
        // during this one.
        boolean oBLE_is_USB = unitFlag;
        unitFlag = false;
        String patientPart = "" + patientInfo;
        String timePart = "" + timeText;
        String measurementPart = "" + measurementInfo + ")";

        // extraText rides on the time part after a "~". parseMeterData clears extraText when it
        // sets the time from an 0xF0 packet.
        if (extraText.length() > 0) {
            timePart += "~" + extraText;
        }

        String unitPart;
        if (unitMode == 2) {
            unitPart = "" + unitText + "(mmol)";
        } else if (unitMode == 1) {
            unitPart = "" + unitText + "";
        } else {
            unitPart = "" + unitText + "";
        }

        // Fields are joined with commas and empty ones are skipped. For example, configText "A",
        // configText3 "C" and flagText "F" give "(A,C,F)". If configText is empty but configText2
        // is "B", the result is "(,B)", because every later field carries its own leading comma.
        String configPart = "(";
        if (configText.isEmpty() == false) {
            configPart += configText;
        }
        if (configText2.isEmpty() == false) {
            configPart += "," + configText2;
        }
        if (configText3.isEmpty() == false) {
            configPart += "," + configText3;
        }
        if (configText4.isEmpty() == false) {
            configPart += "," + configText4;
        }

        if (flagText.isEmpty() == false) {
            configPart += "," + flagText;
        }

        if (hmacText.isEmpty() == false) {
            configPart += "," + hmacText;
        }

        configPart += ")";

        String countPart = "" + messageCount + " )" + configPart;
        // For example, syncStartTime 1000 and syncEndTime 4500 give "3500".
        String durationPart = "" + (syncEndTime - syncStartTime);

        {
            String sLogLast = "" + (logLastFlag ? "1" : "0");

            strMsg = "M_SYNC, " + countPart + measurementPart + unitPart + patientPart + timePart + strPosBattery + durationPart + sLogLast;
        }

        logMessage(strMsg);
    }

    /**
     * Asks the manager whether the characteristic needs notifications (flag 4) and, failing that,
     * indications (flag 5), and returns the platform's matching enable value. An unknown
     * characteristic, or one that needs neither, yields an empty array. validateConfig rejects
     * that array, because it accepts only the two-byte length of the enable constants.
     */
    private byte[] getValueOfDescriptorInCharacteristic(String descriptorUID) {
        BluetoothGattCharacteristic characteristic;
        characteristic = (BluetoothGattCharacteristic) this.characteristics.get(descriptorUID);
        if (characteristic == null) {
            return new byte[0];
        }
        String sCharUUID = toShortUuid(characteristic.getUuid().toString());
        String sServiceUUID = toShortUuid(characteristic.getService().getUuid().toString());
        boolean bEnable = false;
        byte[] data = null;
        bEnable = isDescriptorRequired(sServiceUUID, sCharUUID, 4);
        if (bEnable) {
            data = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        }
        //If Notification is disabled, Try to enable INDICATION.
        if (!bEnable) {
            bEnable = isDescriptorRequired(sServiceUUID, sCharUUID, 5);
            if (bEnable) {
                data = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
            }
        }
        if (!bEnable || data == null) {
            return new byte[0];
        }
        return data;
    }

    /**
     * Sets the characteristic's client configuration descriptor through a reliable write. The 14
     * awaited at the end comes from onReliableWriteCompleted, which runs only after
     * onDescriptorWrite succeeded and executed the reliable write. A failed descriptor write or
     * reliable write posts 10 instead. A false result makes sendDataToDevice clear the write
     * queue, disconnect and report 28.
     */
    private boolean writeDescriptor(String str, byte[] data) {
        if (this.characteristics.isEmpty()) {
            return false;
        }
        BluetoothGattCharacteristic Chrx = (BluetoothGattCharacteristic) this.characteristics.get(str);
        if (Chrx == null) {
            logMessage(String.format("ERROR, WriteDescriptor() Send Failed, Chrx is null, chr=%s, data=%s", str, ByteArrayToString(data)));
            return false;
        }

        // Notifications are enabled locally only when data is non-null. A null payload skips this
        // step and then fails in setDescriptorValue.
        if (data != null) {
            boolean enableNotificationsResult = this.gattSession.gattSession.syncEnableNotifications(Chrx);
            if (!enableNotificationsResult) {
                logMessage(String.format("ERROR, WriteDescriptor() Send Failed, EnableNotifications failed, chr=%s, data=%s", str, ByteArrayToString(data)));
                AppLogger.info(this.logTag, "Failed: Notifications set for." + Chrx.getUuid());
                return false;
            }
        }


        AppLogger.info(this.logTag, "Setting Notification for characteristic " + Chrx.getUuid() + "  for service" + Chrx.getService().getUuid());


        BluetoothGattDescriptor descriptor = Chrx.getDescriptor(UUID.fromString(""));

        if (descriptor == null) {
            logMessage(String.format("ERROR, WriteDescriptor() Send Failed, GetDescriptor failed, chr=%s, data=%s", str, ByteArrayToString(data)));
            AppLogger.info(this.logTag, "Error in getting GATTS_DESC_CLIENT_CHARACTERISTIC_CONFIG descriptor.");
            return false;
        }

        // Flushing before the request keeps an event left over from an earlier operation from
        // satisfying awaitReply.
        this.deviceEvents.flush();


        // When the reliable write cannot begin, the rest of the write queue is cleared, so the
        // queued descriptor writes behind this one are dropped.
        if (!this.gattSession.gattSession.syncBeginReliableWrite()) {
            logMessage(String.format("ERROR, WriteDescriptor() Send Failed, BeginReliableWrite failed, chr=%s, data=%s", str, ByteArrayToString(data)));
            this.writeQueue.clearQueue();
            return false;
        }

        BluetoothGattCharacteristic descriptorChrx = descriptor.getCharacteristic();
        if (descriptorChrx == null) {
            logMessage(String.format("ERROR, WriteDescriptor() Send Failed, getCharacteristic failed, chr=%s, data=%s", str, ByteArrayToString(data)));
            return false;
        }

        // 2 is the platform's WRITE_TYPE_DEFAULT, a write that expects a response. It is set on
        // the characteristic that owns the descriptor.
        if (!setWriteType(descriptorChrx, 2)) {
            logMessage(String.format("ERROR, WriteDescriptor() Send Failed, SetCharacteristicWriteType failed, chr=%s, data=%s", str, ByteArrayToString(data)));
            return false;
        }

        if (!setDescriptorValue(descriptor, data)) {
            logMessage(String.format("ERROR, WriteDescriptor(), Send Failed, SetDescriptorValue() failed, chr=%s, data=%s", str, ByteArrayToString(data)));
            return false;
        }

        byte[] fff = descriptor.getValue();
        String cdcd = ByteArrayToString(fff);
        int iRet = 0;
        boolean ok = false;
        if (this.gattSession.gattSession.syncWriteDescriptor(descriptor)) {
            // A write of this particular two-byte value to this characteristic sets both flags.
            // From then on SendCommandFilter passes every write, and echo packets are no longer
            // dropped.
            if (data != null && data.length == 2 && str.equalsIgnoreCase("") && bytesEqual(data, new byte[]{})) {
                ackFlag = true;
                ackReceived = true;
            }

            AppLogger.info(this.logTag, "Characteristic write descriptor success.");
            long start = System.currentTimeMillis();
            iRet = awaitReply();
            if (iRet == 14) {
                ok = true;
                long end = System.currentTimeMillis();
            } else {
                logMessage("ERROR, WriteDescriptor(), Reply Failed, code=" + iRet + "" + str + "" + Chrx.getService().getUuid().toString() + ", data=" + cdcd + ", len=" + fff.length);
                // Of the failure codes, only -2, which the logging elsewhere reports as running
                // out of time, aborts the pending reliable write here.
                if (iRet == -2) {
                    this.gattSession.gattSession.syncAbortReliableWrite();
                    ok = false;
                }
            }
        } else {
            logMessage("ERROR, WriteDescriptor(), Send Failed, chr=" + str + "" + Chrx.getService().getUuid().toString() + ", data=" + cdcd + ", len=" + fff.length);
            // When the descriptor write cannot start, the reliable write begun above is aborted
            // before returning false.
            this.gattSession.gattSession.syncAbortReliableWrite();
            AppLogger.info(this.logTag, "Characteristic write descriptor failed.");
            ok = false;
        }
        return ok;
    }


    /**
     * Turns a RuntimeException from the platform setter into false, so writeDescriptor can log and
     * stop instead of throwing out of the queue thread.
     */
    private boolean setWriteType(BluetoothGattCharacteristic obj, int v) {
        if (obj == null) {
            return false;
        }
        boolean result = true;
        try {
            obj.setWriteType(v);
        } catch (RuntimeException ex) {
            result = false;
        }
        return result;
    }

    /**
     * A null descriptor or null data counts as failure, as does a platform setValue that returns
     * false or throws.
     */
    private boolean setDescriptorValue(BluetoothGattDescriptor obj, byte[] data) {
        if (obj == null || data == null) {
            return false;
        }

        boolean b = false;
        try {
            b = obj.setValue(data);
        } catch (RuntimeException ex) {
            b = false;
        }
        return b;
    }

    /**
     * Starts a read and waits for 14. onCharacteristicRead posts 14 on status 0 after queueing the
     * value to the read queue as command 2. If the read cannot be started, it is retried once
     * after 100 ms. A false result makes sendDataToDevice case 3 clear the write queue, disconnect
     * and report 28.
     */
    private boolean readCharacteristic(String chr) {
        BluetoothGattCharacteristic Chrx = (BluetoothGattCharacteristic) this.characteristics.get(chr);
        if (Chrx == null) {
            logMessage(String.format("ERROR, ReadCharacteristics() Send Failed, Chrx object is null, chr=%s", chr));
            AppLogger.error(this.logTag, "sendReadCommand failed. null Charac object, for" + chr);
            return false;
        }

        deviceEvents.flush();


        AppLogger.info(this.logTag, "Initiating read operation for " + chr);
        String serviceUUID = getServiceUuidText(Chrx);
        String errorMessage;
        if (this.gattSession.gattSession.syncReadCharacteristic(Chrx)) {
            int event = awaitReply();
            if (event == 14) {
                return true;
            }
            errorMessage = "ERROR, ReadCharacteristics(), Reply Failed, event=" + event + "" + chr + "" + serviceUUID;
        } else {
            //Retry
            sleepMillis(100);

            if (!this.gattSession.gattSession.syncReadCharacteristic(Chrx)) {
                errorMessage = String.format("ERROR, ReadCharacteristics(), Send Failed after retry, chr=%s%s", chr, serviceUUID);
            } else {

                int event = awaitReply();
                if (event == 14) {
                    logMessage("WARNING, ReadCharacteristics() SendRecv OK but after retry, chr=" + chr + "" + serviceUUID);
                    return true;
                }
                errorMessage = "ReadCharacteristics(), Reply Failed after retry, code=" + event + "" + chr + "" + serviceUUID;
            }
        }

        logMessage(errorMessage);
        return false;
    }

    /**
     * An interrupt ends the pause early and is swallowed, so callers cannot tell a full pause from
     * a cut-short one.
     */
    private void sleepMillis(long millis) {

        try {
            Thread.sleep(millis);
        } catch (Exception ex) {

        }
    }

    /**
     * Command 1 carries the address in id1. sendDataToDevice hands it to connectPeripheral on the
     * write thread.
     */
    private void queueConnect(String address) {
        byte[] payload = new byte[0];
        MeterCommand command = new MeterCommand(1, address, "", "", payload);
        queueWriteResponse(command);
    }

    /**
     * Appends one formatted piece per byte, using the format pattern given here. Null input yields
     * an empty string, so log calls can pass null payloads.
     */
    private String ByteArrayToString(byte[] data) {
        if (data == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            builder.append(String.format("", data[i]));
        }
        return builder.toString();
    }

    /**
     * Returns true as soon as the connect is queued. The real outcome arrives later through
     * notifySyncState: 31, 26 or 34.
     */
    private boolean startConnect(String address) {
        queueConnect(address);

        return true;
    }

    /**
     * One queue item. The command code selects the action, the id and charId fields carry
     * addresses and UUIDs, state routes the item (2 to the device, 4 to the middleware), and
     * checksum is stamped at enqueue time.
     */
    private class MeterCommand {
        private int command;
        private byte checksum;
        private String charId;
        private String id1;
        private String id2;
        private byte[] payload;
        private byte state;

        /**
         * A null payload is replaced by an empty array, so later code can read payload.length
         * without a null check.
         */
        public MeterCommand(int cmd, String strId1, String strId2, String strCharID, byte[] byteData) {
            payload = new byte[0];
            state = (byte) 0;
            this.command = cmd;
            this.id1 = strId1;
            this.id2 = strId2;
            this.charId = strCharID;
            if (byteData == null) {
                this.payload = new byte[0];
            } else {
                this.payload = byteData;
            }
        }

        /**
         * Builds a command that has only a code, with empty ids and payload, as used for commands
         * 11 and 26.
         */
        public MeterCommand(int i) {
            byte[] _abData = new byte[0];
            this.payload = _abData;
            state = (byte) 0;
            this.command = i;
            this.id1 = "";
            this.id2 = "";
            this.charId = "";
            this.payload = _abData;
        }

        /**
         * Byte addition wraps modulo 256. For example, {100, 100} sums to 200, which is stored as
         * -56.
         */
        private byte sumBytes(byte[] abData) {
            if (abData == null) {
                return (byte) 0;
            }
            byte chk = (byte) 0;
            for (byte b : abData) {
                chk += b;
            }
            return chk;
        }

        /**
         * Each char is narrowed to its low 8 bits before it is added. For example, "AB" gives 65 +
         * 66 = 131, which is stored as -125.
         */
        private byte sumChars(String str) {
            if (str == null) {
                return (byte) 0;
            }

            int length = str.length();
            byte chk = (byte) 0;
            for (int i = 0; i < length; i++) {
                chk = (byte) (chk + ((byte) str.charAt(i)));
            }

            return chk;
        }

        /**
         * Sums the state, command code, the three strings and the payload modulo 256. Because the
         * state is included, the checksum must be computed after the state is set, as the queue
         * methods do. Example: state 2, command 5, strings summing to 10 and payload {1, 2} give
         * 20.
         */
        public byte testCheckSum() {
            byte chk = this.state;
            chk = (byte) (chk + 0);
            chk = (byte) (chk + this.command);
            chk = (byte) (chk + sumChars(this.id1));
            chk = (byte) (chk + sumChars(this.id2));
            chk = (byte) (chk + sumChars(this.charId));
            chk = (byte) (chk + sumBytes(this.payload));
            return chk;
        }
    }

    /**
     * Accepts only a payload whose length equals both platform constant lengths, which are two
     * bytes. Null and the empty array from getValueOfDescriptorInCharacteristic are logged and
     * rejected.
     */
    private boolean validateConfig(byte[] payload, String str) {
        boolean ok = false;
        if (payload == null) {

            logMessage(String.format("APP, ERROR, Failed to read configuration for discriptpr=%s, configData=Null", str));
            return false;

        } else if (payload.length == BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE.length && payload.length == BluetoothGattDescriptor.ENABLE_INDICATION_VALUE.length) {
            ok = true;
        } else {

            logMessage("APP, ERROR, Failed to read configuration for descriptor=" + str + ", so data len=" + payload.length);
            ok = false;
        }
        return ok;
    }

    /**
     * Command 3 leads to readCharacteristic on the write thread.
     */
    private void queueRead(String strCharID) {
        byte[] payload = new byte[0];
        MeterCommand meterCommand = new MeterCommand(3, "", "", strCharID, payload);
        queueWriteResponse(meterCommand);
    }

    /**
     * Returns false if either side is null, including when both are null.
     */
    private boolean bytesEqual(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Command 5 leads to parseConfig, the filter, the echo check and writeCharacteristic, in that
     * order.
     */
    private void queueCharWrite(String str, byte[] data) {
        MeterCommand meterCommand = new MeterCommand(5, "", "", str, data);
        queueWriteResponse(meterCommand);
    }

    /**
     * Command 9 carries the device name in id1 and the address in id2, and leads to
     * discoverServices.
     */
    private void queueDiscoverServices(String strDeviceName, String address) {
        byte[] payload = new byte[0];
        MeterCommand meterCommand = new MeterCommand(9, strDeviceName, address, "", payload);
        queueWriteResponse(meterCommand);
    }

    // Disconnects a connected meter and waits for the disconnect event
    private boolean disconnectAndWait() {
        // Returns false both when no link is up and when no 23 arrives within 2100 ms. The
        // disconnected branch of onConnectionStateChange posts 23.
        if (this.gattSession.gattSession.syncIsConnected()) {
            this.gattSession.gattSession.syncDisconnect();
            Vector<Integer> vector = new Vector<Integer>();
            vector.add(23);
            if (connectEvents.waitForEvent(vector, 2100) == 23) {
                return true;
            }
        }
        return false;
    }

    /**
     * Command 11 leads to finishSync, which queues one more characteristic read.
     */
    private void queueFinish() {
        MeterCommand cmd = new MeterCommand(11);
        queueWriteResponse(cmd);
    }

    /**
     * If building the message throws, msg stays as initialized and is still logged.
     */
    private void logDisconnect(int status, int newState) {
        String msg = "";
        try {
            String sLogLast = "" + (logLastFlag ? "1" : "0");
            msg = "M_DISCONNECTED, reason=" + status + LogHelper.disconnectReason(status) + "" + newState
                    + ", BGM received after sync( " + messageCount + " )"
                    + (notifyPending ? ", Pairing=ON" : "") + sLogLast;
        } catch (RuntimeException ex) {
        }
        logMessage(msg);
    }

    /**
     * syncResult is recorded before the null check, so describeFailure sees the code even when no
     * manager is set.
     */
    private void notifySyncState(int arg1) {
        syncResult = arg1;

        if (bleManager == null) {
            logMessage("APP, ERROR, Null object in NotifyHostWithSyncResults, Failed to use AndroidBLEManager");
            return;
        }

        ((AndroidBLEManager) bleManager).fromDevice_SynchronizationResults(arg1);
    }

    /**
     * Returns false when no manager is set, so runDiscovery then requests no descriptor for the
     * characteristic.
     */
    private boolean isDescriptorRequired(String strServiceID, String strCharID, int dscFlag) {
        boolean b = false;
        if (this.bleManager == null) {
            logMessage("APP, ERROR, Null object, Failed to use AndroidBLEManager");
            return false;
        }

        b = ((AndroidBLEManager) this.bleManager).isDiscripterSettingRequre(strServiceID, strCharID, dscFlag);

        return b;
    }

    private void notifyCharacteristicFound(String strServiceID, String strCharID) {
        if (this.bleManager == null) {
            logMessage("APP, ERROR, Null object, Failed to use AndroidBLEManager");
            return;
        }

        ((AndroidBLEManager) this.bleManager).notifyCharacteristicDiscovery(strServiceID, strCharID);
    }

    /**
     * Each line is prefixed with the formatted attempt counter and the meter name with its tag
     * stripped, and suffixed with thread details. While gattSession is null the name part is
     * empty.
     */
    private void logMessage(String logMsg) {
        String id = String.format("", this.connectAttempts);

        String strPref = "";
        if (gattSession != null)
        {
            strPref = gattSession.gattSession.syncGetMeterName();
        }


        String str = id + LogHelper.stripContourTag(strPref) + ", ";

        str = str + logMsg + LogHelper.threadInfo();

        AppLogger.logErrorToFile(this.host, str);
    }

    private void notifyServiceFound(String strServiceID) {
        if (this.bleManager == null) {
            logMessage("APP, ERROR, Null object, Failed to use AndroidBLEManager");
            return;
        }

        ((AndroidBLEManager) this.bleManager).notifyServiceDiscovery(strServiceID);
    }

    /**
     * Command 26 goes to the read queue, so runDiscovery runs on the read thread after
     * onServicesDiscovered has posted 24.
     */
    private void startDiscovery() {
        MeterCommand meterCommand = new MeterCommand(26);
        queueReadResponse(meterCommand);
    }

    /**
     * The write-thread dispatcher. Each case blocks until its GATT operation finishes. A failed
     * read, write or descriptor write clears the write queue, disconnects and reports 28.
     */
    private void sendDataToDevice(MeterCommand cmd) {
        int i = 0;
        if (cmd == null) {
            logMessage("APP, ERROR, Null object MeterData, in sendDataToDevice");
            return;
        }
        switch (cmd.command) {
            case 1: // connect
                connectPeripheral(cmd.id1);
                return;
            case 3: // read characteristic
                if (readCharacteristic(cmd.charId)) {
                    return;
                }
                this.writeQueue.clearQueue();
                this.gattSession.gattSession.syncDisconnect();
                notifySyncState(28);
                return;
            case 5: // write characteristic
                // parseConfig runs before the filter, so a write that is then blocked is still
                // recorded for the summary.
                parseConfig(cmd);

                i = SendCommandFilter(cmd);
                if (i == 2) {
                    return;
                }
                // Echo packets are dropped without sending until ackReceived is set in
                // writeDescriptor.
                if (isEchoPacket(cmd) && !ackReceived) {
                    return;
                }

                if (writeCharacteristic(cmd.charId, cmd.payload)) {
                    return;
                }

                this.writeQueue.clearQueue();
                this.gattSession.gattSession.syncDisconnect();
                notifySyncState(28);
                return;
            case 7: // write descriptor to set the notification
                if (writeDescriptor(cmd.charId, cmd.payload) != true) {
                    this.writeQueue.clearQueue();
                    this.gattSession.gattSession.syncDisconnect();
                    notifySyncState(28);
                }
                return;
            case 9: // discover services and characteristics
                // 1 reports 27 and 2, a disconnect during discovery, reports 32. 0 reports nothing
                // here, because discoverServices has already reported 39 on success.
                i = discoverServices(cmd.id1, cmd.id2);
                if (i == 1) {
                    notifySyncState(27);
                    return;
                } else if (i == 2) {
                    notifySyncState(32);
                    return;
                } else {
                    return;
                }
            case 11:
                finishSync();
                return;

            default:
                logMessage("APP, ERROR, Wrong TX command, cmd=" + cmd.command);
                return;

        }
    }

    /**
     * Wraps callback data as a read-queue item, so parsing and host notification run on the read
     * thread instead of the Bluetooth callback thread.
     */
    private void enqueueEvent(int command, String strId1, String strId2, String strCharID, byte[] data) {
        MeterCommand meterCommand = new MeterCommand(command, strId1, strId2, strCharID, data);
        queueReadResponse(meterCommand);
    }

    /**
     * The read-thread dispatcher. It parses meter data, forwards values and states to
     * AndroidBLEManager, and turns error items into host notifications.
     */
    private void sendDataToMiddleware(MeterCommand cmd) {
        if (cmd == null) {
            logMessage("APP, ERROR, Null object MeterData, in sendDataToMiddleware");
            return;
        }
        switch (cmd.command) {

            case 2: //Read Response
                // handleAck returns 2 for a read from the characteristic it checks. It has already
                // queued every pending descriptor write, and that value is not forwarded.
                if (handleAck(cmd) == 2) {
                    return;
                }

                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyCharacteristicValueChanged(cmd.id2, cmd.charId, cmd.payload);
                }

                return;

            case 4: // Meter data
                parseMeterData(cmd);


                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyCharacteristicValueChanged(cmd.id2, cmd.charId, cmd.payload);
                }
                return;

            case 6: // Notification from device
                // Only a 15-byte notification that matches these checks is counted and clears
                // notifyPending. Every notification, counted or not, is checked for low battery
                // and forwarded.
                if (cmd.id2.equalsIgnoreCase("") && cmd.charId.equalsIgnoreCase("") && cmd.payload.length == 15) {
                    this.notifyPending = false;
                    messageCount++;
                }
                checkLowBattery(cmd);


                if (bleManager != null) {
                    ((AndroidBLEManager) bleManager).notifyCharacteristicValueChanged(cmd.id2, cmd.charId, cmd.payload);
                }
                return;


            case 8: // Write completion confirmation
                // Once readyFlag is cleared, every later confirmation is ignored, including the
                // one for the descriptor write queued below.
                if (!readyFlag) {
                    return;
                }
                if (cmd.id2.compareToIgnoreCase("") == 0 && cmd.charId.compareToIgnoreCase("") == 0) {
                    readyFlag = false;
                    // Queues a descriptor write of two zero bytes through sendConfigWrite, so it
                    // runs after the writes already on the write queue.
                    sendConfigWrite("", new byte[]{(byte) 0, (byte) 0});
                }

                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).updateNotificationSet(cmd.id2, cmd.charId);
                }

                this.readQueue.raisePriority();
                return;


            case 14: // Notify Device ID
                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyPluginWithPeripheralState(3);
                }
                sleepMillis(50);
                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyDeviceIDandName(cmd.id1, cmd.id2, 5, -1);
                }

                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyPluginWithPeripheralState(5);
                }
                sleepMillis(50);
                return;

            case 16: // Notify Device Name
                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyDeviceIDandName(cmd.id1, cmd.id2, 6, -1);
                }
                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyPluginWithPeripheralState(6);
                }
                return;


            case 22: // Notify Device Ready
                // The flush discards any stale 29, so awaitDisconnect waits only for a new
                // signalDisconnect. For a bonded device whose wait fails, the ready state is sent
                // to the manager a second time.
                connectEvents.flush();
                notifyDeviceReady(cmd.id1, cmd.id2);
                if (isBonded(cmd.id1) && !awaitDisconnect(cmd.id2)) {
                    logMessage("APP, ERROR, Connect was not called from middleware for device: " + cmd.id2);
                    notifyDeviceReady(cmd.id1, cmd.id2);
                }

                return;

            case 24:
                if (this.bleManager != null) {
                    ((AndroidBLEManager) this.bleManager).notifyPluginWithPeripheralState(3);
                }
                return;

            case 26: // Start discovery
                runDiscovery();
                return;

            case 28: // Communication error or connection change
                notifyCommError(0);
                return;

            case 30: // Local read error response
                this.readQueue.clearQueue();
                return;

            default:
                logMessage("APP, ERROR, Wrong RX command in sendDataToMiddleware");
                return;

        }
    }

    /**
     * Command 28 goes to the front of the read queue, so notifyCommError runs before results that
     * are already queued.
     */
    private void queueStateChange(int newState) {
        byte[] payload = new byte[0];
        MeterCommand cmd = new MeterCommand(28, "", "", "", payload);
        queueNotifyResponse(cmd);
    }

    /**
     * id1 carries the address and id2 the meter name. These are the fields that cases 14 and 16
     * pass to notifyDeviceIDandName.
     */
    private void queueStatusCommand(int command, String deviceId, String meterName) {
        byte[] payload = new byte[0];
        MeterCommand cmd = new MeterCommand(command, deviceId, meterName, "", payload);
        queueReadResponse(cmd);
    }

    private void queueConnectCommand(int command, String strId1, String strAddr) {
        byte[] _abData = new byte[0];
        MeterCommand meterCommand = new MeterCommand(command, strId1, strAddr, "", _abData);

        queueReadResponse(meterCommand);
    }

    /**
     * Starts a disconnect and then waits up to 2000 ms for 29. In this class only signalDisconnect
     * posts 29, so the wait succeeds only if the host calls it in time.
     */
    private boolean awaitDisconnect(String address) {
        Vector<Integer> vector = new Vector<Integer>();
        int iRet = 0;
        vector.add(29);
        this.gattSession.gattSession.syncDisconnect();
        long timeStampMillis = System.currentTimeMillis();
        long t = 2000;
        iRet = this.connectEvents.waitForEvent(vector, t);

        return iRet == 29;
    }

    /**
     * Like queueReadResponse, but enqueueFirst places the item ahead of everything already
     * waiting.
     */
    private void queueNotifyResponse(Object o) {
        MeterCommand cmd = (MeterCommand) o;
        cmd.state = (byte) 4;
        cmd.checksum = cmd.testCheckSum();
        if (this.readQueue != null) {
            this.readQueue.enqueueFirst(o);
            this.readQueue.signalNext();
        }
    }

    /**
     * The state is set before the checksum because the checksum includes it. If the queue does not
     * exist yet, the command is dropped without a log.
     */
    private void queueWriteResponse(Object o) {
        MeterCommand cmd = (MeterCommand) o;
        cmd.state = (byte) 2;
        cmd.checksum = cmd.testCheckSum();
        if (this.writeQueue != null) {
            this.writeQueue.enqueue(o);
            this.writeQueue.signalNext();
        }
    }

    private void queueReadResponse(Object o) {
        MeterCommand cmd = (MeterCommand) o;
        cmd.state = (byte) 4;
        cmd.checksum = cmd.testCheckSum();
        if (this.readQueue != null) {
            this.readQueue.enqueue(o);
            this.readQueue.signalNext();
        }
    }

    /**
     * Returns an empty string instead of null or an exception when the device or its address is
     * unavailable.
     */
    private String getDeviceAddress(BluetoothGatt objBtGatt) {
        BluetoothDevice objBtDev = null;
        try {
            objBtDev = objBtGatt.getDevice();
        } catch (RuntimeException ex) {

        }
        if (objBtDev == null) {
            return "";
        }
        String str = "";
        try {
            str = objBtDev.getAddress();
            if (str == null) {
                str = "";
            }
        } catch (RuntimeException ex) {

        }
        return str;
    }

    /**
     * Maps the state byte to 2 or 4. Any other state, or null, gives 0, which handleQueuedCommand
     * logs as a wrong recipient.
     */
    private int receiverType(Object o) {
        MeterCommand cmd = (MeterCommand) o;
        if (cmd == null) {
            return 0;
        }

        int l = 0;

        if (cmd.state == (byte) 2) {
            l = 2;
        } else if (cmd.state == (byte) 4) {
            l = 4;
        }

        return l;
    }

    /**
     * Same pattern as getDeviceAddress: a missing device or name gives an empty string.
     */
    private String getDeviceName(BluetoothGatt objBtGatt) {
        BluetoothDevice objBtDev = null;
        try {
            objBtDev = objBtGatt.getDevice();
        } catch (RuntimeException ex) {

        }
        if (objBtDev == null) {
            return "";
        }
        String str = "";
        try {
            str = objBtDev.getName();
            if (str == null) {
                str = "";
            }
        } catch (RuntimeException ex) {

        }
        return str;
    }

    /**
     * A characteristic without a service, or a service without a UUID, yields an empty string.
     */
    private String getServiceUuidText(BluetoothGattCharacteristic objBtChr) {
        String str = "";
        BluetoothGattService oBtService = objBtChr.getService();
        if (oBtService != null) {
            UUID oBtUID = oBtService.getUuid();
            if (oBtUID != null) {
                str = toShortUuid(oBtUID.toString());
                if (str == null) {
                    str = "";
                }
            }
        }
        return str;
    }

    // Shortens a standard Bluetooth base UUID to its 16-bit part
    public static String toShortUuid(String longUId) {
        // The check reads characters 9 to 12, the second group of the UUID text, and keeps
        // characters 4 to 7 when that group is "0000". For example,
        // "0000180d-0000-1000-8000-00805f9b34fb" gives "180D". Any other UUID is returned as 32
        // uppercase hex digits without hyphens.
        if (longUId != null && longUId.isEmpty() == false && longUId.substring(9, 13).compareTo("0000") == 0) {
            return "" + longUId.substring(4, 8).toUpperCase();
        }
        return "" + longUId.replaceAll("-", "").toUpperCase();
    }

    /**
     * Runs on the read thread and reports one verdict on discoveryEvents for discoverServices: 12
     * when there are fewer than 4 services or nothing was found, 23 when a required characteristic
     * is absent, 13 for a bad descriptor value or fewer than 4 descriptor requests, and 11 on
     * success. Along the way it registers every characteristic, notifies the manager and builds
     * pendingWrites.
     */
    private void runDiscovery() {
        String characUuid;
        Queue<String> queue = new LinkedList<String>();
        // pendingWrites is cleared first, so descriptor values from an earlier discovery are not
        // written again.
        pendingWrites.clear();

        Iterator<BluetoothGattService> iter = this.services.iterator();

        int requiredDes = 0;

        if (this.services.size() < 4) {
            discoveryEvents.postEvent(12);
            return;
        }
        queue.clear();
        int requestedDes = 0;
        while (iter.hasNext()) {
            BluetoothGattService objBtGattSrvc = (BluetoothGattService) iter.next();
            if (objBtGattSrvc != null) {
                String serviceUUID = toShortUuid(objBtGattSrvc.getUuid().toString());
                notifyServiceFound(serviceUUID);
                List<BluetoothGattCharacteristic> lstBtGattChrx = objBtGattSrvc.getCharacteristics();

                for (BluetoothGattCharacteristic objBtChrx : lstBtGattChrx) {
                    characUuid = toShortUuid(objBtChrx.getUuid().toString());
                    notifyCharacteristicFound(serviceUUID, characUuid);
                    this.characteristics.put(characUuid, objBtChrx);

                    // The service and characteristic pairs listed here are registered and reported
                    // but never get a descriptor request.
                    if (serviceUUID.equalsIgnoreCase("") && characUuid.equalsIgnoreCase("")
                            || serviceUUID.equalsIgnoreCase("")
                            && (characUuid.equalsIgnoreCase("")
                            || characUuid.equalsIgnoreCase("")
                            || characUuid.equalsIgnoreCase(""))) {
                        AppLogger.info(this.logTag, "Ignored--> " + characUuid);
                    } else if (isDescriptorRequired(serviceUUID, characUuid, 4) || isDescriptorRequired(serviceUUID, characUuid, 5)) {
                        queue.add(characUuid);
                        requestedDes++;
                    }
                }
            }
        }
        if (this.characteristics.size() < 1 && queue.isEmpty()) {
            discoveryEvents.postEvent(12);
            return;
        }
        // When descriptors are needed, one particular characteristic must be among them. Otherwise
        // 23 is posted, the same code as a disconnect, so discoverServices returns 2.
        if (queue.isEmpty() == false && queue.contains("") == false) {
            logMessage("APP, ERROR, Required descriptor 1026 is not on the Meter, Sync abort");
            discoveryEvents.postEvent(23);
            return;
        }
        while (queue.isEmpty() == false) {
            String con = (String) queue.remove();
            byte[] payload = null;
            Vector<String> pendingCommand = new Vector<String>();
            pendingCommand.add(con);
            payload = getValueOfDescriptorInCharacteristic(con);
            if (!validateConfig(payload, con)) {
                discoveryEvents.postEvent(13);
                return;
            }

            // This one characteristic is queued with the platform's disable value instead of its
            // enable value.
            if (con.equalsIgnoreCase("")) {
                payload = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
            }
            // The value is stored as a String and turned back into bytes in flushWrites. The
            // platform's enable and disable constants use only bytes below 0x80, which survive
            // this round trip.
            pendingCommand.add(new String(payload));

            pendingWrites.add(pendingCommand);
            requiredDes++;
        }
        if (requiredDes != requestedDes) {
            discoveryEvents.postEvent(13);
            return;
        }

        // Fewer than 4 descriptor requests counts as failure, even when every value was valid.
        if (requestedDes < 4) {
            discoveryEvents.postEvent(13);
            return;
        }

        discoveryEvents.postEvent(11);
    }

    /**
     * Turns syncResult into the text for the "Synchronization Failed!" log line. Codes not listed
     * here print as "comm. failed" with the number, for example "e=42".
     */
    private String describeFailure() {
        if (syncResult == 25) {
            return "";
        }
        if (syncResult == 26) {
            return "( connect failed )";
        }
        if (syncResult == 27) {
            return "( discovery failed ), e=" + discoveryError;
        }
        if (syncResult == 28) {
            return "( download failed )";
        }
        if (syncResult == 34) {
            return "( connect timedout )";
        }
        if (syncResult == 35) {
            return "( powered off )";
        }

        return "( comm. failed ), e=" + syncResult;
    }

    /**
     * Returns false and reports nothing when the link is already up. While a connect is in
     * progress it reports 26. Otherwise it resets all per-session state and waits up to 24000 ms
     * for 21, 22 or 23. 21 reports 31, -2 disconnects and reports 34, and every other outcome
     * disconnects and reports 26.
     */
    private boolean connectPeripheral(String addr) {
        if (this.gattSession.gattSession.syncIsGattConnectedToDevice()) {
            return false;
        }

        if (this.gattSession.gattSession.syncIsConnecting())
        {
            notifySyncState(26);
            return false;
        }


        lowBattery = false;
        ackFlag = false;
        ackReceived = false;
        messageCount = 0;
        readyFlag = true;

        measurementInfo = "";
        patientInfo = "";
        unitText = "";
        timeText = "";
        extraText = "";
        hmacText = "";
        flagText = "";
        configText = "";
        configText2 = "";
        configText3 = "";
        configText4 = "";

        sleepMillis(500);

        connectAttempts++;
        unitMode = (byte) 0;
        syncStartTime = 0;
        syncEndTime = 0;
        firstSync = true;
        // Flushing clears a 23 left by an earlier disconnect, which would otherwise end this wait
        // at once.
        connectEvents.flush();
        connectStartMillis = System.currentTimeMillis();


        if (this.gattSession.gattSession.syncConnect(addr)) {
            Vector<Integer> v = new Vector<Integer>();

            v.add(21);
            v.add(22);
            v.add(23);
            int iRet = this.connectEvents.waitForEvent(v, 24000L);

            if (iRet == 21) {
                this.gattSession.gattSession.syncRequestConnectionPriority(0);

                // The summary's duration counts from here. If this line is never reached,
                // syncStartTime stays at the 0 set above.
                syncStartTime = System.currentTimeMillis();


                notifySyncState(31);

                return true;
            }
            // A 23 means the link dropped during the wait. It skips the failure logs but still
            // disconnects and reports 26.
            if (iRet != 23) {
                if (iRet == -2) {
                    logMessage("M_CONNECT, Connect failed, Error after delay=" + 24000L + "");
                    logMessage("M_DISCONNECT, reason=NA, (APP DISCONNECT)");
                    this.gattSession.gattSession.syncDisconnect();
                    notifySyncState(34);
                    return false;
                }
                logMessage("M_CONNECT, Connect failed, Error after delay=24000ms, error=" + iRet);
                logMessage("M_DISCONNECT, reason=NA, (APP DISCONNECT)");
            }
            this.gattSession.gattSession.syncDisconnect();
        } else {
            logMessage("M_CONNECT, Connect failed, gatt api call failed,");
        }

        notifySyncState(26);
        return false;
    }

    /**
     * Queues one descriptor write (command 7) per pending entry, in discovery order, then empties
     * the list. It always returns true.
     */
    private boolean flushWrites() {
        int index = 0;
        int count = this.pendingWrites.size();
        while (index < count) {
            Vector<String> pendingCommand = pendingWrites.get(index);
            String addr = "";
            byte[] abData;
            if (pendingCommand != null) {
                addr = (String) pendingCommand.elementAt(0);
                String val = (pendingCommand.elementAt(1));
                abData = val.getBytes();
                queueDescriptorWrite(addr, abData);
            }
            index++;
        }
        pendingWrites.clear();
        return true;
    }

    /**
     * Waits in two phases of up to 5000 ms each: first for 24 from onServicesDiscovered, then,
     * with 11 added, for runDiscovery's verdict. It returns 0 on success and also when discovery
     * cannot be started, 2 on disconnect (23), and 1 otherwise.
     */
    private int discoverServices(String strDeviceName, String addr) {
        this.discoveryError = 0;
        this.discoveryEvents.flush();
        if (!this.gattSession.gattSession.syncDiscoverServices()) {
            return 0;
        }
        Vector<Integer> v = new Vector<Integer>();
        v.add(24);
        v.add(12);
        v.add(13);
        v.add(23);

        long TIMEOUT = 5000;

        int iRet = this.discoveryEvents.waitForEvent(v, TIMEOUT);
        if (iRet == 24) {
            v.add(11);
            iRet = this.discoveryEvents.waitForEvent(v, TIMEOUT);
            if (iRet == 11) {
                // After success it waits 1000 ms before reporting 39.
                sleepMillis(1000);
                notifySyncState(39);
            } else {
                // Codes from the second phase are stored times ten to tell the phases apart. For
                // example, 13 from runDiscovery becomes 130, while 13 in the first phase stays 13,
                // and -2 becomes -20.
                this.discoveryError = iRet * 10;
                if (iRet == -2) {
                    logMessage("BLE, ERROR, Discovery failed to complete after delay=" + TIMEOUT);
                } else if (iRet == 12 || iRet == 13) {
                } else if (iRet == 23) {
                    return 2;
                }
                return 1;
            }
        } else {
            this.discoveryError = iRet;
            if (iRet == -2) {
                logMessage("BLE, ERROR, Discovery failed to start after delay=" + TIMEOUT);
            } else if (iRet == 12 || iRet == 13) {
            } else if (iRet == 23) {
                return 2;
            }
            return 1;
        }


        return 0;
    }

    /**
     * Completing the sync only queues a read on the write queue. handleAck and parseMeterData act
     * on the reply later.
     */
    private boolean finishSync() {
        queueRead("");
        return true;
    }

    /**
     * 12 is the platform's BOND_BONDED. A null or malformed address, a missing adapter or any
     * RuntimeException gives false.
     */
    private boolean isBonded(String address) {
        if (address == null) {
            logMessage("APP, ERROR, Failed to get bond state, bad device address, a=NULL");
            return false;
        }

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return false;
        }

        BluetoothDevice objBtDev = null;
        try {
            if (BluetoothAdapter.checkBluetoothAddress(address)) {
                objBtDev = adapter.getRemoteDevice(address);
            } else {
                logMessage(String.format("APP, ERROR, Failed to get bond state, bad device address, a=%s", address));
                objBtDev = null;
            }
        } catch (RuntimeException ex) {
            objBtDev = null;
        }
        if (objBtDev == null) {
            return false;
        }

        int iBondState = 10;
        try {
            iBondState = objBtDev.getBondState();
        } catch (RuntimeException ex) {
            iBondState = 10;
        }
        return iBondState == 12;
    }

    /**
     * 25 is the code reported when parseMeterData sees completion. Any other last result counts as
     * a sync still in progress.
     */
    private boolean isSyncActive() {
        return syncResult != 25;
    }

    /**
     * Sends the manager the device ID and name with kind 4 and value 0, then peripheral state 4.
     */
    private void notifyDeviceReady(String str1, String str2) {
        if (this.bleManager != null) {
            ((AndroidBLEManager) this.bleManager).notifyDeviceIDandName(str1, str2, 4, 0);
        }
        if (this.bleManager != null) {
            ((AndroidBLEManager) this.bleManager).notifyPluginWithPeripheralState(4);
        }
    }

    /**
     * Sets lowBattery only for the exact two-byte payload {0x81, 0x00} ((byte) -127 is 0x81) on
     * the service and characteristic checked here. Other payloads leave the flag unchanged.
     */
    private void checkLowBattery(MeterCommand cmd) {
        if (cmd.payload.length != 2) {
            return;
        }
        byte[] abLow = new byte[2];
        abLow[0] = (byte) -127;
        abLow[1] = (byte) 0;
        if (!bytesEqual(cmd.payload, abLow) || !cmd.id2.equalsIgnoreCase("") || !cmd.charId.equalsIgnoreCase("")) {
            return;
        }
        lowBattery = true;
    }

    /**
     * Runs on the read thread for characteristic values whose properties equal 40. Completion
     * packets log the summary and report 25. Packets from the checked characteristic fill the
     * unit, measurement, time and patient strings. A 4-byte packet fills hmacText and may also
     * signal completion. A 3-byte reply that starts with 0xF0 and carries a non-zero error byte
     * ends the session with 42.
     */
    private void parseMeterData(MeterCommand cmd) {
        if (cmd.id2.equalsIgnoreCase("")
                && cmd.charId.equalsIgnoreCase("")
                && cmd.payload.length > 0) {
            this.notifyPending = false;
            this.syncEndTime = System.currentTimeMillis();

            // firstSync limits the summary to one per connection. connectPeripheral sets it again.
            if (this.firstSync) {
                SendMeterConfigAndHistory();
            }
            this.firstSync = false;
            messageCount = 0;
            lowBattery = false;


            notifySyncState(25);
            return;

        } else if (cmd.id2.equalsIgnoreCase("")
                && cmd.charId.equalsIgnoreCase("")) {
            // A 2-byte packet starting with 45 sets the unit. A second byte of 0 gives unitMode 1,
            // 1 gives 2, and anything else gives 0.
            if (cmd.payload.length == 2 && cmd.payload[0] == (byte) 45) {


                unitText = ByteArrayToString(cmd.payload);

                if (cmd.payload[1] == (byte) 0) {
                    unitMode = (byte) 1;
                } else if (cmd.payload[1] == (byte) 1) {
                    unitMode = (byte) 2;
                } else {
                    unitMode = (byte) 0;
                }
            }
            if (cmd.payload.length == 3) {
                if (cmd.payload[0] == (byte) 59) {
                    String s1 = ByteArrayToString(cmd.payload);
                    // -64 is 0xC0 and -80 is 0xB0. For example, {59, 55, 0xC0} appends "(5.5",
                    // because 55 / 10.0 = 5.5, while {59, 55, 0xB0} appends "(55". Any other third
                    // byte keeps just the hex text.
                    if (cmd.payload[2] == (byte) -64) {
                        s1 = s1 + "(" + (((double) cmd.payload[1]) / 10);
                    } else if (cmd.payload[2] == (byte) -80) {
                        s1 = s1 + "(" + ((int) cmd.payload[1]);
                    } else {
                        measurementInfo = s1;
                        return;
                    }
                    measurementInfo = s1;
                    return;

                } else if (cmd.payload[0] == (byte) 61) {
                    timeText = ByteArrayToString(cmd.payload);
                    return;
                } else if (cmd.payload[0] != (byte) -16) {
                    return;
                } else {
                    if (cmd.payload[1] == (byte) 58) {
                        measurementInfo = ByteArrayToString(cmd.payload) + "";
                        return;
                    } else if (cmd.payload[1] == (byte) 60) {
                        timeText = (ByteArrayToString(cmd.payload) + "");
                        extraText = "";
                        return;
                    } else {
                        return;
                    }
                }
            } else if (cmd.payload.length != 9) {
                return;
            } else {
                if (cmd.payload[0] == (byte) 6) {
                    patientInfo = ByteArrayToString(cmd.payload);
                    return;
                }
                return;
            }
        } else if (cmd.id2.equalsIgnoreCase("")
                && cmd.charId.equalsIgnoreCase("")
                && cmd.payload.length == 4) {
            hmacOk = false;
            hmacText = ByteArrayToString(cmd.payload);
            // Only the pattern {6, any, 1, 6} counts as completion. It then takes the same steps
            // as the first branch, including report 25.
            if (cmd.payload.length == 4
                    && cmd.payload[0] == (byte) 6
                    && cmd.payload[2] == (byte) 1
                    && cmd.payload[3] == (byte) 6) {
                hmacOk = true;
                this.notifyPending = false;
                this.syncEndTime = System.currentTimeMillis();

                if (this.firstSync) {
                    SendMeterConfigAndHistory();
                }
                this.firstSync = false;

                messageCount = 0;
                lowBattery = false;


                notifySyncState(25);
            }
        } else if (!cmd.charId.equalsIgnoreCase("") || cmd.payload.length != 3 || cmd.payload[0] != (byte) -16) {
            return;
        } else {
            // -93 is 0xA3 and 67 is 0x43. A non-zero third byte in either reply clears both
            // queues, disconnects and reports 42.
            if (cmd.payload[1] == (byte) -93 && cmd.payload[2] != (byte) 0) {
                logMessage(String.format("ERROR, Bad HMAC Reply, chr=%s, data=%s", cmd.charId, ByteArrayToString(cmd.payload)));
                this.writeQueue.clearQueue();
                this.readQueue.clearQueue();
                this.gattSession.gattSession.syncDisconnect();


                notifySyncState(42);
            }
            if (cmd.payload[1] != (byte) 67 || cmd.payload[2] == (byte) 0) {
                return;
            } else {
                logMessage(String.format("ERROR, Bad HMAC Reply, chr=%s, data=%s", cmd.charId, ByteArrayToString(cmd.payload)));
                this.writeQueue.clearQueue();
                this.readQueue.clearQueue();
                this.gattSession.gattSession.syncDisconnect();


                notifySyncState(42);
            }
        }
    }

    /**
     * Returns 2 for a read from the checked characteristic, after queueing every pending
     * descriptor write. Any other read returns 0 and is forwarded to the manager.
     */
    private int handleAck(MeterCommand cmd) {
        if (!cmd.id2.equalsIgnoreCase("") || !cmd.charId.equalsIgnoreCase("")) {
            return 0;
        }
        flushWrites();
        return 2;
    }

    /**
     * Records config writes to the checked characteristic for the summary. {1, 6} goes to
     * configText, {1, 1} to flagText and also sets unitFlag, and the remaining two-byte payloads
     * fall through as coded. A 5-byte payload is kept only while flagText is still empty.
     */
    private void parseConfig(MeterCommand cmd) {
        if (cmd.charId.equals("")) {
            String str = ByteArrayToString(cmd.payload);
            if (cmd.payload.length == 2) {
                if (bytesEqual(cmd.payload, new byte[]{(byte) 1, (byte) 6})) {
                    configText = str;
                } else if (bytesEqual(cmd.payload, new byte[]{})) {
                    configText3 = str;
                } else {
                    flagText = str;
                    if (bytesEqual(cmd.payload, new byte[]{(byte) 1, (byte) 1})) {
                        this.unitFlag = true;
                    }
                }
            } else if (cmd.payload.length == 5 && flagText.isEmpty()) {
                flagText = str;
            }
        }
    }

    /**
     * init stores the error code in the anonymous Runnable before it exists. The manager is then
     * called on a new thread, so the read thread does not wait for it.
     */
    private void notifyCommError(int error) {
        final Runnable envRunnable = new Runnable()
        {
            private int errorCode;
            @Override
            public void run() {
                ((AndroidBLEManager) bleManager).NotifyBLECommunicationError(errorCode);
            }

            public Runnable init(int _error)
            {
                errorCode = _error;
                return this;
            }

        }.init(error);

        if (bleManager == null) {
            logMessage("APP, ERROR, Null object hostObject, in SendBLECommunicationErrorToJNI");
            return;
        }

        Thread td = new Thread(envRunnable);
        td.start();
    }

    /**
     * An echo packet is 4 bytes whose first byte is 37 (0x25), on a characteristic that passes the
     * prefix test.
     */
    private boolean isEchoPacket(MeterCommand cmd) {
        return cmd.payload.length == 4 && cmd.charId.startsWith("") && cmd.payload[0] == (byte) 37;
    }

    /**
     * Queues a descriptor write, not a characteristic write. Null data becomes an empty array, and
     * a missing session or characteristic id is only logged.
     */
    public void sendConfigWrite(String chr, byte[] data) {
        if (this.gattSession == null) {
            logMessage("APP, ERROR, Null object in sendWriteCmd, Failed to use GattDevice");
            return;
        }
        if (chr == null) {
            logMessage("APP, ERROR, Null object in sendWriteCmd, Failed to use strCharID");
            return;
        }
        if (data == null) {
            data = new byte[0];
        }
        AppLogger.info(this.logTag, "sending discript config to meter, chr=" + chr + ", data len=" + data.length);
        queueDescriptorWrite(chr, data);
    }

    // Verifies the checksum of a queued command and routes it to the device or the middleware
    public void handleQueuedCommand(Object o) {
        MeterCommand cmd = (MeterCommand) o;
        if (cmd == null) {
            return;
        }
        // The checksum is recomputed here and compared with the one stamped when the item was
        // queued, so an item whose fields changed after queueing is logged and dropped.
        byte chk = cmd.testCheckSum();
        String msg;
        if (chk == cmd.checksum) {
            int type = receiverType(cmd);
            if (type == 2) {
                sendDataToDevice(cmd);
                return;
            }
            if (type == 4) {
                sendDataToMiddleware(cmd);
                return;
            }
            msg = "APP, ERROR, Wrong Receipient Type, Type=" + cmd.state;
        } else {
            String sChk = String.format("", chk);
            String sExpected = String.format("", cmd.checksum);
            msg = "APP, ERROR, Checksum Failed, chk=" + sChk + " ,should be=" + sExpected;
        }
        logMessage(msg);
    }

    public void requestServiceDiscovery(String strDeviceName, String address) {
        queueDiscoverServices(strDeviceName, address);
    }

    public void loadConfiguration(String addr) {
        readConfiguration(addr);
    }

    public void endSync() {
        queueFinish();
    }

    public void setLogLastFlag(boolean flag) {
        logLastFlag = flag;
    }

    /**
     * Queues command 3. Nothing happens before init, because gattSession is null until then.
     */
    public void sendReadCmd(String strChar) {
        if (this.gattSession == null) {
            logMessage("APP, ERROR, Null object, Failed to use SendRead in GattDevice");
            return;
        }
        if (strChar == null) {
            logMessage("APP, ERROR, Null object, Failed to use Chrx id string in SendRead");
            return;
        }
        AppLogger.info(this.logTag, "sending read cmd to meter, chr=" + strChar);
        queueRead(strChar);
    }


    /**
     * Blocks the write thread until awaitReply sees 14. For a write, that comes from
     * onCharacteristicChanged when a changed characteristic's properties equal 40, the sum of the
     * platform's WRITE (0x08) and INDICATE (0x20) bits. A successful onCharacteristicWrite posts
     * nothing. If the write cannot be started, it is retried once after 500 ms, and a second start
     * failure returns false without a log.
     */
    public boolean writeCharacteristic(String chr, byte[] data) {
        int iRet = 0;


        BluetoothGattCharacteristic Chrx = (BluetoothGattCharacteristic) this.characteristics.get(chr);
        String errorMessage;

        if (data == null) {
            errorMessage = "sendWriteCommand failed. null Command object";
        } else if (Chrx != null) {
            if (!Chrx.setValue(data)) {
                logMessage(String.format("ERROR, WriteCharacteristics() Send Failed, SetValue failed, chr=%s, data=%s", chr, ByteArrayToString(data)));
                return false;
            }

            // 2 is WRITE_TYPE_DEFAULT. deviceEvents is flushed next so that an earlier event does
            // not count as this reply.
            Chrx.setWriteType(2);
            this.deviceEvents.flush();
            String serviceUUID = getServiceUuidText(Chrx);

            if (this.gattSession.gattSession.syncWriteCharacteristic(Chrx)) {
                AppLogger.info(this.logTag, "Characteristics Write operation initiated for " + Chrx.getUuid().toString());

                iRet = awaitReply();
                if (iRet == 14) {
                    return true;
                } else {
                    errorMessage = "ERROR, WriteCharacteristics() Reply Failed, event=" + iRet + "" + chr + "" + serviceUUID + ", data=" + ByteArrayToString(data);
                }
            } else {
                AppLogger.info(this.logTag, "Failed: Characteristic Write Initiation, objBluetoothGatt==null for " + Chrx.getUuid().toString());


                // Retry
                sleepMillis(500);

                if (!this.gattSession.gattSession.syncWriteCharacteristic(Chrx)) {
                    return false;
                }
                logMessage(String.format("WARNING, WriteCharacteristics() SendRecv OK but after retry, chr=%s%s, data=%s", chr, serviceUUID, ByteArrayToString(data)));
                iRet = awaitReply();
                if (iRet == 14) {
                    return true;
                }
                errorMessage = String.format("ERROR, WriteCharacteristics(), Send Failed after retry, chr=%s%s, data=%s", chr, serviceUUID, ByteArrayToString(data));
            }

            logMessage(errorMessage);
            return false;
        } else {
            errorMessage = "sendWriteCommand failed. null Charac object";
        }

        AppLogger.error(this.logTag, errorMessage);
        return false;
    }

    /**
     * Null data becomes an empty array. A missing session or characteristic id is logged, and
     * nothing is queued.
     */
    public void sendWriteCmd(String strChar, byte[] data) {
        if (this.gattSession == null) {
            logMessage("APP, ERROR, Null object in sendWriteCmd, Failed to use GattDevice");
            return;
        }
        if (strChar == null) {
            logMessage("APP, ERROR, Null object in sendWriteCmd, Failed to use strCharID");
            return;
        }
        if (data == null) {
            data = new byte[0];
        }
        AppLogger.info(this.logTag, "sending write cmd to meter, chr=" + strChar + ", data len=" + data.length);
        queueCharWrite(strChar, data);
    }

    /**
     * Returns only whether the platform accepted the SDP fetch request. The UUIDs themselves are
     * not returned here.
     */
    public boolean fetchUuids(String strAddress) {
        BluetoothAdapter objBtAdapter = null;

        try {
            objBtAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException ex) {
            objBtAdapter = null;
        }
        if (objBtAdapter == null) {
            return false;
        }

        BluetoothDevice objBtDev = null;
        try {
            objBtDev = objBtAdapter.getRemoteDevice(strAddress);
        } catch (RuntimeException ex) {
            objBtDev = null;
        }
        if (objBtDev == null) {
            return false;
        }

        boolean b = false;
        try {
            b = objBtDev.fetchUuidsWithSdp();
        } catch (RuntimeException ex2) {
            b = false;
            logMessage("APP, ERROR, Exeption in fetchUuidsWithSdp, e=" + ex2.getMessage());
        }
        return b;
    }

    /**
     * Returns 0 for a missing adapter, a bad address or any exception. 0 is none of the platform's
     * bond states (10, 11 and 12), so callers can tell these failures apart.
     */
    public int getBondState(String address) {
        BluetoothAdapter adapter = null;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException ex) {
            adapter = null;
        }
        if (adapter == null) {
            return 0;
        }
        boolean bCheck = false;
        try {
            bCheck = BluetoothAdapter.checkBluetoothAddress(address);
        } catch (RuntimeException ex2) {
            bCheck = false;
        }
        if (!bCheck) {
            return 0;
        }
        BluetoothDevice objBtDev = null;
        try {
            objBtDev = adapter.getRemoteDevice(address);
        } catch (RuntimeException ex3) {
            objBtDev = null;
        }
        if (objBtDev == null) {
            return 0;
        }
        int state = 0;
        try {
            return objBtDev.getBondState();
        } catch (RuntimeException ex4) {
            return state;
        }
    }

    /**
     * Cancels a running scan on the default adapter and ignores every failure.
     */
    public void cancelDiscovery() {
        BluetoothAdapter adapter = null;
        try {
            adapter = BluetoothAdapter.getDefaultAdapter();
        } catch (RuntimeException ex) {
            adapter = null;
        }
        if (adapter != null) {
            try {
                adapter.cancelDiscovery();
            } catch (RuntimeException ex2) {
            }
        }
    }

    /**
     * Computes the enable value for each named characteristic. If any is invalid, it disconnects
     * and queues nothing. Otherwise it queues the four descriptor writes in this order on the
     * write queue.
     */
    public void readConfiguration(String addr) {
        byte[] customConfig = this.getValueOfDescriptorInCharacteristic("");
        byte[] errorRecord = this.getValueOfDescriptorInCharacteristic("");
        byte[] errorRecordCp = this.getValueOfDescriptorInCharacteristic("");
        byte[] batteryProfile = this.getValueOfDescriptorInCharacteristic("");
        this.getValueOfDescriptorInCharacteristic("");

        if (!validateConfig(customConfig, "CUSTOM_CONFIGURATION_CP")) {
            this.gattSession.gattSession.syncDisconnect();
            return;
        }
        if (!validateConfig(errorRecord, "ERROR_RECORD")) {
            this.gattSession.gattSession.syncDisconnect();
            return;
        }
        if (!validateConfig(errorRecordCp, "ERROR_RECORD_CP")) {
            this.gattSession.gattSession.syncDisconnect();
            return;
        }
        if (!validateConfig(batteryProfile, "BATTERY_PROFILE")) {
            this.gattSession.gattSession.syncDisconnect();
            return;
        }

        queueDescriptorWrite("", customConfig);
        queueDescriptorWrite("", errorRecord);
        queueDescriptorWrite("", errorRecordCp);
        queueDescriptorWrite("", batteryProfile);
    }

    public void reloadConfiguration(String addr) {
        readConfiguration(addr);
    }

    /**
     * Command 22 goes to the read queue, where case 22 reports the device as ready and, for a
     * bonded device, waits for signalDisconnect.
     */
    public void queueConnectRequest(String strDeviceName, String address) {
        queueConnectCommand(22, strDeviceName, address);
    }

    /**
     * Runs on the Bluetooth callback thread. A characteristic whose properties equal 40 (WRITE |
     * INDICATE) becomes command 4, for parseMeterData, and ends the writer's wait with 14. Any
     * other becomes command 6 and posts 15, which awaitReply ignores. The item is queued before
     * the event is posted.
     */
    public void onCharacteristicChanged(BluetoothGatt objBtGatt, BluetoothGattCharacteristic objBtChr) {
        String msg = "";

        if (objBtGatt == null) {
            this.deviceEvents.postEvent(10);
            msg = "onCharacteristicChanged error, Gatt object null";

        } else if (objBtChr == null) {
            this.deviceEvents.postEvent(10);
            msg = "onCharacteristicChanged error, BtChar object null";

        } else {
            String srvUUID = getServiceUuidText(objBtChr);
            String chrUUID = toShortUuid(objBtChr.getUuid().toString());

            byte[] data = objBtChr.getValue();
            if (data == null) {
                data = new byte[0];
            }

            if (objBtChr.getProperties() == 40) {
                enqueueEvent(4, getDeviceAddress(objBtGatt), srvUUID, chrUUID, data);
                this.deviceEvents.postEvent(14);
            } else {
                enqueueEvent(6, getDeviceAddress(objBtGatt), srvUUID, chrUUID, data);
                this.deviceEvents.postEvent(15);
            }

            msg = "Characteristic changed for " + objBtChr.getUuid() + " and value is <toString>";
        }

        AppLogger.info(this.logTag, msg);
    }


    /**
     * Status 0 queues the value as command 2 and posts 14, which ends readCharacteristic's wait.
     * Any other status posts only 10.
     */
    public void onCharacteristicRead(BluetoothGatt objBtGatt, BluetoothGattCharacteristic Chrx, int status) {
        String mgs = "";

        if (objBtGatt == null) {
            this.deviceEvents.postEvent(10);
            mgs = "onCharacteristicChanged error, Gatt object null";
        } else if (Chrx == null) {
            this.deviceEvents.postEvent(10);
            mgs = "onCharacteristicChanged error, Chrx object null";
        } else {
            String serviceUUID = getServiceUuidText(Chrx);
            String characUuid = toShortUuid(Chrx.getUuid().toString());
            byte[] data = Chrx.getValue();
            if (data == null) {
                data = new byte[0];
            }
            if (status == 0) {
                AppLogger.info(this.logTag, "Success: onCharacteristicRead returned len=" + data.length + " for " + characUuid);
                enqueueEvent(2, getDeviceAddress(objBtGatt), serviceUUID, characUuid, data);
                this.deviceEvents.postEvent(14);
                return;
            }

            AppLogger.info(this.logTag, "Falied: onCharacteristicRead returned " + status + " for " + characUuid);
            this.deviceEvents.postEvent(10);
            return;
        }
        AppLogger.info(this.logTag, mgs);
    }

    /**
     * Only failures post an event. A successful write leaves writeCharacteristic waiting for the
     * meter's indication.
     */
    public void onCharacteristicWrite(BluetoothGatt objBtGatt, BluetoothGattCharacteristic Chrx, int status) {

        if (status == 0) {
            if (Chrx != null) {
                AppLogger.info(this.logTag, "Successful: characteristic write " + Chrx.getUuid().toString());
            }

        } else {
            if (Chrx != null) {
                AppLogger.info(this.logTag, "Failed: characteristic write. Status " + status + " " + Chrx.getUuid().toString());
            }
            // Wake up the waiting thread so it does not hang without a reply from the meter
            this.deviceEvents.postEvent(10);
        }

    }

    /**
     * Drives the connect waiter. Connected posts 21 or 22 by status. Disconnected closes the
     * session, posts 23 to both the connect and discovery waiters so whichever thread is blocked
     * wakes up, empties both queues and reports to the manager. States other than 0 to 3 queue a
     * communication error.
     */
    public void onConnectionStateChange(BluetoothGatt objBtGatt, int status, int newState) {
        String msg;
        switch (newState) {
            case 0: //DISCONNECTED

                String name_1 = getDeviceName(objBtGatt);
                String addr_1 = getDeviceAddress(objBtGatt);
                this.gattSession.gattSession.syncSetDeviceInfo(addr_1, name_1);

                this.deviceEvents.postEvent(16);
                // If gattConnected is still false at disconnect, the link never came up during
                // this attempt.
                if (!gattConnected) {

                    logMessage("M_CONNECT, Connect failed, stopped by M_DISCONNECT #" + this.connectAttempts);
                }
                // This check uses syncResult before the reports below replace it, so the failure
                // text describes the state before the drop.
                if (isSyncActive()) {
                    String dstr = describeFailure();
                    logMessage("M_SYNC, Synchronization Failed!, " + dstr);
                }

                this.gattConnected = false;
                logDisconnect(status, newState);
                this.messageCount = 0;
                AppLogger.info(this.logTag, "Disconnected Peripheral Name: " + name_1 + " and ID: " + addr_1);
                this.gattSession.gattSession.syncClose();

                this.connectEvents.postEvent(23);
                this.discoveryEvents.postEvent(23);
                if (this.readQueue != null) {
                    this.readQueue.clearQueue();
                }
                if (this.writeQueue != null) {
                    this.writeQueue.clearQueue();
                }

                // Status 19 and 8 both report 35, and 8 also queues a communication error. When a
                // manager is set, 32 follows in every case and becomes the last recorded result.
                if (status == 19) {

                    notifySyncState(35);


                } else if (status == 8) {

                    notifySyncState(35);


                    queueStateChange(newState);
                }


                if (this.bleManager != null) {
                    notifySyncState(32);
                }

                return;
            case 1: //Connecting
                msg = "Connecting BLE Device.";
                break;

            case 2: // CONNECTED

                this.gattConnected = true;
                connectedTime = System.currentTimeMillis();

                // Waits 250 ms before reading the device name and address and posting the connect
                // event.
                sleepMillis(250);


                String name = getDeviceName(objBtGatt);
                String addr = getDeviceAddress(objBtGatt);
                this.gattSession.gattSession.syncSetDeviceInfo(addr, name);


                logMessage("M_CONNECTED, status=" + status + "" + newState + "" + (connectedTime - connectStartMillis) + "," + timeoutMs);

                if (status == 0) {
                    AppLogger.info(this.logTag, "Peripheral connected, status code=" + status);
                    this.connectEvents.postEvent(21);
                } else {

                    AppLogger.info(this.logTag, "Error Connecting to the device. Status " + status);
                    this.connectEvents.postEvent(22);
                }
                return;
            case 3: //DISCONNECTING
                msg = "Disconnecting BLE Device.";
                break;
            default:
                queueStateChange(newState);
                return;
        }
        AppLogger.info(this.logTag, msg);

    }

    public void onDescriptorRead(BluetoothGatt objBtGatt, BluetoothGattDescriptor objBTGD, int status) {
    }

    /**
     * On success it remembers the descriptor and executes the reliable write begun in
     * writeDescriptor. The completion then arrives in onReliableWriteCompleted. Any non-zero
     * status posts 10, ending writeDescriptor's wait with failure.
     */
    public void onDescriptorWrite(BluetoothGatt objBtGatt, BluetoothGattDescriptor objBTGD, int status) {

        AppLogger.debug(this.logTag, "onDescriptorWrite descriptor writing to " + "" + " in service " + "");
        //Success-- GATT_SUCCESS
        if (status == 0) {
            lastDescriptor = objBTGD;
            descriptorState = 2;
            this.gattSession.gattSession.syncExecuteReliableWrite();
        } else {
            if (status == 5) {

                logMessage("ERROR, GATT_INSUFFICIENT_AUTHENTICATION, error=" + status);
                // 10 is the platform's BOND_NONE.
                if (objBtGatt.getDevice().getBondState() == 10) {
                    AppLogger.debug("", "onDescriptorWrite(), status=INSUFFICIENT_AUTHENTICATION, state=BOND_NONE");
                }

            } else if (status == 15) {

                logMessage("ERROR, GATT_INSUFFICIENT_ENCRYPTION, error=" + status);
                AppLogger.debug("", "onDescriptorWrite(), status=GATT_INSUFFICIENT_ENCRYPTION");

            } else {

                logMessage("ERROR, onDescriptorWrite(), Failed, error=" + status);
                AppLogger.info(this.logTag, "Error: onDescriptorWrite for  returned: " + status);
            }
        }

        if (status != 0) {
            this.deviceEvents.postEvent(10);
        }
    }

    /**
     * Acts only after a successful descriptor write. On status 0 it queues a write confirmation
     * (command 8) for the descriptor's characteristic and posts 14, which completes
     * writeDescriptor. Other statuses post 10.
     */
    public void onReliableWriteCompleted(BluetoothGatt objBtGatt, int status) {
        String addr = "";
        if (objBtGatt != null) {
            BluetoothDevice objBtDev = objBtGatt.getDevice();
            if (objBtDev != null) {
                addr = objBtDev.getAddress();
            }
        }

        if (descriptorState == 2) {
            if (status == 0) {
                BluetoothGattCharacteristic objBtChrx = this.lastDescriptor.getCharacteristic();
                String srvUUID = getServiceUuidText(objBtChrx);
                String chrUUID = toShortUuid(objBtChrx.getUuid().toString());
                enqueueEvent(8, addr, srvUUID, chrUUID, new byte[0]);
                this.deviceEvents.postEvent(14);

            } else {
                this.deviceEvents.postEvent(10);

            }
        }
    }

    /**
     * Every failure posts 12 to the discovery waiter. On success the services are copied, 24 ends
     * discoverServices' first wait, and runDiscovery is queued to deliver the second verdict.
     */
    public void onServicesDiscovered(BluetoothGatt objBtGatt, int status) {
        if (objBtGatt == null) {
            logMessage("BLE, ERROR, ServicesDiscovered failed, GATT object is NULL");
            this.discoveryEvents.postEvent(12);

        } else if (status != 0) {
            logMessage("BLE, ERROR, ServicesDiscovered failed, status=" + status);
            this.discoveryEvents.postEvent(12);
            AppLogger.info(this.logTag, "onServicesDiscovered received: " + status);

        } else if (this.services == null) {
            logMessage("BLE, ERROR, ServicesDiscovered failed, Discoverd Services list is NULL");
            this.discoveryEvents.postEvent(12);

        } else {
            this.services.clear();

            List<BluetoothGattService> oBtServices = objBtGatt.getServices();
            if (oBtServices == null) {
                logMessage("BLE, ERROR, ServicesDiscovered failed, Gatt Services list is NULL");
                this.discoveryEvents.postEvent(12);

            } else if (oBtServices.size() < 1) {
                logMessage("BLE, ERROR, ServicesDiscovered failed, Gatt Services list is empty");
                this.discoveryEvents.postEvent(12);

            } else {
                this.services.addAll(oBtServices);
                if (this.services.size() < 1) {
                    logMessage("BLE, ERROR, ServicesDiscovered failed, Discoverd Services list is empty");
                    this.discoveryEvents.postEvent(12);

                } else {
                    this.discoveryEvents.postEvent(24);

                    startDiscovery();
                }
            }

        }
    }

    /**
     * Closes the GATT session without waiting for a disconnect event.
     */
    public void stopSync() {
        if (gattSession.gattSession != null)
        {
            gattSession.gattSession.syncClose();
        }
    }

    /**
     * Returns the result of starting the disconnect. The disconnect itself finishes in
     * onConnectionStateChange.
     */
    public boolean cancelPending() {
        if (this.gattSession.gattSession != null) {
            return this.gattSession.gattSession.syncDisconnect();
        }
        return false;
    }

    /**
     * Stores the timeout only for the connected log line. The connect wait in connectPeripheral
     * stays fixed at 24000 ms.
     */
    public boolean connectWithTimeout(String devObj, long timeoutMillis)
    {
        timeoutMs = timeoutMillis;
        return startConnect(devObj);
    }

    /**
     * Creates the session, both queue threads, the three static waiters and the collections.
     * Because the waiters are static, calling init again replaces them for every instance. A
     * thread that fails to start is logged, and the result reflects only whether each object was
     * created.
     */
    public boolean init(Object hostObject)
    {
        host = hostObject;

        this.gattSession = new GattDevice(this, host);
        this.readQueue = new EventDispatchThread(this);
        this.writeQueue = new EventDispatchThread(this);
        deviceEvents = new EventWaiter();
        discoveryEvents = new EventWaiter();
        connectEvents = new EventWaiter();
        this.characteristics = new Hashtable<>();
        this.services = new LinkedList<>();
        this.pendingWrites = new ArrayList<>();
        initialized = false;
        if (this.readQueue != null && !this.readQueue.startThread())
        {
            logMessage("APP, ERROR, Failed to StartDedicatedThread() in DeviceDataExchangeRead");
        }

        if (this.writeQueue != null && !this.writeQueue.startThread()) {
            logMessage("APP, ERROR, Failed to StartDedicatedThread() in DeviceDataExchangeWrite");
        }

        if (this.gattSession == null) {
            return false;
        }
        if (this.readQueue == null) {
            return false;
        }
        if (this.writeQueue == null) {
            return false;
        }
        if (deviceEvents == null) {
            return false;
        }
        return discoveryEvents != null;
    }

    /**
     * True only if a connected link dropped within 2100 ms.
     */
    public boolean disconnect() {
        return disconnectAndWait();
    }

    /**
     * Returns an empty string while no link is up.
     */
    public String getMeterId()
    {
        if (!this.gattSession.gattSession.syncIsConnected())
        {
            return "";
        }
        return this.gattSession.gattSession.syncGetDeviceAddress();
    }

    /**
     * Concatenates the read queue id and then the write queue id.
     */
    public String getIds()
    {
        return "" + this.readQueue.getId() + "" + this.writeQueue.getId();
    }

    // For the plug-in's start log: the ids of the read and write threads and whether a meter is linked
    public String getStatus()
    {
        return "read=" + this.readQueue.getId() + ", write=" + this.writeQueue.getId() + ", linked=" + isConnectedFlag();
    }

    // Keeps a newly bonded meter (address, name) in the app's preferences
    public void saveBondedMeter(String pid, String pname)
    {
        ((android.content.Context) host).getSharedPreferences("pref_bonded_meters", android.content.Context.MODE_PRIVATE)
                .edit().putString(pid, pname).apply();
    }

    /**
     * Posts 40 to the discovery waiter.
     */
    public boolean requestEnd()
    {
        this.discoveryEvents.postEvent(40);
        return true;
    }

    /**
     * Ends the wait in awaitDisconnect during case 22 handling.
     */
    public void signalDisconnect() {
        this.connectEvents.postEvent(29);
    }

    public String getPeripheralName()
    {
        return this.gattSession.gattSession.syncGetMeterMac();
    }

    /**
     * Starts a disconnect only when a link is up, and returns true either way.
     */
    public boolean disconnectIfLinked() {
        if (this.gattSession.gattSession.syncIsConnected()) {
            this.gattSession.gattSession.syncDisconnect();
        }
        return true;
    }

    public String getDeviceIdentifier() {
        return this.gattSession.gattSession.syncGetMeterName();
    }

    public boolean isConnectedFlag()
    {
        return this.gattSession.gattSession.syncIsGattConnectedToDevice();
    }

    /**
     * Queues command 14 on the read queue. It tells the manager the ID with kind 5, with
     * peripheral states 3 and 5 around it.
     */
    public void notifyDeviceId(String strAddress, String strMeterName) {
        queueStatusCommand(14, strAddress, strMeterName);
    }

    /**
     * Queues command 16, which sends the name with kind 6 and then peripheral state 6.
     */
    public void notifyDeviceName(String strAddress, String strMeterName) {
        queueStatusCommand(16, strAddress, strMeterName);
    }

    /**
     * Command 7 leads to writeDescriptor on the write thread, after any writes already queued.
     */
    private void queueDescriptorWrite(String strChar, byte[] data) {
        MeterCommand meterCommand = new MeterCommand(7, "", "", strChar, data);
        queueWriteResponse(meterCommand);
    }

    /**
     * Helpers that format the log lines: readable disconnect reasons, thread details and a meter
     * name with its tag removed.
     */
    private static class LogHelper {
        /**
         * Maps a disconnect status to a label for logDisconnect. Any code not listed, for example
         * 5, gives " (BLE ERROR)".
         */
        public static String disconnectReason(int i) {
            switch (i) {
                case 0:
                    return " (APP DISCONNECT)";
                case 6:
                    return " (MISSING STATUS CODE)";
                case 8:
                    return " (COMM. ERROR, POWER LOSS)";
                case 12:
                    return " (BAD COMMAND)";
                case 18:
                    return " (BAD PARAMETERS)";
                case 19:
                    return " (POWEROFF FROM METER)";
                case 20:
                    return " (METER LOW RESOURCES)";
                case 21:
                    return " (DEVICE POWEROFF)";
                case 22:
                    return " (GATT DISCONNECT)";
                case 26:
                    return " (HIC REMOTE FEATURE)";
                case 30:
                    return " (BAD LMP PARAMETERS)";
                case 34:
                    return " (RESPONSE TIMEOUT)";
                case 36:
                    return " (PDU NOT ALLOWED)";
                case 41:
                    return " (BAD PAIRING KEY)";
                case 42:
                    return " (TRANSACTION COLLISION)";
                case 58:
                    return " (CONTROLLER BUSY)";
                case 59:
                    return " (BAD INTERVAL)";
                case 60:
                    return " (ADVERTISER TIMEOUT)";
                case 61:
                    return " (MIC FAILURE)";
                case 62:
                    return " (CONNECT FAILED)";
                default:
                    return " (BLE ERROR)";
            }
        }

        /**
         * Formats the process id, the OS thread id and its priority, then the Java thread id and
         * priority. If reading them throws a RuntimeException, it falls back to "( no info )".
         */
        public static String threadInfo() {
            String str = ", ( no info )";
            try {
                str = ", [" + android.os.Process.myPid() + ":" + android.os.Process.myTid() + ","
                        + android.os.Process.getThreadPriority(android.os.Process.myTid()) + ""
                        + Thread.currentThread().getId() + "," + Thread.currentThread().getPriority() + "]";
            } catch (RuntimeException e2) {
            }
            return str;
        }

        /**
         * Null becomes an empty string. Every occurrence of the tag is removed, so the name in
         * each log prefix is shorter.
         */
        static String stripContourTag(String name) {
            if (name == null) {
                return "";
            }
            if (name.contains("Contour")) {
                return name.replaceAll("Contour", "");
            }
            return name;
        }
    }
}
