/*
 * Singleton marker compared by identity to mean no value is computed yet.
 */
package c6;

public final class UninitializedValue {
    public static final UninitializedValue INSTANCE = new UninitializedValue();

    private UninitializedValue() {
    }
}
