/*
 * Writes one carbohydrate reading into the health data store as a nutrition record. It reuses the
 * shared nutrition behaviour inherited from SHealthNutritionDataType. insertHealthData first
 * checks for a non-blank id in the request metadata. It then builds a HealthData record from the
 * start date, value and unit, inserts it synchronously through a HealthDataResolver and reports
 * the outcome through the completion callback. Every failure path that reaches completion passes
 * null.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.soltetix.partner.shealth.ADCHealthData;
import com.soltetix.partner.shealth.CustomData;
import com.soltetix.partner.shealth.utils.SHealthUtilityKt;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDataUtil;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import java.util.Date;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import app.partner.DateTimeUtils;
import app.partner.Logger;
import app.partner.PartnerRequestHandler;

public final class SHealthDietaryCarbohydrateDataType extends SHealthNutritionDataType {
    public SHealthDietaryCarbohydrateDataType(Context mContext, HealthDataStore store) {
        super(mContext, store);
    }

    @Override
    public String getPropertyName() {
        return "carbohydrate";
    }

    @Override
    public void insertHealthData(ADCHealthData writeRequest, final Function1<? super HealthResultHolder.BaseResult, Unit> completion) {
        String id;
        Intrinsics.checkNotNullParameter(writeRequest, "writeRequest");
        Intrinsics.checkNotNullParameter(completion, "completion");
        // A missing metadata object is treated like an empty id, so both cases take the early-exit
        // branch at the bottom.
        if (writeRequest.getMetadata() != null) {
            id = writeRequest.getMetadata().getId();
        } else {
            id = "";
        }
        if (!StringsKt.isBlank(id)) {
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
            // This value is parsed before the try block, so a non-numeric value throws out of this
            // method and completion is not invoked.
            double value = Double.parseDouble(writeRequest.getValue());
            double calorie = value;
            // Only the exact unit string "Grams" is converted. For any other unit the value itself
            // is taken as the calorie figure: value 50 with unit "kcal" gives calorie 50, stored
            // as 0.05 after the division by 1000.
            if (Intrinsics.areEqual(writeRequest.getUnit(), "Grams")) {
                calorie = SHealthUtilityKt.convertCarbohydrateGramsToCalorie(value);
            }
            healthData.putDouble("calorie", calorie / ((double) 1000));
            // The amount is stored as received, whatever unit the request used.
            healthData.putDouble("carbohydrate", value);
            // Meal type is derived from the hour of the start time, not taken from the request.
            healthData.putInt("meal_type", getMealTypeBasedOnStartTime(startTime));
            healthData.putBlob("custom", HealthDataUtil.getJsonBlob(new CustomData(writeRequest.getMetadata(), writeRequest.getDevice())));
            healthData.putString("title", writeRequest.getMetadata() != null ? writeRequest.getMetadata().getId() : "Carbohydrate data from Contour");
            try {
                HealthDataResolver.InsertRequest insertRequest = new HealthDataResolver.InsertRequest.Builder().setDataType("com.samsung.health.nutrition").build();
                insertRequest.addHealthData(healthData);
                HealthDataResolver resolver = new HealthDataResolver(getMStore(), null);
                // await() waits synchronously for the insert to finish, and its result goes
                // straight to completion.
                HealthResultHolder.BaseResult result = resolver.insert(insertRequest).await();
                completion.invoke(result);
            } catch (Exception e) {
                Logger infoLogger = PartnerRequestHandler.loggerProvider.getInfoLogger();
                if (infoLogger != null) {
                    infoLogger.error("SamsungHealthProvider", Intrinsics.stringPlus("Exception while inserting value: ", e.getMessage()));
                }
                Logger errorLogger = PartnerRequestHandler.loggerProvider.getErrorLogger();
                if (errorLogger != null) {
                    errorLogger.error("SamsungHealthProvider", Intrinsics.stringPlus("Exception while inserting value: ", e.getMessage()));
                }
                completion.invoke(null);
            }
        } else {
            Logger infoLogger2 = PartnerRequestHandler.loggerProvider.getInfoLogger();
            if (infoLogger2 != null) {
                infoLogger2.info("SamsungHealthProvider", "Onyx data ID is empty.");
            }
            completion.invoke(null);
        }
    }
}
