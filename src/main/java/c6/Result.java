/*
 * Represents a result as a plain Object: a success is the value itself and a failure is a Failure
 * wrapping a Throwable. The static methods look at that object, so the value is never boxed in a
 * Result instance.
 */
package c6;

import java.io.Serializable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Result<T> implements Serializable {
    public static final Companion Companion = new Companion(null);

    /**
     * Returns the argument unchanged; wrapping a value adds nothing.
     */
    public static <T> Object a(Object obj) {
        return obj;
    }

    /**
     * Any value that is not a Failure, null included, counts as success.
     */
    public static final boolean isSuccess(Object obj) {
        return !(obj instanceof Failure);
    }

    public static final boolean isFailure(Object obj) {
        return obj instanceof Failure;
    }

    /**
     * Gives null for every success, so null here also means a success.
     */
    public static final Throwable exceptionOrNull(Object obj) {
        if (obj instanceof Failure) {
            return ((Failure) obj).exception;
        }
        return null;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }

    /**
     * Holds the exception of a failed result; the constructor rejects null, so hashCode can call
     * it directly.
     */
    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            Intrinsics.checkNotNullParameter(exception, "exception");
            this.exception = exception;
        }

        public boolean equals(Object obj) {
            return (obj instanceof Failure) && Intrinsics.areEqual(this.exception, ((Failure) obj).exception);
        }

        public int hashCode() {
            return this.exception.hashCode();
        }

        public String toString() {
            return "Failure(" + this.exception + ')';
        }
    }
}
