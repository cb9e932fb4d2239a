/*
 * Binds an Activity to a BLE background service and exchanges Messenger messages with it in both
 * directions. attach stores the activity and manager, starts a background HandlerThread whose
 * Looper runs ServiceHandler (wrapped in replyMessenger), and then binds the service. Once
 * connected, message 100 hands replyMessenger to the service. Replies are processed on that comm
 * thread by handleIncoming, which starts the first scan on message 101 and forwards device data
 * from message 12 to the manager. Outgoing commands pass through dispatchCommand and sendCommand,
 * both gated by the shared bound flag, and an unexpected disconnect schedules a rebind through
 * ReconnectTimer.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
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

import com.soltetix.contour.AndroidBLEManager;
import com.soltetix.contour.BleService;

import java.util.Timer;
import java.util.TimerTask;

public class BleServiceHost {
    private final String tag = "BleServiceHost";
    /**
     * Static, so it is shared by all instances; it is set when a scan is refused for missing
     * permissions, so the next scan that passes the check logs once that scanning may start.
     */
    private static boolean permissionMissing=false;

    /**
     * Counts arrivals of message 101; only the first one triggers an automatic scan.
     */
    private int startCount;
    /**
     * True from just before message 100 is sent until a disconnect or stopService; sendCommand,
     * dispatchCommand and stopService all check it.
     */
    private boolean bound;
    private ServiceConnection serviceConnection;
    /**
     * Held as Object and cast to AndroidBLEManager only in notifyDeviceFound.
     */
    private Object bleManager =null;
    /**
     * Cast to Activity or Context wherever it is used; log also passes it to the file logger.
     */
    private Object activity = null;
    /**
     * Wraps the service's binder; it is null until onServiceConnected and again after a
     * disconnect, and while it is null sendMessage returns false.
     */
    private Messenger serviceMessenger;
    /**
     * Created in startCommThread around a ServiceHandler, so the service's replies run on the comm
     * thread rather than the main thread.
     */
    private Messenger replyMessenger;
    /**
     * Created by attach; onServiceDisconnected schedules a reconnect only when it is set.
     */
    private ReconnectTimer reconnectTimer;
    private Looper commLooper;




    /**
     * Only resets state and builds the ServiceConnection; nothing is bound until attach runs.
     */
    public BleServiceHost() {
        bound = false;
        activity = null;
        commLooper = null;
        serviceMessenger = null;
        replyMessenger = null;
        reconnectTimer = null;
        startCount=0;

        // Only onServiceConnected sets bound to true, just before message 100 carries
        // replyMessenger to the service. Commands sent before that point are dropped.
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service)
            {
                Message msg;

                // This is called when the connection with the service has been established.
                if (service == null)
                {
                    log("SVC, onServiceConnected() Failed, IBinder is NULL");
                    return;
                }

                try
                {
                    // Allows us to communicate with the service using Messages
                    serviceMessenger = new Messenger(service);
                }catch(RuntimeException e)
                {
                    log("SVC, onServiceConnected Error, Create Messenger Failed, e=" + e.getMessage());
                    return;
                }

                //Send the reply messenger to the service so it knows where to send messages

                msg = obtainMessage(100);

                if(msg == null)
                {
                    log("SVC, onServiceConnected Failed, obtainMessageObj() Failed, m=100");
                    return;
                }

                // replyTo is how the service learns where to send messages 12, 101 and the rest;
                // attach starts the comm thread before binding, so replyMessenger already exists
                // here.
                msg.replyTo = replyMessenger;

                // Set before 100 goes out: the service's 101 reply runs dispatchCommand(1) on the
                // comm thread, which would drop the first scan if bound were still false.
                bound = true;

                if(sendMessage(msg) == false)
                {
                    // Undoes the early flag, so later commands are refused while the service has
                    // not received the reply address.
                    bound = false;
                    log("SVC, sendCommand Failed, sendData() Failed, m=100");
                    return;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className)
            {
                // This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
                //Therefore a reconnect is scheduled
                serviceMessenger = null;
                // Clearing bound makes dispatchCommand and sendCommand drop commands until a
                // rebind completes and message 100 is sent again.
                bound = false;
                String packageName = getPackageName(className);
                log("SVC, Service Disconnected, pak=" + packageName);
                if(reconnectTimer != null)
                    reconnectTimer.scheduleReconnect();
            }

            @Override
            public void onBindingDied (ComponentName name)
            {
                String packageName = getPackageName(name);
                log("SVC, Service BindDied, pak=" + packageName);
            }

            @Override
            public void onNullBinding (ComponentName name)
            {
                String packageName = getPackageName(name);
                log("SVC, Service NullBinding, pak=" + packageName);
            }

        };

    }


    /**
     * The order matters: the comm thread must exist before binding, because onServiceConnected
     * sends replyMessenger. Returns false at the first step that fails. A true result means the
     * bind was requested; the connection itself arrives later through onServiceConnected.
     */
    public boolean attach(Object activity, Object bleMgr)
    {
        reconnectTimer = new ReconnectTimer();

        this.activity = activity;
        if(this.activity == null)
            return false;

        bleManager = bleMgr;
        if(bleManager == null)
            return false;

        if(startCommThread() == false)
            return false;

        if(startService() == false)
            return false;

        return true;
    }

    public boolean stop()
    {
        return stopService();
    }

    /**
     * Sends command 3 while still bound, then stop sends 200 and unbinds; in the reverse order
     * command 3 would be dropped because bound would already be false.
     */
    public void disconnect()
    {
        dispatchCommand(3);
        stop();
    }

    /*
        message handlers
    */
    class ServiceHandler extends Handler
    {

        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

        /**
         * Runs on the comm thread's Looper. A message that handleIncoming does not recognise
         * (result 1) is logged and then passed to the base Handler's handleMessage.
         */
        @Override
        public void handleMessage(Message inMsg)
        {

            synchronized(this)
            {
                int result = handleIncoming(inMsg);
                if (result != 0)
                {
                    log("SVC, ReceiveFromService, Failed, UNKNOWN message");
                    if (inMsg != null)
                        super.handleMessage(inMsg);
                }
            }
        }

    };



    /**
     * Accepts only commands 1, 3, 5, 7 and 9. Each is dropped silently while unbound, and any
     * other value is logged and rejected. Command 1 also needs Bluetooth switched on and all four
     * permissions granted; for example, permissions() returning "1101" blocks the scan and sets
     * permissionMissing.
     */
    public void dispatchCommand(int command)
    {
        int cmd=0;

        if(command == 1) // start scan
        {
            if(bound == false)
                return;

            if(isBtEnabled() == false)
            {
                log("SVC, BT Scan START Failed, BT=OFF");
                return;
            }

            String permissionsStr = permissions();
            // Each permission check yields one character, so "1111" means all four are granted; a
            // "0", "-" or "~" anywhere fails this test.
            if(permissionsStr.equals("1111")== false)
            {
                log("SVC, BT Scan START Failed, BT Permission OFF, P=" + permissionsStr);
                permissionMissing=true;
                return;
            }

            if(permissionMissing==true)
            {
                log("SVC, BT Scan OK to START, BT=ON, P=" + permissionsStr);
                permissionMissing=false;
            }

            cmd=1;
        }
        else if(command == 3)
        {
            if(bound == false)
                return;
            cmd=3;
        }
        else if(command == 9)
        {
            if(bound == false)
                return;
            cmd=9;
        }
        else if(command == 5)
        {
            if(bound == false)
                return;
            cmd=5;
        }
        else if(command == 7)
        {
            if(bound == false)
                return;
            cmd=7;
        }

        else
        {
            log("SVC, SendToService, Failed, wrong cmd, c=" + command);
            return;
        }

        // sendCommand checks bound again, so a disconnect between the two checks still stops the
        // send.
        sendCommand(cmd);
    }

    /**
     * Builds a Message whose what field is the command and attaches a Bundle holding an empty
     * HostCmd string, then sends it through serviceMessenger. Unlike dispatchCommand, it accepts
     * any command value. It logs and returns false at the first step that fails.
     */
    public boolean sendCommand(int command)
    {
        if(bound == false)
        {
            log("SVC, sendCommand Failed, Service unbound, m=" + command);
            return false;
        }

        Message msg  = obtainMessage(command);

        if(msg == null)
        {
            log("SVC, sendCommand Failed, obtainMessageObj() Failed, m=" + command);
            return false;
        }

        Bundle bundle;

        try
        {
            bundle = new Bundle();
            bundle.putString("HostCmd", "");
        }
        catch(RuntimeException e)
        {
            log("SVC, sendCommand, Bundle Exception, e=" + e.getMessage());
            return false;
        }

        if(setBundle(msg,bundle) == false)
        {
            log("SVC, sendCommand Failed, setData() Failed, m=" + command);
            return false;
        }

        if(sendMessage(msg) == false)
        {
            log("SVC, sendCommand Failed, sendData() Failed, m=" + command);
            return false;
        }

        return true;
    }

    /**
     * Takes a Message from the global pool with no target Handler and returns null instead of
     * throwing.
     */
    private Message obtainMessage(int command)
    {
        Message msg=null;

        try
        {
            msg = Message.obtain(null, command);
        }
        catch(RuntimeException e)
        {
            log("SVC, obtainMessageObj, Exception, e=" + e.getMessage());
        }

        return msg;

    }


    /**
     * Returns false when no service is connected or when the remote send throws RemoteException;
     * callers add their own log context.
     */
    private boolean sendMessage(Message msg)
    {
        if(serviceMessenger == null)
            return false;

        try
        {
            serviceMessenger.send(msg);
        }
        catch(RemoteException e)
        {
            log("SVC, sendData, Exception, e=" + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean setBundle(Message msg, Bundle bundle)
    {
        try
        {
            msg.setData(bundle);
        }
        catch(RuntimeException e)
        {
            log("SVC, setData, Exception, e=" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Builds the Intent from the application context; BIND_AUTO_CREATE creates the service if it
     * is not already running. Returns false only when the Intent cannot be built.
     */
    private boolean startService()
    {
        Context context;
        Intent bindIntent=null;
        /* Create an Intent */
        context = getAppContext();

        try
        {
            bindIntent = new Intent(context, BleService.class);
        } catch (RuntimeException e)
        {
            log("SVC, startService, Failed, Exception, e=" + e.getMessage());
        }
        if (bindIntent == null)
            return false;

        if (bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND | Context.BIND_IMPORTANT) == false)
        {
            log("SVC, startService, Failed, bindService() failed, s=" + (Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND | Context.BIND_IMPORTANT));
        }

        return true;
    }

    private boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags)
    {
        try
        {
            if (activity == null)
                return false;
            return ((Activity) activity).bindService(intent, serviceConnection, flags);
        } catch (RuntimeException e)
        {
            log("SVC, bindService, Failed, Exception, e=" + e.getMessage());
        }
        return false;
    }

    /**
     * Sends 200 before unbinding, so the stop request travels while the channel still exists. If
     * already unbound it counts as success. If 200 cannot be built or sent, it returns false and
     * leaves bound true.
     */
    private boolean stopService()
    {
        if(serviceMessenger == null || bound == false)
        {
            log("SVC, Stop Service, already stopped");
            return true;
        }

        Message msg = obtainMessage(200);

        if(msg == null)
        {
            log("SVC, stopService Failed, obtainMessageObj() Failed");
            return false;
        }

        if(sendMessage(msg) == false)
        {
            log("SVC, stopService Failed, sendData() Failed");
            return false;
        }

        if(unbindService(serviceConnection) == false)
            log("BLE, stopService, Failed, unbindService() failed");

        // Cleared even when unbinding failed, so later commands are dropped either way.
        bound=false;

        return true;
    }

    private boolean unbindService(ServiceConnection serviceConnection)
    {
        try
        {
            if(activity == null)
                return false;
            ((Activity)activity).unbindService(serviceConnection);
        }
        catch(RuntimeException e)
        {
            log("SVC, unbindService, Failed, Exception, e=" + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Starts a background-priority HandlerThread and wraps a ServiceHandler on its Looper in
     * replyMessenger.
     */
    private boolean startCommThread()
    {
        HandlerThread thread = new HandlerThread("SvcThread", Process.THREAD_PRIORITY_BACKGROUND);
        if(startHandlerThread(thread) == false)
        {
            log("SVC, startCommThread, Failed, startHandlerThread() failed");
            return false;
        }

        // HandlerThread.getLooper waits until the started thread has prepared its Looper, so the
        // thread must be started first.
        commLooper = getLooper(thread);
        if(commLooper == null)
        {
            log("BLE, startCommThread, Failed, getLooper() failed");
            return false;
        }

        try
        {
            replyMessenger = new Messenger(new ServiceHandler(commLooper));
        }
        catch(RuntimeException e)
        {
            log("SVC, startCommThread, Failed, Exception1 e=" + e.getMessage());
            return false;
        }

        return true;
    }

    private boolean startHandlerThread(HandlerThread thread)
    {
        try
        {
            thread.start();
        }catch(RuntimeException e)
        {
            log("SVC, startHandlerThread, Exception, e=" + e.getMessage());
            return false;
        }
        return true;
    }

    private Looper getLooper(HandlerThread thread)
    {
        Looper looper;
        if(thread == null)
            return null;
        looper = null;
        try
        {
            looper = thread.getLooper();
        }catch(RuntimeException e)
        {
            log("BLE, getLooper, Exception, e=" + e.getMessage());
        }

        return looper;
    }

    // returns 0 for a handled message, 1 otherwise
    private int handleIncoming(Message msg)
    {
        final Bundle bundle;

        if(msg == null)
            return 1;

        // Messages 2, 4 and 201 are accepted with no action; any unlisted value falls to default.
        switch(msg.what)
        {
            case 2:
            case 4:
                break;

            case 12: // device found
                bundle = getBundle(msg);
                if (bundle == null)
                {
                    log("BLE, ReceiveFromService Error, getBundleFromMessenger() Failed ");
                    break;
                }

                // getStringFromBundle turns missing keys into empty strings, so the manager never
                // receives null for name, address or advert.
                notifyDeviceFound(getStringFromBundle(bundle, "SVC_DATA_DEVNAME"),
                        getStringFromBundle(bundle, "SVC_DATA_DEVADDRESS"),
                        getStringFromBundle(bundle, "SVC_DATA_DEVADVERT"));
                break;

            case 101: // service started
                log("BLE, Service STARTED, c=" + startCount);
                // Only the first 101 after construction starts a scan; for example, after a
                // reconnect the next 101 sees startCount 1 and no scan is dispatched.
                if(startCount==0)
                    dispatchCommand(1);
                startCount++;

                break;

            case 201:
                break;

            default:
                // Returning 1 makes ServiceHandler log the message and hand it to the base
                // Handler.
                return 1;
        }
        return 0;
    }

    /*
          utils
         */



    private Bundle getBundle(Message msg)
    {
        Bundle bundle;

        // Message.getData creates an empty Bundle when none was set, so a message without data
        // yields empty strings rather than null.
        try
        {
            bundle = msg.getData();
        } catch (RuntimeException e)
        {
            log("SVC, getBundleFromMessenger, Failed, Exception e=" + e.getMessage());
            bundle = null;
        }

        return bundle;
    }

    /**
     * Never returns null: a null bundle, a missing key and an exception all give an empty string.
     */
    private String getStringFromBundle(Bundle bundle, String key)
    {
        String keyCommand;
        String value = "";
        if(bundle == null)
            return value;
        try
        {
            keyCommand = bundle.getString(key);
            if (keyCommand != null)
                value = keyCommand;
        }
        catch(RuntimeException e)
        {
            log("SVC, getStringFromBundle, Failed, Exception e=" + e.getMessage());
        }

        return value;
    }

    /**
     * Builds a four-character string with one character per permission. For example, "1011" on SDK
     * 31 or later means scan granted, connect denied and both location permissions granted. From
     * SDK 31, BLUETOOTH_SCAN and BLUETOOTH_CONNECT take the place of BLUETOOTH and
     * BLUETOOTH_ADMIN; both location permissions are checked on every version.
     */
    private String permissions()
    {
        String perm="";
        int sdk=Build.VERSION.SDK_INT;

        if(sdk >= 31)
        {
            perm += permissionState(Manifest.permission.BLUETOOTH_SCAN);
            perm += permissionState(Manifest.permission.BLUETOOTH_CONNECT);
        }
        else
        {
            perm += permissionState(Manifest.permission.BLUETOOTH);
            perm += permissionState(Manifest.permission.BLUETOOTH_ADMIN);
        }

        perm += permissionState(Manifest.permission.ACCESS_FINE_LOCATION);
        perm += permissionState(Manifest.permission.ACCESS_COARSE_LOCATION);

        return perm;
    }

    /**
     * Returns false when the adapter lookup or the isEnabled call throws a RuntimeException.
     */
    private boolean isBtEnabled()
    {
        BluetoothAdapter btAdapter;
        boolean bEnabled;

        try
        {
            btAdapter = BluetoothAdapter.getDefaultAdapter();
        }catch(RuntimeException e)
        {
            log("SVC, IsBtEnabled, getDefaultAdapter() Exception, e=" + e.getMessage());
            return false;
        }

        try
        {
            bEnabled = btAdapter.isEnabled();
        }catch(RuntimeException e)
        {
            log("SVC, IsBtEnabled, isEnabled() Exception, e=" + e.getMessage());
            return false;
        }

        return bEnabled;
    }

    /**
     * Returns null when no activity is attached or the call throws.
     */
    private Context getAppContext()
    {
        Context context = null;
        try
        {
            if (activity == null)
                return null;
            context = ((Activity) activity).getApplicationContext();
        }catch(RuntimeException e)
        {
            log("SVC, getApplicationContext, Failed, Exception, e=" + e.getMessage());
            context = null;
        }
        return context;
    }

    /**
     * The manager takes the address first, then the name, then the advert, which differs from this
     * method's parameter order.
     */
    private boolean notifyDeviceFound(String devName, String devAddress, String devAdvert)
    {
        // Signal the current device found event

        if(bleManager == null)
            return false;

        ((AndroidBLEManager)bleManager).fromScanner_NewDeviceFound(devAddress,devName,devAdvert);

        return true;
    }

    private String getPackageName(ComponentName className)
    {
        String packageName = "";
        if (className == null)
            return "";

        try
        {
            packageName = className.getPackageName();
            if(packageName == null)
                packageName = "";
        }
        catch(RuntimeException e)
        {
            log("SVC, getPackageName, Failed, Exception, e=" + e.getMessage());
            packageName = "";
        }
        return packageName;
    }

    /**
     * Returns "1" when granted, "0" when denied, "-" for a null permission name and "~" when no
     * PermissionHelper is available.
     */
    private String permissionState(String permission)
    {
        String perm="";
        if(permission == null)
            return "-";

        PermissionHelper ph = PermissionHelper.getInstance((Activity) activity);
        if (ph == null)
            return "~";

        if (ph.isPermissionGranted(permission) == true)
            perm += "1";
        else
            perm += "0";

        return perm;
    }

    /**
     * Appends the process id, native thread id and its priority, then the Java thread id and
     * priority, for example ", [1234:1240,10,F=15,5]"; on an exception the placeholder text is
     * kept.
     */
    private String threadInfo()
    {
        String threadInfo = ", ( no info )";
        try
        {
            threadInfo = ", [" + Process.myPid() + ":" + Process.myTid() + "," + Process.getThreadPriority(Process.myTid()) + ",F=" +
                    Thread.currentThread().getId() + "," + Thread.currentThread().getPriority() + "]";
        } catch(RuntimeException e)
        {

        }
        return threadInfo;
    }

    private void log(String info)
    {
        AppLogger.logErrorToFile((Context)activity, info + threadInfo());
    }



    /**
     * Fires once, 5000 ms after scheduleReconnect: the task cancels its own Timer on the first
     * run, so the 5000 ms period never produces a second run.
     */
    private class ReconnectTimer
    {
        private void scheduleReconnect()
        {
            startTimer();
        }

        private void startTimer()
        {
            Timer timer;

            try
            {
                timer = new Timer();
                // Each call creates a new Timer, so the task cancels the same Timer it was
                // scheduled on.
                timer.scheduleAtFixedRate(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        log("SVC, startReconnectTimer, KICKED");
                        stopTimer(timer);
                        reconnect();
                    }
                }, 5000L, 5000L);
            } catch(RuntimeException e)
            {
                log("SVC, Start Timer, Failed, Exception, e=" + e.getMessage());
            }
        }

        private boolean cancelTimer(Timer timer)
        {
            boolean result = false;
            try
            {
                if (timer != null)
                {
                    timer.cancel();
                    result = true;
                }
            }
            catch(RuntimeException e)
            {
                log("SVC, cancelTimer, Failed, Exception, e=" + e.getMessage());
            }
            return result;
        }

        private void stopTimer(Timer timer)
        {
            if(timer != null)
                cancelTimer(timer);
        }

        /**
         * stopService returns early when the disconnect has already cleared bound; startService
         * then binds again, and the new connection sends message 100 again.
         */
        private void reconnect()
        {
            stopService();

            startService();
        }

    }

}
