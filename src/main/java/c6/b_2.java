package c6;

import o6.Intrinsics;

class b_2 {
    /**
     * Adding a throwable to itself is skipped. Both arguments must be non-null.
     */
    public static void addSuppressed(Throwable th, Throwable exception) {
        Intrinsics.checkNotNullParameter(th, "<this>");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (th != exception) {
            i6.b_2.a.a(th, exception);
        }
    }
}
