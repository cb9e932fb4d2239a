/*
 * Holds a fixed Date built from a constant count of milliseconds since the epoch.
 */
package app.util;

import java.util.Date;

public final class BuildDate {
    public static final Date BUILD_DATE = new Date(1699020943116L);
}
