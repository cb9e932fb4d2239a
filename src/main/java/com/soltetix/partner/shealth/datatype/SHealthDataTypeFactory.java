/*
 * Builds the per-type converter for a data type name and classifies names for callers.
 * createSHealthDataType maps each supported name to a fresh converter bound to this factory's
 * context and store, and returns null for any other name. The Companion holds one shared factory
 * in a static field, which getInstance replaces whenever it is given a different context or store.
 * It also answers whether a name is a profile type or a session measurement; the base converter
 * uses the latter to read end times.
 */
package com.soltetix.partner.shealth.datatype;

import android.content.Context;

import com.samsung.android.sdk.healthdata.HealthDataStore;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SHealthDataTypeFactory {

    private final Context mContext;
    private final HealthDataStore mStore;
    
    /**
     * Created at class load, before any getInstance call.
     */
    public static final Companion Companion = new Companion(null);
    
    /**
     * Shared by all getInstance callers until a call brings another context or store (a new
     * connection).
     */
    private static SHealthDataTypeFactory mInstance;

    public SHealthDataTypeFactory(Context context, HealthDataStore store) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "mContext");
        this.mContext = context;
        this.mStore = store;
    }

    public final Context getMContext() {
        return mContext;
    }

    public final HealthDataStore getMStore() {
        return mStore;
    }

    /**
     * Names match exactly, including case and spaces, e.g. "Heart Beat Count" and "Dietary
     * Calories". Each call builds a new instance, so converters are not cached. Profile names such
     * as "DateOfBirth" are not listed, so they return null here.
     */
    public final SHealthDataType createSHealthDataType(String adchTypeName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(adchTypeName, "ADCHTypeName");
        switch (adchTypeName) {
            case "HeartRate":
                return new SHealthHeartRateDataType(getMContext(), getMStore());

            case "Steps":
                return new SHealthStepDataType(getMContext(), getMStore());

            case "Heart Beat Count":
                return new SHealthHeartBeatCountDataType(getMContext(), getMStore());

            case "OxygenSaturation":
                return new SHealthOxygenSaturationDataType(getMContext(), getMStore());

            case "BodyFatPercentage":
                return new SHealthBodyFatPercentageDataType(getMContext(), getMStore());

            case "PolyunsaturatedFat":
                return new SHealthDietaryPolyunsaturatedFatDataType(getMContext(), getMStore());

            case "Dietary Calories":
                return new SHealthDietaryCalorieDataType(getMContext(), getMStore());

            case "DietarySugar":
                return new SHealthDietarySugarDataType(getMContext(), getMStore());

            case "DietaryWater":
                return new SHealthWaterInTakeDataType(getMContext(), getMStore());

            case "DietaryFiber":
                return new SHealthDietaryFiberDataType(getMContext(), getMStore());

            case "DietaryFatTotal":
                return new SHealthDietaryFatTotalDataType(getMContext(), getMStore());

            case "DietaryCholesterol":
                return new SHealthDietaryCholesterolDataType(getMContext(), getMStore());

            case "DietaryProtein":
                return new SHealthDietaryProteinDataType(getMContext(), getMStore());

            case "DietaryIron":
                return new SHealthDietaryIronDataType(getMContext(), getMStore());

           case "MonounsaturatedFat":
               return new SHealthDietaryMonounsaturatedFatDataType(getMContext(), getMStore());

           case "Carbohydrates":
               return new SHealthDietaryCarbohydrateDataType(getMContext(), getMStore());

            case "Glucose":
                return new SHealthGlucoseDataType(getMContext(), getMStore());

            case "SleepAnalysis":
                return new SHealthSleepStageDataType(getMContext(), getMStore());

            case "Weight":
                return new SHealthWeightDataType(getMContext(), getMStore());

            case "Height":
                return new SHealthHeightDataType(getMContext(), getMStore());

            case "BloodPressureSystolic":
                return new SHealthBloodPressureSystolicDataType(getMContext(), getMStore());

            case "BloodPressureDiastolic":
                return new SHealthBloodPressureDiastolicDataType(getMContext(), getMStore());

            case "DistanceWalkingRunning":
                return new SHealthDistanceWalkingRunningDataType(getMContext(), getMStore());

            case "BurnedCalorie":
                return new SHealthBurnedCalorieDataType(getMContext(), getMStore());

            case "CaffeineIntake":
                return new SHealthCaffeineSaturationDataType(getMContext(), getMStore());

            case "HbA1c":
                return new SHealthHbA1cDataType(getMContext(), getMStore());

            case "WaistCircumference":
                return new SHealthWaistCircumDataType(getMContext(), getMStore());

            case "Workouts":
                return new SHealthExerciseDataType(getMContext(), getMStore());

            // Unknown names return null, so callers must check the result before use.
            default:
                return null;
        }
    }

    // The Kotlin data types call this on the class.
    public static boolean isSessionMeasurement(String type) {
        return Companion.isSessionMeasurement(type);
    }

    /**
     * Kotlin-style companion: its methods are reached through the static Companion field, which is
     * created once with the marker constructor.
     */
    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored; it only tells this public constructor apart from the
         * private one, and the field initializer passes null.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Synchronized so concurrent calls create only one instance. Later calls with the same
         * context and store return the existing factory.
         */
        public final synchronized SHealthDataTypeFactory getInstance(Context context, HealthDataStore healthDataStore) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "mContext");
            // Comparison is by reference, so an equal but distinct context or store object still
            // replaces the shared factory; earlier callers keep their old instance.
            if(mInstance == null || mInstance.mContext != context || mInstance.mStore != healthDataStore) {
                mInstance = new SHealthDataTypeFactory(context, healthDataStore);
            }
            return mInstance;
        }

        /**
         * Only the exact string "DateOfBirth" counts; "Gender", "UserName", "Height" and "Weight"
         * return false here.
         */
        public final boolean isProfileDataType(String type) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "ADCHTypeName");
            return kotlin.jvm.internal.Intrinsics.areEqual(type, "DateOfBirth");
        }

        /**
         * A true result makes convertReadResultDataToADCHealthData read end_time. Any other name,
         * including unknown ones, gives false, so the start time doubles as the end.
         */
        public final boolean isSessionMeasurement(String type) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(type, "ADCHTypeName");
            switch (type) {
                case "HeartRate":
                case "Steps":
                case "Heart Beat Count":
                case "OxygenSaturation":
                case "SleepAnalysis":
                case "Workouts":
                    return true;
                default:
                    return false;
            }
        }
    }
}
