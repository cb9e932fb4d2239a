/*
 * Wraps a Play services Status in a checked exception and builds the message from it, so a code of
 * 8 with the message "timeout" reads "8: timeout".
 */
package app.apiexception;

import com.google.android.gms.common.api.Status;

public class ApiStatusException extends Exception { //exception carrying an API status
    @Deprecated
    protected final Status status;

    public ApiStatusException(Status status) {
        super(buildMessage(status));
        this.status = status;
    }

    private static String buildMessage(Status status) {
        int statusCode = status.getStatusCode();
        String statusMessage;
        // A null status message becomes empty text, giving a message such as "8: ".
        if (status.getStatusMessage() != null) {
            statusMessage = status.getStatusMessage();
        } else {
            statusMessage = "";
        }

        int messageLength = statusMessage.length();
        // The extra 13 fits the longest int, -2147483648 (11 characters), plus the 2 characters of
        // ": ".
        StringBuilder builder = new StringBuilder(messageLength + 13);
        builder.append(statusCode);
        builder.append(": ");
        builder.append(statusMessage);
        return builder.toString();
    }

    public Status getStatus() {
        return this.status;
    }
}
