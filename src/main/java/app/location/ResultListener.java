package app.location;

/*
 * Listener to returns results to application
 */
public interface ResultListener {
    /**
     * Receives the JSON string built by LocationHelper, keyed by ReqID.
     */
    void onResult(String result);
    void onError(String error);
}
