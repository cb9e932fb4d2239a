/*
 * An implementation only has to supply logInfo and logError. The default methods route log, debug
 * and info calls to logInfo and error calls to logError.
 */
package app.partner;

/**
 * A log sink the app registers with the partner module. The module writes through log, debug and
 * info (as info) and error (as error).
 */
public interface Logger {

    void logInfo(String tag, String message);

    void logError(String tag, String message);

    default void log(String tag, String message) {
        logInfo(tag, message);
    }

    default void debug(String tag, String message) {
        logInfo(tag, message);
    }

    default void info(String tag, String message) {
        logInfo(tag, message);
    }

    default void error(String tag, String message) {
        logError(tag, message);
    }
}
