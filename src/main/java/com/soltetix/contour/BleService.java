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

/**
 * Bound service that hands the app a Messenger. Commands run on a background HandlerThread, and
 * replies go back through the app's replyTo messenger. Most steps catch RuntimeException and log
 * it instead of throwing.
 */
public class BleService extends Service {
    /**
     * Static, so the count spans all instances and includes failed sends. It only appears in log
     * lines.
     */
    private static int sendCount = 0;
    private Looper looper = null;
    private Context appContext = null;
    private BleScanner bleScanner = null;
    private Messenger serviceMessenger = null;
    private Messenger appMessenger = null;
    private final String keyDevName = "SVC_DATA_DEVNAME";
    private final String keyDevAddress = "SVC_DATA_DEVADDRESS";
    private final String keyDevAdvert = "SVC_DATA_DEVADVERT";
    private final String tag = "BleService";
    /**
     * fillBundle rejects more keys than this.
     */
    private int maxBundleSize = 100;

    /**
     * Created at construction, so bleScanner is non-null unless it is reassigned.
     */
    public BleService() {
        bleScanner = new BleScanner();
    }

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
     * Never returns null: empty when there is no data, an error text when the call throws.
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
     * Identity hash as text, used to tell service instances apart in logs. Empty for null.
     */
    private String describeIdentity(Object obj) {
        String str = "";
        if (obj != null) {
            try {
                String str2 = "" + System.identityHashCode(obj);
                if (str2 != null) {
                    str = str2;
                }
            } catch (RuntimeException e) {
                return "SVC, identityHashCode() Failed, e=" + e.getMessage();
            }
        }
        return str;
    }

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
            // Locking on the handler serializes commands. Codes 1 to 9 drive the scanner, 100
            // registers the app and 200 unregisters it.
            synchronized (this) {
                switch (message.what) {
                    case 1:
                        if (BleService.this.bleScanner != null) {
                            BleService.this.bleScanner.startScanDelayed();
                        }
                        // The status reply is sent whether or not a scanner exists.
                        BleService.this.sendToApp(2, new String[]{"SVC_DATA_SCAN_STATUS"}, new String[]{"Scan-ON"});
                        break;
                    case 3:
                        if (BleService.this.bleScanner != null) {
                            BleService.this.bleScanner.stopScan();
                        }
                        BleService.this.sendToApp(4, new String[]{"SVC_DATA_SCAN_STATUS"}, new String[]{"Scan-OFF"});
                        break;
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
                    case 100:
                        // replyTo becomes the only reply target, and a later 100 replaces it.
                        BleService.this.appMessenger = message.replyTo;
                        BleService.this.bleScanner.init(BleService.this.appContext, BleService.this);
                        BleService.this.sendToApp(101, new String[]{"SVC_DATA_STATUS"}, new String[]{"Service-ON"});
                        break;
                    case 200:
                        // The reply goes out before the messenger is cleared; otherwise sendToApp
                        // would find it null.
                        BleService.this.sendToApp(201, new String[]{"SVC_DATA_STATUS"}, new String[]{"Service-OFF"});
                        BleService.this.appMessenger = null;
                        break;
                    default:
                        // Unknown codes get the default Handler handling and are logged.
                        super.handleMessage(message);
                        BleService.this.log("SVC, handleMessage Failed, Unknown message, m=" + message.what);
                        break;
                }
            }
        }
    }

    private Message obtainMessage(int i) {
        Message message = null;
        try {
            // No target handler, because the message only travels through a Messenger.
            message = Message.obtain((Handler) null, i);
            return message;
        } catch (RuntimeException e) {
            log("SVC, obtainMessageObj, Exception, e=" + e.getMessage());
            return message;
        }
    }

    /**
     * False when no app is registered or the remote side has gone.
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
     * Keys and values pair by index. Both arrays must be non-null, of equal length and no longer
     * than maxBundleSize.
     */
    private boolean fillBundle(Bundle bundle, String[] strArr, String[] strArr2) {
        if (bundle == null) {
            return false;
        }
        if (strArr2.length != strArr.length) {
            return false;
        }
        if (strArr.length > this.maxBundleSize) {
            return false;
        }
        try {
            for (int i = 0; i < strArr2.length; i++) {
                bundle.putString(strArr[i], strArr2[i]);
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
     * Every line gets the process and thread suffix and goes to the service error file.
     */
    private void log(String str) {
        AppLogger.logServiceErrorToFile((Context) this, str + processInfo());
    }

    private String processInfo() {
        try {
            // Format is ", [pid:tid,tidPriority,F=javaThreadId,javaPriority]".
            return ", [" + Process.myPid() + ":" + Process.myTid() + "," + Process.getThreadPriority(Process.myTid()) + ",F=" + Thread.currentThread().getId() + "," + Thread.currentThread().getPriority() + "]";
        } catch (RuntimeException unused) {
            return ", ( no info )";
        }
    }

    String deviceInfo() {
        try {
            return Build.MANUFACTURER + "." + Build.MODEL + ", " + Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT;
        } catch (RuntimeException unused) {
            return "<>";
        }
    }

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
        String str;
        if (configuration != null) {
            str = "SVC, onConfigurationChanged, m=" + configuration.uiMode + ",o=" + configuration.orientation + ", s=" + configuration.screenWidthDp + "x" + configuration.screenHeightDp;
        } else {
            str = "SVC, onConfigurationChanged, newConfig=NULL";
        }
        log(str);
    }

    @Override // android.app.Service
    public void onCreate() {
        String str;
        log("SVC, Init, " + deviceInfo());
        this.appContext = getAppContext();
        if (this.appContext == null) {
            log("SVC, getApplicationContext, Failed, Context is NULL");
        }
        if (this.bleScanner == null) {
            str = "SVC, onCreate, BleScanner is NULL";
        } else {
            if (!this.bleScanner.init(this.appContext, this)) {
                log("SVC, onCreate, SetContext Failed");
            }
            HandlerThread handlerThread;
            try {
                // Priority 10 is Process.THREAD_PRIORITY_BACKGROUND.
                handlerThread = new HandlerThread("SvcThread", 10);
            } catch (RuntimeException e2) {
                log("SVC, Create HandlerThread, Exception, e=" + e2.getMessage());
                return;
            }
            // Each failed step returns early and leaves serviceMessenger null.
            if (!startThread(handlerThread)) {
                log("SVC, onCreate, Failed, startHandlerThread() failed");
                return;
            }
            // getLooper waits until the started thread has its looper. It gives null if the thread
            // is not alive.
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
            str = "SVC, Service STARTED, o=" + describeIdentity(this);
        }
        log(str);
    }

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
        String str;
        if (intent != null) {
            str = "SVC, onRebind, t=" + getIntentType(intent) + ", d=" + getIntentData(intent);
        } else {
            str = "SVC, onRebind, rootIntent=NULL";
        }
        log(str);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int i, int i2) {
        log("SVC, onStartCommand, o=" + describeIdentity(this) + ", f=" + i + ", sid=" + i2);
        // 1 is START_STICKY: the system may recreate the service after killing it.
        return 1;
    }

    @Override // android.app.Service
    public void onTaskRemoved(Intent intent) {
        String str;
        if (intent != null) {
            str = "SVC, onTaskRemoved, t=" + getIntentType(intent) + ", d=" + getIntentData(intent);
        } else {
            str = "SVC, onTaskRemoved, rootIntent=NULL";
        }
        log(str);
    }

    @Override // android.app.Service, android.content.ComponentCallbacks2
    public void onTrimMemory(int i) {
        log("SVC, onTrimMemory lvl=" + i);
    }

    @Override // android.app.Service
    public boolean onUnbind(Intent intent) {
        log("SVC, Service UNBOUND, o=" + describeIdentity(this));
        // Returning true asks for onRebind on a later bind.
        return true;
    }

    /**
     * Every item gets a trailing comma: {"a","b"} gives "a,b,". A null array gives "format
     * failed".
     */
    String joinArray(String[] strArr) {
        String str = "";
        try {
            for (String str2 : strArr) {
                str = str + str2 + ",";
            }
            return str;
        } catch (RuntimeException unused) {
            return "format failed";
        }
    }

    /**
     * Sends code 12 with name, address and advert under fixed keys. The values may be null.
     */
    public void sendDeviceData(String str, String str2, String str3) {
        String[] strArr = {"SVC_DATA_DEVNAME", "SVC_DATA_DEVADDRESS", "SVC_DATA_DEVADVERT"};
        String[] strArr2 = {str, str2, str3};
        sendToApp(12, strArr, strArr2);
    }

    /**
     * True only when the message reached the app messenger. Every call bumps sendCount, which the
     * failure logs report.
     */
    public boolean sendToApp(int i, String[] strArr, String[] strArr2) {
        String str;
        sendCount++;
        if (this.appMessenger == null) {
            str = "SVC, sendToApp Failed, messenger is NULL, c=";
        } else {
            // The messenger is checked first, so no Message is taken when no app is listening.
            Message obtainMessage = obtainMessage(i);
            if (obtainMessage == null) {
                str = "SVC, sendToApp Failed, obtainMessageObj() Failed, c=";
            } else {
                Bundle bundle;
                try {
                    bundle = new Bundle();
                } catch (RuntimeException e) {
                    log("SVC, sendToApp, Bundle Exception, e=" + e.getMessage());
                    return false;
                }
                if (!fillBundle(bundle, strArr, strArr2)) {
                    str = "SVC, sendToApp Failed, setBundleData() Failed, c=";
                } else if (!attachBundle(obtainMessage, bundle)) {
                    str = "SVC, sendToApp Failed, setData() Failed, c=";
                } else if (!sendMessage(obtainMessage)) {
                    // This failure log also lists the keys and values.
                    log("SVC, sendToApp Failed, sendData() Failed, c=" + sendCount + ", m=" + i + "\r\n" + ("f=" + joinArray(strArr) + " d=" + joinArray(strArr2)));
                    return false;
                } else {
                    return true;
                }
            }
        }
        log(str + sendCount + ", m=" + i);
        return false;
    }
}
