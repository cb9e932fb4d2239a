package com.soltetix.contour.core;

/**
 * The app's store of readings as the bolus screen holds it: AppContour keeps the one instance and
 * BolusActivity takes it at start. No member of it is called yet.
 */
public class ReadingStore {
}
