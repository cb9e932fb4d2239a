/*
 * Base for data types that map health SDK records to ADCHealthData items. Subclasses supply the
 * record type, property name, aggregate function, source unit and property list. This class turns
 * both plain read results and aggregate rows into items, converting each value from
 * getOriginalUnit() to the unit in the ReadRequest through ADCSHealthUnit. Both conversions build
 * their Metadata with extractMetadata. Plain reads ask SHealthDataTypeFactory whether the type is
 * a session measurement to decide where the end time comes from.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.ADCSHealthUnit;
import com.soltetix.partner.shealth.Metadata;
import com.soltetix.partner.shealth.ReadRequest;
import com.soltetix.partner.shealth.utils.SHealthUtilityKt;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import app.partner.PartnerRequestHandler;
import app.partner.Logger;

public abstract class SHealthAbstractDataType implements SHealthDataType {

    private final Context mContext;
    private final HealthDataStore mStore;

    public SHealthAbstractDataType(Context context, HealthDataStore store) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "mContext");
        mContext = context;
        mStore = store;
    }

    /**
     * Each of these three helpers returns a new array per call, so subclasses can concatenate them
     * in getProperties without sharing storage.
     */
    public final String[] commonHealthRecordProperties() {
        return new String[] {"datauuid", "create_time", "update_time", "pkg_name", "deviceuuid", "custom"};
    };

    public final String[] discreteMeasurementProperties() {
        return new String[] {"start_time", "time_offset"};
    };

    public final String[] sessionManagementRecordProperties() {
        return new String[] {"start_time", "end_time", "time_offset"};
    };

    /**
     * Returns null after printing the stack trace if any step throws, for example on a missing
     * aggregate field or a failed unit conversion.
     */
    @Override
    public ADCHealthData convertAggregateReadResultToADCHealthData(ReadRequest requestData, HealthData data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestData, "requestData");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        try {
            Metadata metadata = extractMetadata(requestData.getDatatype(), data);
            // The aggregate row is expected to hold all five aliases, built as prefix plus
            // property name; for property "calorie" they are min_calorie, max_calorie,
            // avg_calorie, sum_calorie and count_calorie.
            double min = data.getDouble("min_" + getPropertyName());
            double max = data.getDouble("max_" + getPropertyName());
            double avg = data.getDouble("avg_" + getPropertyName());
            double sum = data.getDouble("sum_" + getPropertyName());
            double count = data.getDouble("count_" + getPropertyName());

            double value;
            // Only the value chosen here becomes the item's main value. Min and max are also
            // converted below and stored separately, while avg, sum and count are otherwise
            // dropped.
            switch (getAggregateFunction()) {
                case AVG:
                    value = avg;
                    break;
                case MIN:
                    value = min;
                    break;
                case MAX:
                    value = max;
                    break;
                case SUM:
                    value = sum;
                    break;
                case COUNT:
                    value = count;
                    break;
                default:
                    value = 0.0;
            }

            ADCSHealthUnit.ConversionResult convertUnitResult = ADCSHealthUnit.INSTANCE.convertUnit(value, getOriginalUnit(), requestData.getUnit());
            double aggregateValue = convertUnitResult.getValue();
            String unit = convertUnitResult.getUnit();

            double minVal = ADCSHealthUnit.INSTANCE.convertUnit(min, getOriginalUnit(), requestData.getUnit()).getValue();
            double maxVal = ADCSHealthUnit.INSTANCE.convertUnit(max, getOriginalUnit(), requestData.getUnit()).getValue();

            // The bin string gets ":00:00" appended before parsing; a null parse result makes the
            // bin start at the start of today instead.
            java.util.Date date = app.partner.DateTimeUtils.parse(data.getString("binning_time") + ":00:00");
            long startTime;
            if (date != null) {
                startTime = date.getTime();
            } else {
                startTime = SHealthUtilityKt.getStartTimeOfToday();
            }
            // The end below adds the aggregation hours in milliseconds to this start: 24 gives 24
            // × 3600 × 1000 = 86,400,000 ms, and the long literals keep the product from
            // overflowing int.
            String startDate = app.partner.DateTimeUtils.format(startTime);
            // aggregation is given in hours
            String endDate = app.partner.DateTimeUtils.format(startTime + (requestData.getAggregation() * 3600L * 1000L));

            // Max and min are stored as text in the requested unit, while metadata keeps the
            // unconverted source unit.
            return new ADCHealthData(startDate, endDate,
                    String.valueOf(aggregateValue),
                    unit, metadata.getId(), "SamsungHealth",
                    String.valueOf(maxVal), String.valueOf(minVal), metadata, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
            return null;
    }

    /**
     * A plain record's start_time becomes both start and end unless the factory lists the
     * request's datatype name as a session measurement, in which case end_time is read as well.
     */
    @Override
    public ADCHealthData convertReadResultDataToADCHealthData(ReadRequest requestData, HealthData data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(requestData, "requestData");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        Metadata metadata = extractMetadata(requestData.getDatatype(), data);
        String startDate = app.partner.DateTimeUtils.format(data.getLong("start_time"));
        String endDate = startDate;

        if(SHealthDataTypeFactory.Companion.isSessionMeasurement(requestData.getDatatype())){
            endDate = app.partner.DateTimeUtils.format(data.getLong("end_time"));
        }

        // Reads the single property named by the subclass; max and min stay empty for plain reads.
        double value = data.getDouble(this.getPropertyName());

        ADCSHealthUnit.ConversionResult convertUnitResult = ADCSHealthUnit.INSTANCE.convertUnit(value, getOriginalUnit(), requestData.getUnit());
        double  convertedValue = convertUnitResult.getValue();
        String unit = convertUnitResult.getUnit();

        return new ADCHealthData(startDate, endDate, String.valueOf(convertedValue),
                unit, metadata.getId(), "SamsungHealth", "", "", metadata, null);
    }

    /**
     * A missing datauuid or pkg_name becomes an empty string, so Metadata always gets a non-null
     * id and package; the unit passed is the unconverted source unit.
     */
    @Override
    public Metadata extractMetadata(String dataType, HealthData data) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dataType, "datatype");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(data, "data");
        String id = data.getString("datauuid");
        if (id == null) {
            id = "";
        }

        String packageName = data.getString("pkg_name");
        if (packageName == null) {
            packageName = "";
        }

        return new Metadata(id, getOriginalUnit(), null, null,
                packageName, null, null, null, null, null, null, null, null);
    }

    @Override
    public void insertHealthData(ADCHealthData writeRequest, kotlin.jvm.functions.Function1<? super HealthResultHolder.BaseResult, kotlin.Unit> completion) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(writeRequest, "writeRequest");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(completion, "completion");
        completion.invoke(null);
    }

    /**
     * Aggregates are grouped by device uuid, so each device's records produce their own aggregate
     * row.
     */
    @Override
    public String[] getAggregateGroupByFields() {
            return new String[]{"deviceuuid"};
    }


    /**
     * Returns the uuid of the local device, not a display name, from a new HealthDeviceManager. On
     * any exception it logs the message to the logger and to the value logger, each only if set,
     * and returns "".
     */
    public final String getLocalDeviceName() {
        try {
            HealthDeviceManager deviceManager = new HealthDeviceManager(mStore);
            String deviceUUID = deviceManager.getLocalDevice().getUuid();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(deviceUUID, "HealthDeviceManager(mStore).localDevice.uuid");

            return deviceUUID;
        } catch(Exception throwable) {
            Logger logger =  PartnerRequestHandler.provider.getLogger();
            if(logger != null) {
                logger.log("SamsungHealthProvider", "Exception in getLocalDeviceName(): " + throwable.getMessage());
            }
            Logger valueLogger = PartnerRequestHandler.provider.getValueLogger();
            if(valueLogger != null) {
                valueLogger.log("SamsungHealthProvider", "Exception in getLocalDeviceName value(): " + throwable.getMessage());
            }
            return "";
        }
    }


    public final Context getMContext() {
        return mContext;
    }

    public final HealthDataStore getMStore() {
        return mStore;
    }
}
