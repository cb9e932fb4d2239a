package c6;

import kotlin.jvm.internal.Intrinsics;

class b_2 {
    /**
     * Adding a throwable to itself is skipped. Both arguments must be non-null.
     */
    public static void addSuppressed(Throwable th, Throwable exception) {
        Intrinsics.checkNotNullParameter(th, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (th != exception) {
            kotlin.internal.PlatformImplementationsKt.IMPLEMENTATIONS.addSuppressed(th, exception);
        }
    }
}
