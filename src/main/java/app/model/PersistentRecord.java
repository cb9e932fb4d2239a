/*
 * Contract for storable records: a numeric type code, a list index, modified and pending-sync
 * flags, string serialization and copying.
 */
package app.model;

import com.soltetix.contour.ActivityCallbacks;

public interface PersistentRecord extends ActivityCallbacks{

    int getType();

    void setIndex(int index);

    int getIndex();

    boolean isModified();

    void clearModified();

    boolean isPendingSync();

    void markPendingSync();

    String serialize();

    PersistentRecord copy();
}
