/*
 * Implementations supply only forwardToHealthSync; notifyEvent passes partner, operation and data
 * type as its name, type and result.
 */
package app.partner;

/**
 * Receives the partner module's events (partner, operation, data type) for the app.
 */
public interface PartnerNotifier {

    void forwardToHealthSync(String name, String type, String result);

    default void notifyEvent(String partner, String operation, String dataType) {
        forwardToHealthSync(partner, operation, dataType);
    }
}
