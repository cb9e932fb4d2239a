/*
 * Holds a single fixed int, resourceId, that other code reads as a constant.
 */
package app.resources2;

public final class ResourceIdsThree {
    public static final int resourceId = 2131757320;

}
