/*
 * Reads health records from a HealthDataStore, starting at a request's last-read time, and hands
 * them back as ADCHealthData lists through a completion callback. processReadRequest picks the
 * path: an aggregation value of zero gives a plain record read, and any other value gives an
 * hourly-binned aggregate query. Both paths get the data type from the factory, check read
 * permission, build a resolver request, and then convert each row of the asynchronous result with
 * the data type's converter before closing it. The context and store are set once in the
 * constructor and shared by every request.
 */
package com.soltetix.partner.shealth;

import android.content.Context;

import kotlin.Unit;

import com.soltetix.partner.shealth.datatype.SHealthDataType;
import com.soltetix.partner.shealth.datatype.SHealthDataTypeFactory;
import com.soltetix.partner.shealth.utils.SHealthPermissionManager;
import com.soltetix.partner.shealth.utils.SHealthUtilityKt;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import java.util.ArrayList;
import java.util.Date;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import app.partner.DateTimeUtils;
import app.partner.PartnerRequestHandler;
import app.partner.Logger;

public final class SHealthDataReader {

    /**
     * Supplies the package name for the read filter, and is passed to the factory and the
     * permission manager on every request.
     */
    private final Context mContext;
    /**
     * Unlike the context, the store is not null-checked in the constructor.
     */
    private final HealthDataStore mStore;

    public SHealthDataReader(Context context, HealthDataStore store) {
        Intrinsics.checkNotNullParameter(context, "mContext");
        mContext = context;
        mStore = store;
    }

