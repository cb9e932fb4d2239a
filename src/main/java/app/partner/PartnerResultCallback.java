package app.partner;

/**
 * Receives the JSON result of one partner request.
 */
public interface PartnerResultCallback {

    void complete(String json);
}
