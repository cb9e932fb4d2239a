/*
 * Holds unit keys, display names and fraction labels as interface constants, which other code
 * reads by unit index, plus a reset hook that does nothing by default.
 */
package com.soltetix.contour;

/**
 * Shared constants: unit keys exchanged with the middleware and fixed labels. Implementers read
 * them; its one method, onReset, does nothing unless overridden.
 */
public interface ActivityCallbacks {

    /**
     * Carb units by carb unit index 0 to 4: grams, KE, BE, carb choices, carb portions. The key is
     * sent as the "ActiveFoodUnit" app setting.
     */
    String[] FOOD_UNIT_KEYS = {"g", "KE", "BE", "CC", "CP"};

    /**
     * Display names in the same order as FOOD_UNIT_KEYS, so one index picks both.
     */
    String[] FOOD_UNIT_NAMES = {"Grams", "Carb units (KE)", "Bread units (BE)", "Carb choices (CC)",
            "Carb portions (CP)"};

    /** Quarter labels for 1/4, 1/2 and 3/4. */
    String[] FRACTION_LABELS = {"\u00BC", "\u00BD", "\u00BE"};

    /**
     * Medication unit keys as the middleware sends them, by unit index: units, injections, pills,
     * mg. Parallel to AppUtils.getInsulinUnitLabels().
     */
    String[] INSULIN_UNIT_KEYS = {"units", "injections", "pills", "mg"};

    /** Medication names, in units, that count as insulin doses for the charts. */
    String[] KNOWN_EVENT_NAMES = {"Fast-acting Insulin", "Long-acting Insulin"};

    /** Reminder medication units ("MediUnit"): units, injections, pills, mg. */
    String[] mediUnits = {"units", "injections", "pills", "mg"};

    /** Unit codes written by UnitValueRecord.serialize, by unit index; the same keys as above. */
    String[] UNIT_CODES = {"units", "injections", "pills", "mg"};

    /** Serving fraction suffixes for 1/4, 1/2 and 3/4 of a serving. */
    String[] unitSuffixes = {"\u00BC", "\u00BD", "\u00BE"};

    /** Called when the entry screen resets its sections; implementers with state to clear override it. */
    default void onReset() {
    }
}
