package com.soltetix.contour;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.pairing.MainActivityLogger;
import app.pairing.PartnerHealthDataProviderProxy;
import app.util.AppLogger;
import middleware.PartnerLink;

/**
 * The launcher: starts the app's parts and shows the readings screen.
 */
public class MainActivity extends AppCompatActivity {

    public static Context appContext;
    private PartnerHealthDataProviderProxy partnerProxy;
    private MainActivityLogger partnerLogger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appContext = getApplicationContext();
        setContentView(R.layout.activity_main);
        partnerLogger = new MainActivityLogger(this);
        PartnerHealthDataProviderProxy.registerLogSink(partnerLogger);
        partnerProxy = new PartnerHealthDataProviderProxy(this);
    }

    @Override
    protected void onDestroy() {
        PartnerHealthDataProviderProxy.unregisterLogSink(partnerLogger);
        super.onDestroy();
    }

    /** The core's health-partner requests: type 2 connects, 3 and 4 read, 5 writes. */
    public void sendPartnerRequest(int requestId, int requestType, String partnerName, String data) {
        partnerProxy.sendPartnerRequest(requestId, requestType, partnerName, data);
    }

    public static void callCompletionHandlerForPartnerConnectionRequest(int requestId, int requestType, String json) {
        PartnerLink.onPartnerResult(requestId, requestType, json);
    }

    public void updateResponseFromPartner(int operationId, int subOperationId, String response) {
        PartnerLink.onPartnerResponse(operationId, subOperationId, response);
    }

    public int UpdateAppMointoringStatus(int status) {
        return PartnerLink.updateAppMonitoringStatus(status);
    }

    /** The partner module's log: levels 1 and 2 are errors, 3 warnings, 4 info, others debug. */
    public void onyxLogMessage(int level, String tag, int categoryId, String message) {
        if (level <= 2) AppLogger.error(tag, message);
        else if (level == 3) AppLogger.warn(tag, message);
        else if (level == 4) AppLogger.info(tag, message);
        else AppLogger.debug(tag, message);
    }
}
