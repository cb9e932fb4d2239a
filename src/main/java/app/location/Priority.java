/*
 * Accuracy choices that setRequestParams maps to codes 100, 102 and 104.
 */
package app.location;

public enum Priority {
    HIGH_ACCURACY,          // PRIORITY_HIGH_ACCURACY
    BALANCED_POWER_ACCURACY,        // PRIORITY_BALANCED_POWER_ACCURACY
    LOW_POWER       // PRIORITY_LOW_POWER
}
