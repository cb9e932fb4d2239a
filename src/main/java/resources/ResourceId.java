/*
 * Publishes the cancel_action view id as a constant.
 */
package resources;

import com.soltetix.contour.R;

public final class ResourceId {
   public static final int resourceId = R.id.cancel_action;
}
