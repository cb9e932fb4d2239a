/*
 * Records exception as suppressed by th through the platform implementations, after checking that
 * neither argument is null.
 */
package c6;

import kotlin.jvm.internal.Intrinsics;

class ExceptionsKt__ExceptionsKt {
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
