package c6;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class LazyKt extends h_2 {
    /**
     * Delegates to h_2.a, so the result is synchronized and rejects a null initializer.
     */
    public static Lazy lazy(Function0 function0) {
        return h_2.a(function0);
    }
}
