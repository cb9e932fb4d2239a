/*
 * Writes partner-module log calls through AppLogger, choosing the AppLogger method from a numeric
 * level; info calls use level 4 and error calls use level 5.
 */
package app.pairing;

import app.util.AppLogger;

import app.partner.Logger;

public class PartnerLogWriter implements Logger {
    private final int defaultLevel = 0;

    public PartnerLogWriter()
    {
    }

    @Override
    public void logInfo(String tag, String message) {
        writeLog(4,tag,defaultLevel,message);
    }

    @Override
    public void logError(String tag, String message) {
        writeLog(5,tag,defaultLevel,message);
    }

    public void writeLog(int level, String tag, int categoryID , String message)
    {
        switch(level)
        {
            case 1:
            case 2:
                AppLogger.error(tag,message);
                break;
            case 3:
                AppLogger.warn(tag,message);
                break;
            case 4:
                AppLogger.info(tag,message);
                break;
            // Every unmatched level goes to debug, including the 5 passed by logError, as well as
            // 0 and anything above 5.
            default:
                AppLogger.debug(tag,message);
                break;
        }
    }
}
