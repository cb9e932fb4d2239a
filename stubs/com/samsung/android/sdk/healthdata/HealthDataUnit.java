// Stand-in for the Samsung Health Data SDK's HealthDataUnit: units by name and conversion between units
// of one kind; converting across kinds, or from or to an unknown unit, throws
// UnknownFormatConversionException.
package com.samsung.android.sdk.healthdata;

import java.util.HashMap;
import java.util.Map;
import java.util.UnknownFormatConversionException;

public class HealthDataUnit {

    private static final Map<String, HealthDataUnit> UNITS = new HashMap<>();
    // Glucose: 1 mmol/L is 18.0156 mg/dL (molar mass 180.156 g/mol).
    private static final double GLUCOSE_MG_DL = 18.0156;

    public static final HealthDataUnit MILLIMOLES_PER_LITER = new HealthDataUnit("mmol/L", "glucose", 1, 0);
    public static final HealthDataUnit MILLIGRAMS_PER_DECILITER = new HealthDataUnit("mg/dL", "glucose", 1 / GLUCOSE_MG_DL, 0);
    public static final HealthDataUnit GRAMS_PER_DECILITER = new HealthDataUnit("g/dL", "glucose", 1000 / GLUCOSE_MG_DL, 0);
    public static final HealthDataUnit MICROMOLES_PER_LITER = new HealthDataUnit("umol/L", "glucose", 0.001, 0);
    // HbA1c: IFCC mmol/mol = (NGSP % - 2.15) * 10.929.
    public static final HealthDataUnit MILLIMOLES_PER_MOLE = new HealthDataUnit("mmol/mol", "hba1c", 1, 0);
    public static final HealthDataUnit HBA1C_PERCENT = new HealthDataUnit("%", "hba1c", 10.929, -2.15 * 10.929);
    public static final HealthDataUnit METER = new HealthDataUnit("m", "length", 1, 0);
    public static final HealthDataUnit KILOMETER = new HealthDataUnit("km", "length", 1000, 0);
    public static final HealthDataUnit CENTIMETER = new HealthDataUnit("cm", "length", 0.01, 0);
    public static final HealthDataUnit MILLIMETER = new HealthDataUnit("mm", "length", 0.001, 0);
    public static final HealthDataUnit INCH = new HealthDataUnit("in", "length", 0.0254, 0);
    public static final HealthDataUnit FOOT = new HealthDataUnit("ft", "length", 0.3048, 0);
    public static final HealthDataUnit YARD = new HealthDataUnit("yd", "length", 0.9144, 0);
    public static final HealthDataUnit MILE = new HealthDataUnit("mi", "length", 1609.344, 0);
    public static final HealthDataUnit MILLIMETER_OF_MERCURY = new HealthDataUnit("mmHg", "pressure", 0.133322, 0);
    public static final HealthDataUnit KILOPASCAL = new HealthDataUnit("kPa", "pressure", 1, 0);
    public static final HealthDataUnit KILOGRAM = new HealthDataUnit("kg", "mass", 1000, 0);
    public static final HealthDataUnit GRAM = new HealthDataUnit("g", "mass", 1, 0);
    public static final HealthDataUnit POUND = new HealthDataUnit("lb", "mass", 453.59237, 0);
    public static final HealthDataUnit LITER = new HealthDataUnit("L", "volume", 1000, 0);
    public static final HealthDataUnit MILLILITER = new HealthDataUnit("mL", "volume", 1, 0);
    public static final HealthDataUnit FLUID_OUNCE = new HealthDataUnit("fl oz", "volume", 29.5735, 0);
    public static final HealthDataUnit KELVIN = new HealthDataUnit("K", "temperature", 1, 0);
    public static final HealthDataUnit CELSIUS = new HealthDataUnit("C", "temperature", 1, 273.15);
    public static final HealthDataUnit FAHRENHEIT = new HealthDataUnit("F", "temperature", 5.0 / 9, 273.15 - 32 * 5.0 / 9);
    public static final HealthDataUnit RANKINE = new HealthDataUnit("R", "temperature", 5.0 / 9, 0);

    private final String name;
    private final String kind;
    // A value in this unit is value * factor + offset in the kind's base unit.
    private final double factor;
    private final double offset;

    private HealthDataUnit(String name, String kind, double factor, double offset) {
        this.name = name;
        this.kind = kind;
        this.factor = factor;
        this.offset = offset;
        UNITS.put(name, this);
    }

    public String getUnitName() {
        return name;
    }

    public static HealthDataUnit valueOf(String unitName) {
        HealthDataUnit unit = UNITS.get(unitName);
        if (unit == null) throw new UnknownFormatConversionException(unitName);
        return unit;
    }

    public double convertTo(double value, String destUnitName) {
        HealthDataUnit dest = valueOf(destUnitName);
        if (!dest.kind.equals(kind)) throw new UnknownFormatConversionException(name + " -> " + destUnitName);
        return (value * factor + offset - dest.offset) / dest.factor;
    }
}
