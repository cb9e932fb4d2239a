/*
 * Supplies the version that KotlinVersion.CURRENT is built from; it has a private constructor and
 * a static getter.
 */
package c6;

final class KotlinVersionCurrentValue {
    public static final KotlinVersionCurrentValue INSTANCE = new KotlinVersionCurrentValue();

    private KotlinVersionCurrentValue() {
    }

    /**
     * Returns a new instance on every call. KotlinVersion.CURRENT holds the shared one.
     */
    public static final KotlinVersion get() {
        return new KotlinVersion(1, 7, 21);
    }
}
