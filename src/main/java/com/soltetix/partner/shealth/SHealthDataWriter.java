/*
 * Bridges the app's partner requests to the Samsung Health data store. Writes hand each record to
 * the SHealthDataType that the factory makes for the type name and count what the insert callbacks
 * report as stored. Deletes build HealthDataResolver requests that match the app ids. Both answer
 * through the completion with the JSON string from response, and log failures through the partner
 * Logger when one is set.
 */
package com.soltetix.partner.shealth;

import android.content.Context;

import com.google.gson.Gson;
import com.soltetix.partner.shealth.datatype.SHealthDataType;
import com.soltetix.partner.shealth.datatype.SHealthDataTypeFactory;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.partner.Logger;
import app.partner.PartnerRequestHandler;

/**
 * Writes the app's records into Samsung Health and deletes them again by their app id (kept in the
 * glucose comment and the nutrition title). Each call answers its completion exactly once with a
 * ResponseData JSON; status is true when every record was written.
 */
public final class SHealthDataWriter {

    private final Context mContext;
    private final HealthDataStore mStore;

    public SHealthDataWriter(Context context, HealthDataStore store) {
        mContext = context;
        mStore = store;
    }

    /**
     * Serialises a ResponseData whose two middle fields are always 0.
     */
    private static String response(boolean status, String message) {
        return new Gson().toJson(new ResponseData(status, 0, 0, message));
    }

    /**
     * With no Logger provided the message is dropped.
     */
    private void logError(String message) {
        Logger logger = PartnerRequestHandler.LoggerProvider.getLogger();
        if (logger != null) {
            logger.error("SamsungHealthProvider", message);
        }
    }

    public final void writeDataListWithPartner(String type, List<ADCHealthData> list, Function1<? super String, Unit> completion) {
        // A null list counts as 0 records, so the status is true with "0 of 0". An unknown type
        // leaves dataType null, so nothing is written, and the status is false whenever the list
        // had records.
        int total = list == null ? 0 : list.size();
        // A one-element array, so the callback lambda can add to it; only results with
        // STATUS_SUCCESSFUL add their count.
        int[] written = {0};
        SHealthDataType dataType = SHealthDataTypeFactory.Companion.getInstance(mContext, mStore).createSHealthDataType(type);
        for (int i = 0; i < total && dataType != null; i++) {
            try {
                dataType.insertHealthData(list.get(i), result -> {
                    if (result != null && result.getStatus() == HealthResultHolder.BaseResult.STATUS_SUCCESSFUL) {
                        written[0] += result.getCount();
                    }
                    return Unit.INSTANCE;
                });
            } catch (RuntimeException e) {
                logError("writeDataListWithPartner(): " + type + ": " + e);
            }
        }
        completion.invoke(response(written[0] == total, written[0] + " of " + total + " " + type + " records written"));
    }

    private int delete(String type, String idProperty, List<String> ids) {
        // No ids means no request is made and 0 are deleted.
        if (ids == null || ids.isEmpty()) {
            return 0;
        }
        HealthDataResolver.DeleteRequest request = new HealthDataResolver.DeleteRequest.Builder()
                .setDataType(type)
                .setFilter(HealthDataResolver.Filter.in(idProperty, ids.toArray(new String[0])))
                .build();
        // await blocks until the store answers; its exceptions reach the caller's catch.
        return new HealthDataResolver(mStore, null).delete(request).await().getCount();
    }

    public final void deleteDataListWithPartner(DeleteRequest deletes, Function1<? super String, Unit> completion) {
        if (deletes == null) {
            completion.invoke(response(true, "0 records deleted"));
            return;
        }
        try {
            // Glucose ids are matched against the comment field and carbohydrate ids against the
            // nutrition title. A throw in either answers false, even after the glucose delete has
            // already gone through.
            int count = delete("com.samsung.health.blood_glucose", "comment", deletes.getGlucose())
                    + delete("com.samsung.health.nutrition", "title", deletes.getCarbohydrates());
            completion.invoke(response(true, count + " records deleted"));
        } catch (RuntimeException e) {
            logError("deleteDataListWithPartner(): " + e);
            completion.invoke(response(false, "Delete failed: " + e.getMessage()));
        }
    }
}
