/*
 * Bound Android service that runs a BleScanner and talks to one client over Messengers. onCreate
 * initializes the scanner, starts a background HandlerThread and builds a ServiceHandler on its
 * looper; onBind returns that handler's Messenger binder. Client commands arrive as message codes;
 * code 100 stores the sender's replyTo Messenger, and only after that can sendToApp deliver
 * Bundles of string key/value pairs back, such as status replies and the device data packed by
 * sendDeviceData. Failures at each step are caught and written to a file log with process and
 * thread details, not thrown. onDestroy stops the scan and quits the looper.
 */
package com.soltetix.contour;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.os.RemoteException;

import app.util.AppLogger;

import app.util.BleScanner;

public class BleService extends Service {
    /**
     * Static, so it is shared by every instance; it counts each sendToApp attempt, failed ones
     * included, and appears in failure logs.
     */
    private static int sendCount = 0;
    /**
     * Looper of the background thread, which ServiceHandler runs on; onDestroy quits it.
     */
    private Looper looper = null;
    private Context appContext = null;
    private BleScanner bleScanner = null;
    /**
     * Stays null if any step of onCreate fails, and onBind then returns null.
     */
    private Messenger serviceMessenger = null;
    /**
     * Client's reply channel: set by command 100 and cleared by command 200; sendToApp fails while
     * it is null.
     */
    private Messenger appMessenger = null;
    private final String keyDevName = "SVC_DATA_DEVNAME";
    private final String keyDevAddress = "SVC_DATA_DEVADDRESS";
    private final String keyDevAdvert = "SVC_DATA_DEVADVERT";
    private final String tag = "BleService";
    /**
     * fillBundle refuses to add more than this many key/value pairs.
     */
    private int maxBundleSize = 100;

    public BleService() {
        bleScanner = new BleScanner();
    }

    /**
     * Returns null when getApplicationContext throws; onCreate logs that and still passes the null
     * context to the scanner.
     */
    private Context getAppContext() {
        Context context;
        try {
            context = getApplicationContext();
        } catch (RuntimeException e) {
            log("SVC, getApplicationContext, Exception, e=" + e.getMessage());
            context = null;
        }
        return context;
    }

    /**
     * Gives the intent's data string, an empty string when the intent or its data is null, or an
     * error text when reading throws, so the caller always has something to log.
     */
    private String getIntentData(Intent intent) {
        if (intent != null) {
            try {
                String dataString = intent.getDataString();
                if (dataString != null) {
                    return dataString;
                }
            } catch (RuntimeException e) {
                return "SVC, intent.getDataString() Failed, e=" + e.getMessage();
            }
        }
        return "";
    }

    /**
     * HandlerThread.getLooper waits until the started thread has prepared its looper, so
     * startThread has to run first; null comes back on an exception.
     */
    private Looper getThreadLooper(HandlerThread handlerThread) {
        Looper looper = null;
        try {
            looper = handlerThread.getLooper();
            return looper;
        } catch (RuntimeException e) {
            log("SVC, getLooper, Exception, e=" + e.getMessage());
            return looper;
        }
    }

    /**
     * Decimal identity hash of the object, or an empty string for null; lifecycle logs use it to
     * tell service instances apart.
     */
    private String describeIdentity(Object target) {
        String result = "";
        if (target != null) {
            try {
                String hash = "" + System.identityHashCode(target);
                if (hash != null) {
                    result = hash;
                }
            } catch (RuntimeException e) {
                return "SVC, identityHashCode() Failed, e=" + e.getMessage();
            }
        }
        return result;
    }

    /**
     * Same pattern as getIntentData, applied to the intent's MIME type.
     */
    private String getIntentType(Intent intent) {
        if (intent != null) {
            try {
                String type = intent.getType();
                if (type != null) {
                    return type;
                }
            } catch (RuntimeException e) {
                return "SVC, intent.getType() Failed, e=" + e.getMessage();
            }
        }
        return "";
    }

