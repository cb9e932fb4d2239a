/*
 * Maps reflected types to their boxed forms. isPrimitive is true only for a Class that is a
 * primitive, so a parameterized or other non-Class Type gives false. wrap returns the wrapper
 * class for each of the nine primitive classes, void included; for example int.class becomes
 * Integer.class, while String.class comes back unchanged.
 */
package c5;

import java.lang.reflect.Type;

public final class Primitives {
    public static boolean isPrimitive(Type type) {
        return type instanceof Class && ((Class) type).isPrimitive();
    }

    public static <T> Class<T> wrap(Class<T> cls) {
        if (cls == Integer.TYPE) {
            return (Class<T>) Integer.class;
        }
        if (cls == Float.TYPE) {
            return (Class<T>) Float.class;
        }
        if (cls == Byte.TYPE) {
            return (Class<T>) Byte.class;
        }
        if (cls == Double.TYPE) {
            return (Class<T>) Double.class;
        }
        if (cls == Long.TYPE) {
            return (Class<T>) Long.class;
        }
        if (cls == Character.TYPE) {
            return (Class<T>) Character.class;
        }
        if (cls == Boolean.TYPE) {
            return (Class<T>) Boolean.class;
        }
        if (cls == Short.TYPE) {
            return (Class<T>) Short.class;
        }
        // Any class that is not a primitive, including wrapper classes themselves, falls through
        // and is returned as passed.
        return cls == Void.TYPE ? (Class<T>) Void.class : cls;
    }
}
