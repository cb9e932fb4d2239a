/*
 * Singleton whose toString always gives "kotlin.Unit"; its private constructor keeps it the only
 * instance.
 */
package c6;

public final class Unit {
    public static final Unit INSTANCE = new Unit();

    private Unit() {
    }

    public String toString() {
        return "kotlin.Unit";
    }
}
