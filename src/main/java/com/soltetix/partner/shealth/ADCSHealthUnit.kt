/*
 * Converts a number between unit names used by this app with the Samsung Health SDK's
 * HealthDataUnit. convertUnit maps both names through getSHealthUnit to SDK unit names, then asks
 * the SDK to convert. It returns the value, its unit and a success flag in a ConversionResult.
 */
package com.soltetix.partner.shealth

import com.samsung.android.sdk.healthdata.HealthDataUnit
import java.util.UnknownFormatConversionException

object ADCSHealthUnit {
    fun convertUnit(
        value: Double,
        sourceUnit: String,
        destUnit: String
    ): ConversionResult {
        try {
            val sourceSHealthUnit = getSHealthUnit(sourceUnit)
            val destinationSHealthUnit = getSHealthUnit(destUnit)
            // Equal mapped names skip the SDK. For example, "Gram" to "Grams" both map to the gram
            // unit, so 5.0 stays 5.0.
            if (sourceSHealthUnit == destinationSHealthUnit) {
                return ConversionResult(value, destUnit, true);
            }
            // An unmapped name falls through unchanged, so it reaches valueOf exactly as the
            // caller passed it.
            val newvalue = HealthDataUnit.valueOf(sourceSHealthUnit)
                .convertTo(value, destinationSHealthUnit)
            return ConversionResult(newvalue, destUnit, true)
        } catch (e: UnknownFormatConversionException) {
            // Only this exception type is caught, and any other one propagates. Here the original
            // value and sourceUnit come back with status false.
            return ConversionResult(value, sourceUnit, false)
        }
    }

    fun getSHealthUnit(adchunit: String): String {
        // Matching is exact and case-sensitive. Any name not listed is returned as is, so SDK unit
        // names given directly also pass through.
        return when (adchunit) {
            "mg/dL" -> HealthDataUnit.MILLIGRAMS_PER_DECILITER.unitName
            "g/dL" -> HealthDataUnit.GRAMS_PER_DECILITER.unitName
            "mmol/L" -> HealthDataUnit.MILLIMOLES_PER_LITER.unitName
            "umol/L" -> HealthDataUnit.MICROMOLES_PER_LITER.unitName
            "mmol/m" -> HealthDataUnit.MILLIMOLES_PER_MOLE.unitName
            "hba1c_percent" -> HealthDataUnit.HBA1C_PERCENT.unitName
            "Feet" -> HealthDataUnit.FOOT.unitName
            "Inch" -> HealthDataUnit.INCH.unitName
            "Yard" -> HealthDataUnit.YARD.unitName
            "Mile" -> HealthDataUnit.MILE.unitName
            "mmHg" -> HealthDataUnit.MILLIMETER_OF_MERCURY.unitName
            "KPascal" -> HealthDataUnit.KILOPASCAL.unitName
            "Kg" -> HealthDataUnit.KILOGRAM.unitName
            "Gram" -> HealthDataUnit.GRAM.unitName
            "Grams" -> HealthDataUnit.GRAM.unitName
            "Pound" -> HealthDataUnit.POUND.unitName
            "Ounce" -> HealthDataUnit.FLUID_OUNCE.unitName
            "C" -> HealthDataUnit.CELSIUS.unitName
            "F" -> HealthDataUnit.FAHRENHEIT.unitName
            "Kelvin" -> HealthDataUnit.KELVIN.unitName
            "Rankine" -> HealthDataUnit.RANKINE.unitName
            "Liter" -> HealthDataUnit.LITER.unitName
            "MilliLiter" -> HealthDataUnit.MILLILITER.unitName
            "Meter" -> HealthDataUnit.METER.unitName
            "KiloMeter" -> HealthDataUnit.KILOMETER.unitName
            "MilliMeter" -> HealthDataUnit.MILLIMETER.unitName
            "Centimeter" -> HealthDataUnit.CENTIMETER.unitName
            else -> adchunit
        }
    }

    /**
     * On success, unit is destUnit and status is true. On the caught failure, unit is sourceUnit
     * and status is false.
     */
    data class ConversionResult(val value: Double, val unit: String, val status: Boolean)
}
