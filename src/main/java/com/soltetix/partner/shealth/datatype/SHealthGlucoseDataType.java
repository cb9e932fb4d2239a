/*
 * Reads and writes blood glucose records, translating between the store's integer codes and the
 * string meal markers used in request metadata. On read, extractMetadata extends the base metadata
 * with a meal marker string derived from meal_type. On write, insertHealthData validates the id,
 * converts the value into millimoles per liter through ADCSHealthUnit, maps the request's meal
 * marker back to a meal code and inserts the record synchronously. Queries average the values and
 * read the common, discrete measurement and glucose-specific fields.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.ADCSHealthUnit;
import com.soltetix.partner.shealth.CustomData;
import com.soltetix.partner.shealth.Metadata;
import com.soltetix.partner.shealth.utils.SHealthUtilityKt;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUnit;
import com.samsung.android.sdk.healthdata.HealthDataUtil;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.Date;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.partner.DateTimeUtils;
import app.partner.Logger;
import app.partner.PartnerRequestHandler;

public final class SHealthGlucoseDataType extends SHealthAbstractDataType {
    public SHealthGlucoseDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    /**
     * Turns a stored meal code into a meal marker string. Codes 80003 and 80004 both yield
     * "before_breakfast". Code 80009 and every unlisted code yield "not_defined", because the
     * default label shares that case.
     */
    private final String getBloodGlucoseMealTypeString(int mealType) {
        switch (mealType) {
            case 80001:
                return "fasting";
            case 80002:
                return "after_meal";
            case 80003:
            case 80004:
                return "before_breakfast";
            case 80009:
            default:
                return "not_defined";
            case 80005:
                return "before_lunch";
            case 80006:
                return "after_breakfast";
            case 80007:
                return "before_dinner";
            case 80008:
                return "after_dinner";
            case 80010:
                return "after_snack";
            case 80011:
                return "before_meal";
            case 80012:
                return "general";
            case 80013:
                return "before_sleep";
        }
    }

    /**
     * Maps measurement codes 90001, 90002 and 90003 to a sample kind; -1 and any other value give
     * "not_defined".
     */
    private final String getBloodGlucoseMesurementTypeString(int measurementType) {
        if (measurementType != -1) {
            if (measurementType == 90001) {
                return "whole_blood";
            }
            if (measurementType == 90002) {
                return "plasma";
            }
            if (measurementType == 90003) {
                return "serum";
            }
        }
        return "not_defined";
    }

    /**
     * Only 90001 yields "venous"; every other value, including -1, yields "not_defined".
     */
    private final String getBloodGlucoseSourceTypeString(int sourceType) {
        return (sourceType != -1 && sourceType == 90001) ? "venous" : "not_defined";
    }

    /**
     * Maps a request meal marker to a meal code: "1" gives 80011, "2" gives 80002, "3" gives
     * 80001, and null or anything else gives 80012. Switching on hashCode works because a
     * one-character string hashes to its character code ("1" hashes to 49), and equals still
     * rejects other strings with the same hash.
     */
    private final int setBloodGlucoseMealTypeString(String mealMarker) {
        if (mealMarker != null) {
            switch (mealMarker.hashCode()) {
                case 49:
                    if (mealMarker.equals("1")) {
                        return 80011;
                    }
                    break;
                case 50:
                    if (mealMarker.equals("2")) {
                        return 80002;
                    }
                    break;
                case 51:
                    if (mealMarker.equals("3")) {
                        return 80001;
                    }
                    break;
            }
        }
        return 80012;
    }

    /**
     * Starts from the base metadata and sets the meal marker only when meal_type is non-zero;
     * otherwise the marker is left as the base metadata has it. A marker "1" written earlier is
     * stored as 80011 and comes back here as "before_meal", not as "1".
     */
    @Override
    public Metadata extractMetadata(String datatype, HealthData data) {
        Intrinsics.checkNotNullParameter(datatype, "datatype");
        Intrinsics.checkNotNullParameter(data, "data");
        Metadata metadata = super.extractMetadata(datatype, data);
        int mealType = data.getInt("meal_type");
        if (!(mealType == 0)) {
            metadata.setMealmarker(getBloodGlucoseMealTypeString(mealType));
        }
        data.getLong("meal_time");
        data.getInt("measurement_type");
        int sourceType = data.getInt("sample_source_type");
        if (!(sourceType == 0)) {
            getBloodGlucoseSourceTypeString(sourceType);
        }
        String comment = data.getString("comment");
        if (comment != null) {
            StringsKt.isBlank(comment);
        }
        return metadata;
    }

    /**
     * Glucose readings are averaged, not summed, when aggregated.
     */
    @Override
    public HealthDataResolver.AggregateRequest.AggregateFunction getAggregateFunction() {
        return HealthDataResolver.AggregateRequest.AggregateFunction.AVG;
    }

    /**
     * Inserted values are converted into this unit before they are stored.
     */
    @Override
    public String getOriginalUnit() {
        String unitName = HealthDataUnit.MILLIMOLES_PER_LITER.getUnitName();
        Intrinsics.checkNotNullExpressionValue(unitName, "MILLIMOLES_PER_LITER.unitName");
        return unitName;
    }

    /**
     * Joins the shared record fields, the discrete measurement fields and the glucose fields, in
     * that order.
     */
    @Override
    public String[] getProperties() {
        return ArraysKt.plus(ArraysKt.plus(commonHealthRecordProperties(), discreteMeasurementProperties()), new String[]{"glucose", "meal_time", "meal_type", "measurement_type", "sample_source_type", "comment"});
    }

    @Override
    public String getPropertyName() {
        return "glucose";
    }

    /**
     * This type string equals the one used to build the insert request in insertHealthData.
     */
    @Override
    public String getType() {
        return "com.samsung.health.blood_glucose";
    }

    /**
     * Runs on the caller's thread and blocks on the insert. Completion receives the library's
     * result on success, or null when the id is blank, unit conversion fails or the insert throws.
     */
    @Override
    public void insertHealthData(ADCHealthData writeRequest, final Function1<? super HealthResultHolder.BaseResult, Unit> completion) {
        String id;
        Intrinsics.checkNotNullParameter(writeRequest, "writeRequest");
        Intrinsics.checkNotNullParameter(completion, "completion");
        if (writeRequest.getMetadata() != null) {
            id = writeRequest.getMetadata().getId();
        } else {
            id = "";
        }
        Logger infoLogger = PartnerRequestHandler.loggerProvider.getInfoLogger();
        if (infoLogger != null) {
            infoLogger.info("SamsungHealthProvider", Intrinsics.stringPlus("insertHealthData(): onyxDataID=", id));
        }
        if (StringsKt.isBlank(id)) {
            Logger infoLogger2 = PartnerRequestHandler.loggerProvider.getInfoLogger();
            if (infoLogger2 != null) {
                infoLogger2.info("SamsungHealthProvider", "Onyx data ID is empty.");
            }
            completion.invoke(null);
            return;
        }
        HealthData healthData = new HealthData();
        healthData.putString("pkg_name", "Onyx");
        healthData.setSourceDevice(getLocalDeviceName());
        // When parseDate returns null, the current time becomes start_time, and time_offset is
        // computed for that same instant.
        Date date = DateTimeUtils.parseDate(writeRequest.getStartdate());
        long startTime = System.currentTimeMillis();
        if (date != null) {
            startTime = date.getTime();
        }
        healthData.putLong("start_time", startTime);
        healthData.putLong("time_offset", SHealthUtilityKt.getTimeOffset(startTime));
        // The value is parsed outside the try block, so a non-numeric value throws to the caller
        // and completion is not invoked. Conversion runs from the request's unit into the unit
        // returned by getOriginalUnit.
        ADCSHealthUnit.ConversionResult convertUnitResult = ADCSHealthUnit.INSTANCE.convertUnit(Double.parseDouble(writeRequest.getValue()), writeRequest.getUnit(), getOriginalUnit());
        // A failed conversion stops the write before anything is inserted.
        if (!convertUnitResult.getStatus()) {
            Logger infoLogger3 = PartnerRequestHandler.loggerProvider.getInfoLogger();
            if (infoLogger3 != null) {
                infoLogger3.info("SamsungHealthProvider", "Unit Conversion failed");
            }
            completion.invoke(null);
            return;
        }
        // Narrowed to float because the glucose field is written with putFloat.
        healthData.putFloat("glucose", (float) convertUnitResult.getValue());
        // Every inserted reading carries measurement code 90001, which reads back as
        // "whole_blood".
        healthData.putInt("measurement_type", 90001);
        Metadata metadata = writeRequest.getMetadata();
        // When metadata is null, String.valueOf turns the null marker into the text "null", which
        // matches no case and maps to 80012.
        healthData.putInt("meal_type", setBloodGlucoseMealTypeString(String.valueOf(metadata == null ? null : metadata.getMealmarker())));
        healthData.putBlob("custom", HealthDataUtil.getJsonBlob(new CustomData(writeRequest.getMetadata(), writeRequest.getDevice())));
        // The metadata id is kept in the comment field; metadata is non-null here, because a blank
        // id has already returned.
        healthData.putString("comment", writeRequest.getMetadata() != null ? writeRequest.getMetadata().getId() : "");
        try {
            HealthDataResolver.InsertRequest insertRequest = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.blood_glucose").build();
            insertRequest.addHealthData(healthData);
            HealthDataResolver resolver = new HealthDataResolver(getMStore(), null);
            HealthResultHolder.BaseResult result = resolver.insert(insertRequest).await();
            completion.invoke(result);
        } catch (Exception e) {
            Logger infoLogger4 = PartnerRequestHandler.loggerProvider.getInfoLogger();
            if (infoLogger4 != null) {
                infoLogger4.error("SamsungHealthProvider", Intrinsics.stringPlus("Exception while inserting value: ", e.getMessage()));
            }
            Logger errorLogger = PartnerRequestHandler.loggerProvider.getErrorLogger();
            if (errorLogger != null) {
                errorLogger.error("SamsungHealthProvider", Intrinsics.stringPlus("Exception while inserting value: ", e.getMessage()));
            }
            completion.invoke(null);
        }
    }
}