    /**
     * Builds the aggregate query for one data type, covering the span from the last-read time up
     * to the moment the request is built, measured on local time fields.
     */
    private final HealthDataResolver.AggregateRequest getAggregateBuildRequest(SHealthDataType dataType, ReadRequest requestData) {
        Date date = DateTimeUtils.parseDate(requestData.getLastreadon());
        // When the last-read string yields no date, the window starts at the start of today.
        long lastReadOn = date != null ? date.getTime() : SHealthUtilityKt.getStartTimeOfToday();
        // A zero aggregation is treated as one, so the bin width in hours is never zero. For
        // example, 0 gives 1-hour bins and 6 gives 6-hour bins.
        int multiplicationFactor =  requestData.getAggregation() == 0 ? 1 : requestData.getAggregation();
        // All five functions run over the same property. Their aliases prefix the property name,
        // so a property "p" yields output columns "sum_p", "avg_p", "max_p", "min_p" and
        // "count_p".
        HealthDataResolver.AggregateRequest.Builder builder = new HealthDataResolver.AggregateRequest.Builder()
            .setDataType(dataType.getType())
            .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.SUM, dataType.getPropertyName(), "sum_" + dataType.getPropertyName())
            .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.AVG, dataType.getPropertyName(), "avg_" + dataType.getPropertyName())
            .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.MAX, dataType.getPropertyName(), "max_" + dataType.getPropertyName())
            .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.MIN, dataType.getPropertyName(), "min_" + dataType.getPropertyName())
            .addFunction(HealthDataResolver.AggregateRequest.AggregateFunction.COUNT, dataType.getPropertyName(), "count_" + dataType.getPropertyName())
            .setTimeGroup(HealthDataResolver.AggregateRequest.TimeGroupUnit.HOURLY, (1 * multiplicationFactor), "start_time", "time_offset", "binning_time")
            .setLocalTimeRange("start_time", "time_offset", lastReadOn, System.currentTimeMillis());
         // Each group-by field is added with an alias equal to its own name. Rows are then split
         // per distinct value of these fields as well as per time bin.
         for (String it : dataType.getAggregateGroupByFields()){
                builder.addGroup(it, it);
         }
         return builder.build();
    }

    /**
     * Builds a plain record read for the type's listed properties, taking records after the
     * last-read time, or after the start of today when that time doesn't parse.
     */
    private final HealthDataResolver.ReadRequest getReadRequest(SHealthDataType dataType, ReadRequest requestData) {
        Date date = DateTimeUtils.parseDate(requestData.getLastreadon());
        long lastReadOn = date != null ? date.getTime() : SHealthUtilityKt.getStartTimeOfToday();
        // Matches only records whose pkg_name differs from this app's package name.
        HealthDataResolver.Filter filters = HealthDataResolver.Filter.not(HealthDataResolver.Filter.eq("pkg_name", mContext.getPackageName()));

        HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
            .setFilter(filters) // Skip data written by this application
            .setDataType(dataType.getType())
            .setProperties(dataType.getProperties())
            .setTimeAfter(lastReadOn)
            .build();
            // The builder's result is asserted non-null before it is returned.
            Intrinsics.checkNotNullExpressionValue(request,"request");
        return request;
    }

    /**
     * Converts each aggregate row in result order. Rows for which the data type's converter
     * returns null are dropped, so an empty list can mean either no rows or no convertible rows.
     */
    private final ArrayList<ADCHealthData> processAggregateResultRecords(SHealthDataType dataType, ReadRequest requestData, HealthDataResolver.AggregateResult result) {
        ArrayList<ADCHealthData> healthDataList = new ArrayList<ADCHealthData>();
        for (HealthData data : result){
                Intrinsics.checkNotNullExpressionValue(data,"data");
                ADCHealthData adcData = dataType.convertAggregateReadResultToADCHealthData(requestData, data);
                if (adcData != null) {
                    healthDataList.add(adcData);
                }
        }
        return healthDataList;
    }

    /**
     * Same as the aggregate version, but uses the data type's discrete converter for each record.
     */
    private final ArrayList<ADCHealthData> processReadResultRecords(SHealthDataType dataType, ReadRequest requestData, HealthDataResolver.ReadResult result) {
        ArrayList<ADCHealthData> healthDataList = new ArrayList<ADCHealthData>();
        for (HealthData data : result){
            Intrinsics.checkNotNullExpressionValue(data,"data");
            ADCHealthData adcData = dataType.convertReadResultDataToADCHealthData(requestData, data);
            if (adcData != null) {
                healthDataList.add(adcData);
            }
        }
        return healthDataList;
    }

    public final Context getMContext() {
        return mContext;
    }

    // Accessor for the HealthDataStore
    public final HealthDataStore getMStore() {
        return mStore;
    }

    /**
     * Runs an aggregate read and reports through the completion callback. Each early exit,
     * unsupported type, missing permission or a failure while building or submitting the query,
     * passes an empty list instead.
     */
    public final void processAggregateReadRequest(ReadRequest requestData, Function1<? super ArrayList<ADCHealthData>, Unit> completion){
        Intrinsics.checkNotNullParameter(requestData, "requestData");
        Intrinsics.checkNotNullParameter(completion, "completion");

        SHealthDataTypeFactory factory = SHealthDataTypeFactory.Companion.getInstance(mContext, mStore);
        // The factory lookup may return null, and that case is handled as an unsupported type.
        SHealthDataType dataType = factory != null ? factory.createSHealthDataType(requestData.getDatatype()) : null;

        // An unsupported type is logged only to the primary logger, and no query is issued.
        if (dataType == null){
            Logger logger = PartnerRequestHandler.loggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider","Read Request is not implemented for " + requestData.getDatatype());
            }
            completion.invoke(new ArrayList<>());
            return;
        }
        SHealthPermissionManager permissionManager = new SHealthPermissionManager(mContext, mStore);
        // A missing permission is logged to both the primary and the secondary logger, when each
        // one is present.
        if (!permissionManager.isReadPermissionAcquired(mStore, dataType.getType())) {
            PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
            Logger logger = loggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider","Read Permission is not provided for " + dataType.getType());
            }
            Logger logger2 = loggerProvider.getSecondaryLogger();
            if (logger2 != null) {
                logger2.log("SamsungHealthProvider","Read Permission is not provided for " + dataType.getType());
            }
            completion.invoke(new ArrayList<>());
            return;
        }
        // The catch covers only building and submitting the request. The listener runs later, when
        // results arrive, so exceptions thrown inside it are not caught here.
        try {
            HealthDataResolver.AggregateRequest request = getAggregateBuildRequest(dataType, requestData);
            HealthDataResolver resolver = new HealthDataResolver(mStore, null);
            // Conversion runs inside try/finally, so the result is closed even if a converter
            // throws. Completion runs only after the close, with the list of converted objects.
            resolver.aggregate(request).setResultListener((result) -> {
                Intrinsics.checkNotNullParameter(this, "this$0");
                Intrinsics.checkNotNullParameter(requestData, "$requestData");
                Intrinsics.checkNotNullParameter(completion, "$completion");
                Intrinsics.checkNotNullExpressionValue(result, "result");
                ArrayList<ADCHealthData> records;
                try {
                    records = processAggregateResultRecords(dataType, requestData, result);
                } finally {
                    result.close();
                }
                completion.invoke(records);
            });


        } catch (Exception e) {
            PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
            Logger logger = loggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider","Getting Aggregate Result fails: " + e.getMessage());
            }
            Logger logger2 = loggerProvider.getSecondaryLogger();
            if (logger2 != null) {
                logger2.log("SamsungHealthProvider","Getting Aggregate Result fails: " + e.getMessage());
            }
            // Callers get the same empty list for a failure as for a window with no data.
            completion.invoke(new ArrayList<>());
        }

    }

    /**
     * Runs a plain record read with the same checks, logging and empty-list exits as the aggregate
     * path. Only the request builder and the row converter differ.
     */
    public final void processDiscreteReadRequest(ReadRequest requestData, Function1<? super ArrayList<ADCHealthData>, Unit> completion) {
        Intrinsics.checkNotNullParameter(requestData, "requestData");
        Intrinsics.checkNotNullParameter(completion, "completion");

        SHealthDataTypeFactory factory = SHealthDataTypeFactory.Companion.getInstance(mContext, mStore);
        SHealthDataType dataType = factory != null ? factory.createSHealthDataType(requestData.getDatatype()) : null;

        if (dataType == null){
            Logger logger = PartnerRequestHandler.loggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider","Read Request is not implemented for " + requestData.getDatatype());
            }
            completion.invoke(new ArrayList<>());
            return;
        }
        SHealthPermissionManager permissionManager = new SHealthPermissionManager(mContext, mStore);
        if (!permissionManager.isReadPermissionAcquired(mStore, dataType.getType())) {
            PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
            Logger logger = loggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider","Read Permission is not provided for " + dataType.getType());
            }
            Logger logger2 = loggerProvider.getSecondaryLogger();
            if (logger2 != null) {
                logger2.log("SamsungHealthProvider","Read Permission is not provided for " + dataType.getType());
            }
            completion.invoke(new ArrayList<>());
            return;
        }
        try {
            // The request excludes this app's own records and starts at the parsed last-read time.
            HealthDataResolver.ReadRequest request = getReadRequest(dataType, requestData);
            HealthDataResolver resolver = new HealthDataResolver(mStore, null);
            // The result is closed in a finally block before completion is invoked, the same as in
            // the aggregate listener.
            resolver.read(request).setResultListener(result -> {
                Intrinsics.checkNotNullParameter(this, "this$0");
                Intrinsics.checkNotNullParameter(requestData, "$requestData");
                Intrinsics.checkNotNullParameter(completion, "$completion");
                Intrinsics.checkNotNullExpressionValue(result, "result");
                ArrayList<ADCHealthData> records;
                try {
                    records = processReadResultRecords(dataType, requestData, result);
                } finally {
                    result.close();
                }
                completion.invoke(records);
            });

        } catch (Exception e) {
            PartnerRequestHandler.LoggerProvider loggerProvider = PartnerRequestHandler.loggerProvider;
            Logger logger = loggerProvider.getLogger();
            if (logger != null) {
                logger.log("SamsungHealthProvider","Getting BG data fails: " + e.getMessage());
            }
            Logger logger2 = loggerProvider.getSecondaryLogger();
            if (logger2 != null) {
                logger2.log("SamsungHealthProvider","Getting BG data fails: " + e.getMessage());
            }
            // Any exception while building or submitting the read ends in an empty list after
            // logging.
            completion.invoke(new ArrayList<>());
        }

    }

    /**
     * Dispatches on the aggregation value. For example, 0 selects a discrete read of individual
     * records, and 3 selects an aggregate query in 3-hour bins.
     */
    public final void processReadRequest(ReadRequest requestData, Function1<? super ArrayList<ADCHealthData>, Unit> completion){
        Intrinsics.checkNotNullParameter(requestData, "requestData");
        Intrinsics.checkNotNullParameter(completion, "completion");
        if (requestData.getAggregation() == 0) {
            processDiscreteReadRequest(requestData, completion);
        } else {
            processAggregateReadRequest(requestData, completion);
        }
    }
}
