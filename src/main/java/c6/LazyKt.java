package c6;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;

public final class LazyKt extends LazyKt__LazyJVMKt {
    /**
     * Delegates to LazyKt__LazyJVMKt.lazy, so the result is synchronized and rejects a null initializer.
     */
    public static Lazy lazy(Function0 function0) {
        return LazyKt__LazyJVMKt.lazy(function0);
    }
}
