/*
 * A major.minor.patch version packed into one int code, which drives compareTo, equals and
 * hashCode, while toString prints the three parts. The constructor checks the parts and packs
 * them. CURRENT is the instance made once when the class loads.
 */
package c6;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;

public final class KotlinVersion implements Comparable<KotlinVersion> {
    public static final Companion Companion = new Companion(null);
    /**
     * Built from KotlinVersionCurrentValue.get() when the class loads.
     */
    public static final KotlinVersion CURRENT = KotlinVersionCurrentValue.get();
    private final int major;
    private final int minor;
    private final int patch;
    /**
     * major sits in bits 16 to 23, minor in 8 to 15 and patch in 0 to 7.
     */
    private final int versionCode;

    /**
     * Each part must be 0..255 so that it fits one byte. 1.7.21 packs to 65536 + 1792 + 21 =
     * 67349.
     */
    private final int encode(int major, int minor, int patch) {
        // IntRange(0, 255) includes both ends, so 256 in any part throws.
        if ((new IntRange(0, 255).contains(major) && new IntRange(0, 255).contains(minor) && new IntRange(0, 255).contains(patch)) == false) {
            throw new IllegalArgumentException(("Version components are out of range: " + major + '.' + minor + '.' + patch).toString());
        }
        return (major << 16) + (minor << 8) + patch;
    }

    public KotlinVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.versionCode = encode(major, minor, patch);
    }

    @Override // java.lang.Comparable
    public int compareTo(KotlinVersion other) {
        Intrinsics.checkNotNullParameter(other, "other");
        // The subtraction cannot overflow because codes stay below 2^24.
        return this.versionCode - other.versionCode;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        KotlinVersion version = obj instanceof KotlinVersion ? (KotlinVersion) obj : null;
        // Equality and hash use only the packed code, which keeps them consistent with compareTo.
        return version != null && this.versionCode == version.versionCode;
    }

    public int hashCode() {
        return this.versionCode;
    }

    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
