/*
 * Makes a Lazy that runs the initializer once on first access, with synchronized access; a null
 * initializer is rejected.
 */
package c6;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

class LazyKt__LazyJVMKt {
    public static <T> Lazy<T> lazy(Function0<? extends T> function0) {
        Intrinsics.checkNotNullParameter(function0, "initializer");
        // Flag 2 drops the lock argument, so the lazy locks on itself.
        return new SynchronizedLazyImpl(function0, null, 2, null);
    }
}
