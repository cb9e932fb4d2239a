/*
 * Exposes the R.id.explode_transitions resource id as a static int constant.
 */
package app.resources;

public final class ResourceIds {

    public final static int resourceId;

    static {
        resourceId = R.id.explode_transitions;
    }
}
