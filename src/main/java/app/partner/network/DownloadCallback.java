package app.partner.network;

/**
 * Receives the outcome string of a download task on the UI thread; null and empty values signal
 * different failures.
 */
public interface DownloadCallback {

    void onResult(String result);
}
