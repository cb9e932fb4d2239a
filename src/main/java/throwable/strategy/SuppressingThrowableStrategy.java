/*
 * Attaches a suppressed exception to a throwable. It calls Throwable.addSuppressed directly when
 * the platform level is 19 or higher, or unknown, and uses the parent class's implementation
 * otherwise. The level is read once, by reflection on android.os.Build$VERSION.SDK_INT, in the
 * nested holder's static initializer, so the lookup happens on the first check.
 */
package throwable.strategy;

import kotlin.internal.PlatformImplementations;
import kotlin.jvm.internal.Intrinsics;

public class SuppressingThrowableStrategy extends PlatformImplementations
{
    private final boolean isAtLeastSdk(int sdkIntValue)
    {
        Integer sdkInt = SdkIntHolder.sdkInt;
        // A null level, meaning the lookup failed or the field was unusable, counts as new enough.
        // For example, level 18 gives false, while 19 or 30 give true.
        return sdkInt == null || sdkInt.intValue() >= sdkIntValue;
    }

    @Override
    public void addSuppressed(Throwable original, Throwable exception)
    {
        Intrinsics.checkNotNullParameter(original, "cause");
        Intrinsics.checkNotNullParameter(exception, "exception");
        if (isAtLeastSdk(19)) {
            original.addSuppressed(exception);
        } else {
            super.addSuppressed(original, exception);
        }
    }
    private static final class SdkIntHolder {
        public static final SuppressingThrowableStrategy.SdkIntHolder INSTANCE = new SuppressingThrowableStrategy.SdkIntHolder();
        public static final Integer sdkInt;

        static {
            Integer sdkIntValue;
            Integer knownSdkInt;
            try {
                Class versionClass = Class.forName("android.os.Build$VERSION");
                Object fieldValue = versionClass.getField("SDK_INT").get(null);
                if (!(fieldValue instanceof Integer)) {
                    fieldValue = null;
                }
                sdkIntValue = (Integer) fieldValue;
            } catch (Throwable e) {
                sdkIntValue = null;
            }
            // Any exception, a non-Integer field value, or a value of zero or below leaves sdkInt
            // null.
            if (sdkIntValue == null || sdkIntValue.intValue() <= 0) {
                knownSdkInt = null;
            } else {
                knownSdkInt = sdkIntValue;
            }
            sdkInt = knownSdkInt;
        }
    }
}