    // Dispatches the commands the app sends through the service messenger
    class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override // android.os.Handler
        public void handleMessage(Message message) {
            // Runs on the background looper; the lock is the handler itself, so message handling
            // is serialized.
            synchronized (this) {
                switch (message.what) {
                    // Code 1 starts a delayed scan and replies with code 2 and "Scan-ON"; the
                    // reply is sent even when the scanner is null.
                    case 1:
                        if (BleService.this.bleScanner != null) {
                            BleService.this.bleScanner.startScanDelayed();
                        }
                        BleService.this.sendToApp(2, new String[]{"SVC_DATA_SCAN_STATUS"}, new String[]{"Scan-ON"});
                        break;
                    // Code 3 stops scanning and replies with code 4 and "Scan-OFF".
                    case 3:
                        if (BleService.this.bleScanner != null) {
                            BleService.this.bleScanner.stopScan();
                        }
                        BleService.this.sendToApp(4, new String[]{"SVC_DATA_SCAN_STATUS"}, new String[]{"Scan-OFF"});
                        break;
                    // Codes 5 and 7 turn the scanner's host notification on and off, and send no
                    // reply.
                    case 5:
                        BleService.this.log("SVC, Rescan OK");
                        if (BleService.this.bleScanner != null) {
                            BleService.this.bleScanner.setNotifyHost(true);
                        }
                        break;
                    case 7:
                        if (BleService.this.bleScanner != null) {
                            BleService.this.bleScanner.setNotifyHost(false);
                        }
                        break;
                    case 9:
                        if (BleService.this.bleScanner != null) {
                            BleService.this.bleScanner.stopRescan();
                        }
                        break;
                    // appMessenger is assigned before sendToApp runs, otherwise the code 101 reply
                    // would have no destination and would fail; the scanner is also initialized
                    // again with the context stored in onCreate.
                    case 100:
                        BleService.this.appMessenger = message.replyTo;
                        BleService.this.bleScanner.init(BleService.this.appContext, BleService.this);
                        BleService.this.sendToApp(101, new String[]{"SVC_DATA_STATUS"}, new String[]{"Service-ON"});
                        break;
                    // The code 201 reply goes out before appMessenger is cleared, so the client
                    // still gets it; every later sendToApp fails until another code 100 arrives.
                    case 200:
                        BleService.this.sendToApp(201, new String[]{"SVC_DATA_STATUS"}, new String[]{"Service-OFF"});
                        BleService.this.appMessenger = null;
                        break;
                    // Unknown codes go to Handler's default handling and are logged with their
                    // value.
                    default:
                        super.handleMessage(message);
                        BleService.this.log("SVC, handleMessage Failed, Unknown message, m=" + message.what);
                        break;
                }
            }
        }
    }

    /**
     * The message gets only the what code and no target handler; null comes back if obtain throws.
     */
    private Message obtainMessage(int what) {
        Message message = null;
        try {
            message = Message.obtain((Handler) null, what);
            return message;
        } catch (RuntimeException e) {
            log("SVC, obtainMessageObj, Exception, e=" + e.getMessage());
            return message;
        }
    }

    /**
     * Returns false without trying when no client is registered, and false when send throws
     * RemoteException.
     */
    private boolean sendMessage(Message message) {
        Messenger messenger = this.appMessenger;
        if (messenger == null) {
            return false;
        }
        try {
            messenger.send(message);
            return true;
        } catch (RemoteException e) {
            log("SVC, sendData, Exception, e=" + e.getMessage());
            return false;
        }
    }

    /**
     * keys and values must be non-null, since the length checks run outside the try; unequal
     * lengths or more than maxBundleSize keys return false before anything is written. For
     * example, three keys and three values give three putString entries.
     */
    private boolean fillBundle(Bundle bundle, String[] keys, String[] values) {
        if (bundle == null) {
            return false;
        }
        if (values.length != keys.length) {
            return false;
        }
        if (keys.length > this.maxBundleSize) {
            return false;
        }
        try {
            for (int i = 0; i < values.length; i++) {
                bundle.putString(keys[i], values[i]);
            }
            return true;
        } catch (RuntimeException e) {
            log("SVC, setBundleData, Exception, e=" + e.getMessage());
            return false;
        }
    }

    private boolean attachBundle(Message message, Bundle bundle) {
        try {
            message.setData(bundle);
            return true;
        } catch (RuntimeException e) {
            log("SVC, setData, Exception, e=" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns false if start throws, as it does for a thread that was already started.
     */
    private boolean startThread(HandlerThread handlerThread) {
        try {
            handlerThread.start();
            return true;
        } catch (RuntimeException e) {
            log("SVC, startHandlerThread, Exception, e=" + e.getMessage());
            return false;
        }
    }

    /**
     * Every diagnostic in the service goes through here, with process and thread details appended.
     */
    private void log(String msg) {
        AppLogger.logServiceErrorToFile(this, msg + processInfo());
    }

    private String processInfo() {
        try {
            // Gives text like ", [1234:1250,10,F=42,5]": process id, Linux thread id, that
            // thread's priority, then the Java thread id and Java priority.
            return ", [" + Process.myPid() + ":" + Process.myTid() + "," + Process.getThreadPriority(Process.myTid()) + ",F=" + Thread.currentThread().getId() + "," + Thread.currentThread().getPriority() + "]";
        } catch (RuntimeException unused) {
            return ", ( no info )";
        }
    }

    /**
     * Gives manufacturer.model, then the release string and SDK level joined by a dash.
     */
    String deviceInfo() {
        try {
            return Build.MANUFACTURER + "." + Build.MODEL + ", " + Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT;
        } catch (RuntimeException unused) {
            return "<>";
        }
    }

    /**
     * Returns null when onCreate did not create the Messenger, so the client has no interface to
     * call.
     */
    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        log("SVC, Service BOUNDED, o=" + describeIdentity(this));
        Messenger messenger = this.serviceMessenger;
        if (messenger != null) {
            return messenger.getBinder();
        }
        return null;
    }

    @Override // android.app.Service, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration configuration) {
        String msg;
        if (configuration != null) {
            msg = "SVC, onConfigurationChanged, m=" + configuration.uiMode + ",o=" + configuration.orientation + ", s=" + configuration.screenWidthDp + "x" + configuration.screenHeightDp;
        } else {
            msg = "SVC, onConfigurationChanged, newConfig=NULL";
        }
        log(msg);
    }

    /**
     * Steps run in a fixed order: context, scanner init, thread creation, thread start, looper,
     * Messenger. A failed scanner init is logged and the steps go on; any later failure logs and
     * returns, leaving serviceMessenger null, and "Service STARTED" is logged only when every step
     * succeeds.
     */
    @Override // android.app.Service
    public void onCreate() {
        String msg;
        log("SVC, Init, " + deviceInfo());
        this.appContext = getAppContext();
        if (this.appContext == null) {
            log("SVC, getApplicationContext, Failed, Context is NULL");
        }
        if (this.bleScanner == null) {
            msg = "SVC, onCreate, BleScanner is NULL";
        } else {
            if (!this.bleScanner.init(this.appContext, this)) {
                log("SVC, onCreate, SetContext Failed");
            }
            HandlerThread handlerThread;
            try {
                // The thread runs at background priority, and all client commands are handled on
                // it.
                handlerThread = new HandlerThread("SvcThread", Process.THREAD_PRIORITY_BACKGROUND);
            } catch (RuntimeException e) {
                log("SVC, Create HandlerThread, Exception, e=" + e.getMessage());
                return;
            }
            if (!startThread(handlerThread)) {
                log("SVC, onCreate, Failed, startHandlerThread() failed");
                return;
            }
            this.looper = getThreadLooper(handlerThread);
            if (this.looper == null) {
                log("SVC, onCreate, Failed, getLooper() failed");
                return;
            }
            try {
                this.serviceMessenger = new Messenger(new ServiceHandler(this.looper));
            } catch (RuntimeException e) {
                log("SVC, Create Messenger, Exception, e=" + e.getMessage());
                return;
            }
            msg = "SVC, Service STARTED, o=" + describeIdentity(this);
        }
        log(msg);
    }

    /**
     * Quitting the looper ends the background thread, and messages still waiting in its queue are
     * dropped.
     */
    @Override // android.app.Service
    public void onDestroy() {
        log("SVC, Service STOPPED, o=" + describeIdentity(this));
        if (this.bleScanner != null) {
            this.bleScanner.stopScan();
        }
        if (this.looper != null) {
            this.looper.quit();
        }
    }

    @Override // android.app.Service, android.content.ComponentCallbacks
    public void onLowMemory() {
        log("SVC, onLowMemory");
    }

    @Override // android.app.Service
    public void onRebind(Intent intent) {
        String msg;
        if (intent != null) {
            msg = "SVC, onRebind, t=" + getIntentType(intent) + ", d=" + getIntentData(intent);
        } else {
            msg = "SVC, onRebind, rootIntent=NULL";
        }
        log(msg);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("SVC, onStartCommand, o=" + describeIdentity(this) + ", f=" + flags + ", sid=" + startId);
        // The system may recreate the service after killing it.
        return START_STICKY;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        String msg;
        if (intent != null) {
            msg = "SVC, onTaskRemoved, t=" + getIntentType(intent) + ", d=" + getIntentData(intent);
        } else {
            msg = "SVC, onTaskRemoved, rootIntent=NULL";
        }
        log(msg);
    }

    @Override // android.app.Service, android.content.ComponentCallbacks2
    public void onTrimMemory(int level) {
        log("SVC, onTrimMemory lvl=" + level);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again later.
     */
    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        log("SVC, Service UNBOUND, o=" + describeIdentity(this));
        return true;
    }

    /**
     * Puts a comma after each item, so {"a","b"} gives "a,b,"; null items show as "null", and a
     * null array throws NullPointerException, which is caught and turned into "format failed".
     */
    String joinArray(String[] items) {
        String result = "";
        try {
            for (String item : items) {
                result = result + item + ",";
            }
            return result;
        } catch (RuntimeException unused) {
            return "format failed";
        }
    }

    /**
     * Sends code 12 with three string entries: name, address and advertisement.
     */
    public void sendDeviceData(String name, String address, String advert) {
        String[] keys = {"SVC_DATA_DEVNAME", "SVC_DATA_DEVADDRESS", "SVC_DATA_DEVADVERT"};
        String[] values = {name, address, advert};
        sendToApp(12, keys, values);
    }

    /**
     * Runs obtain, Bundle creation, fill, attach and send in order, and stops at the first
     * failure. Most failures pick a message and drop to the shared log at the end; a failed Bundle
     * constructor and a failed send log on their own and return, and the send failure also logs
     * every key and value.
     */
    public boolean sendToApp(int code, String[] keys, String[] values) {
        String msg;
        // Counted before any check, so the counter includes attempts made with no client
        // registered.
        sendCount++;
        if (this.appMessenger == null) {
            msg = "SVC, sendToApp Failed, messenger is NULL, c=";
        } else {
            Message message = obtainMessage(code);
            if (message == null) {
                msg = "SVC, sendToApp Failed, obtainMessageObj() Failed, c=";
            } else {
                Bundle bundle;
                try {
                    bundle = new Bundle();
                } catch (RuntimeException e) {
                    log("SVC, sendToApp, Bundle Exception, e=" + e.getMessage());
                    return false;
                }
                if (!fillBundle(bundle, keys, values)) {
                    msg = "SVC, sendToApp Failed, setBundleData() Failed, c=";
                } else if (!attachBundle(message, bundle)) {
                    msg = "SVC, sendToApp Failed, setData() Failed, c=";
                } else if (!sendMessage(message)) {
                    log("SVC, sendToApp Failed, sendData() Failed, c=" + sendCount + ", m=" + code + "\r\n" + ("f=" + joinArray(keys) + " d=" + joinArray(values)));
                    return false;
                } else {
                    return true;
                }
            }
        }
        // Shared failure log: the chosen message is followed by the attempt count and the message
        // code.
        log(msg + sendCount + ", m=" + code);
        return false;
    }
}
