package app.pairing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.util.AppLogger;

import app.partner.PartnerEncryptor;
import app.partner.PartnerNotifier;
import app.partner.PartnerRequestHandler;
import app.partner.Logger;

/**
 * Receives partner requests and runs them on a dedicated looper thread when one has been started.
 */
public class PartnerHealthDataProviderProxy {
    /**
     * Static and set from the looper thread, so every instance shares it; it stays null until
     * startHandlerThread's thread has run, and reads from other threads are not synchronized.
     */
    private static Handler partnerRequestHandler;
    private static String logTag = "PartnerHealthDataProviderProxy";
    private Context context;

    public PartnerHealthDataProviderProxy(Context context)
    {
        this.context = context;
    }

    private void dispatchPartnerRequest(final Integer requestId, final Integer requestType, final String partnerName, final String data)
    {
        // Unboxes requestType, so a null Integer throws NullPointerException here.
        switch(requestType)
        {
            // Codes 3 and 4 both read, 5 writes, 2 connects; any other code is only logged and
            // never completes its callback.
            case 5: //write request
                AppLogger.debug(logTag,"partnerWriteRequest: partnerName = "+partnerName);
                AppLogger.debug(logTag,"partnerWriteRequest: strData = "+data);

                // A new PartnerRequestHandler is built per request; only the static INSTANCE
                // receives registered notifiers, loggers and encryptors.
                PartnerRequestHandler partnerWriteRequestHandler = new app.partner.PartnerRequestHandler(context);
                partnerWriteRequestHandler.write(partnerName, data, new PartnerCompletionCallback(requestId, requestType));
                break;
            case 3: //read request
            case 4:
                AppLogger.debug(logTag,"partnerReadRequest: partnerName = "+partnerName);
                AppLogger.debug(logTag,"partnerReadRequest: strData = "+data);

                PartnerRequestHandler partnerReadRequestHandler = new app.partner.PartnerRequestHandler(context);
                partnerReadRequestHandler.read(partnerName, data, new PartnerCompletionCallback(requestId, requestType));
                break;
            case 2: //connect request
                AppLogger.debug(logTag,"partnerConnectionRequest: partnerName = "+partnerName);
                AppLogger.debug(logTag,"partnerConnectionRequest: strData = "+data);

                // Connect is moved to the UI thread, so the context must be an Activity or this
                // cast throws.
                Activity contextAsActivity = (Activity)context;
                contextAsActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PartnerRequestHandler partnerConnectionHandler = new app.partner.PartnerRequestHandler(context);
                        partnerConnectionHandler.connect(partnerName, data, new PartnerCompletionCallback(requestId, requestType));
                    }
                });
                break;
            default:
                AppLogger.debug(logTag,"Operation "+requestType+" is not supported for partner "+partnerName);
                break;
        }
    }

    //The following are the methods that register callbacks and other components with the partner module
    public static void registerPartnerCallback(PartnerNotifier notifier)
    {
        // Registration goes to the shared INSTANCE, so it applies to every request regardless of
        // which proxy sent it.
        PartnerRequestHandler.INSTANCE.addNotifier(notifier);
    }

    public static void registerLogSink(Logger logger)
    {
        PartnerRequestHandler.INSTANCE.addLogger(logger);
    }

    public static void registerEncryptor(PartnerEncryptor encryptor)
    {
        PartnerRequestHandler.INSTANCE.addEncryptor(encryptor);
    }

    public static void unregisterLogSink(Logger logger)
    {
        PartnerRequestHandler.INSTANCE.removeLogger(logger);
    }

    public static void startHandlerThread()
    {
        // Must run before requests are sent for them to leave the caller's thread; calling it
        // again starts another thread and replaces the shared handler.
        Thread handlerThread = new HandlerLooperThread();
        handlerThread.start(); //this runs inside another thread and allows any instances of this class to post requests to the handler on that thread
    }

    public void sendPartnerRequest(final Integer requestId, final Integer requestType, final String partnerName, final String data)
    {
        // contentEquals throws on a null partnerName; any name other than "SamsungHealth" is
        // dropped without a callback.
        if(partnerName.contentEquals("SamsungHealth")) //only Samsung Health is supported
        {
            // Before the looper thread is ready, the request runs synchronously on the caller's
            // thread instead of being queued.
            if(partnerRequestHandler == null)
            {
                AppLogger.debug(logTag,"sendPartnerRequest: partnerRequestHandler is not ready");
                dispatchPartnerRequest(requestId,requestType,partnerName,data);
            }
            else {
                partnerRequestHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchPartnerRequest(requestId,requestType,partnerName,data);
                    }
                });
            }
        }
    }

    static class HandlerLooperThread extends Thread
    {
        @Override
        public void run() {
            // runs on the new Thread started by startHandlerThread
            Looper.prepare(); //prepare the thread for looping
            // new Handler() binds to this thread's looper, which is why Looper.prepare must come
            // first.
            partnerRequestHandler = new Handler();
            Looper.loop(); //Loop forever. This means partnerRequestHandler can be used again in the same thread to
                           //contact this loop and create new runnables/Message objects even sent from a different Thread(the UI thread)
        }
    }
}
