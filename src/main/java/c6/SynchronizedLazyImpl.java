/*
 * Lazy value computed at most once under a lock, using double-checked locking. value starts as the
 * UninitializedValue marker; getValue reads it without the lock first, and only when it still
 * holds the marker does it lock, check again, run the initializer and publish the result. The
 * volatile field makes a published value visible to other threads without the lock.
 */
package c6;

import java.io.Serializable;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

final class SynchronizedLazyImpl<T> implements Lazy<T>, Serializable {
    /**
     * Set to null once the value is computed, so the initializer and anything it captures are no
     * longer held.
     */
    private Function0<? extends T> initializer;
    private final Object lock;
    private volatile Object value;

    public boolean isInitialized() {
        return this.value != UninitializedValue.INSTANCE;
    }

    public SynchronizedLazyImpl(Function0<? extends T> initializer, Object lock) {
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.INSTANCE;
        // When no lock is given, the instance locks on itself.
        this.lock = lock == null ? this : lock;
    }

    public SynchronizedLazyImpl(Function0 initializer, Object lock, int mask, DefaultConstructorMarker defaultConstructorMarker) {
        // Bit 2 of mask means the caller left out the lock, so null is passed and the lock becomes
        // this.
        this(initializer, (mask & 2) != 0 ? null : lock);
    }

    public T getValue() {
        T result;
        T unlockedValue = (T) this.value;
        UninitializedValue uninitializedValue = UninitializedValue.INSTANCE;
        if (unlockedValue != uninitializedValue) {
            return unlockedValue;
        }
        // The second check inside the lock stops two threads that both saw the marker from each
        // running the initializer.
        synchronized (this.lock) {
            T lockedValue = (T) this.value;
            if (lockedValue == uninitializedValue) {
                Function0<? extends T> initializer = this.initializer;
                Intrinsics.checkNotNull(initializer);
                // If invoke throws, value keeps the marker and the initializer is kept, so a later
                // getValue tries again.
                result = initializer.invoke();
                this.value = result;
                this.initializer = null;
            } else {
                result = lockedValue;
            }
        }
        return result;
    }

    public String toString() {
        // Checks isInitialized first so that toString never triggers the computation.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
