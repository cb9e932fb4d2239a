/*
 * Holds a single fixed int, resourceId, that other code reads as a constant.
 */
package app.resources2;

public final class ResourceIdsOne {
    public static final int resourceId = 2131297237;

}
