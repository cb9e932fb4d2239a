/*
 * Sends partner-module log calls to MainActivity.onyxLogMessage, with info at level 4, errors at
 * level 5, and category 0 in both cases.
 */
package app.pairing;

import android.content.Context;

import com.soltetix.contour.MainActivity;

import app.partner.Logger;

public class MainActivityLogger implements Logger {
    private Context context;
    private final int defaultLevel = 0;

    public MainActivityLogger(Context context) {
        this.context = context;
    }

    @Override
    public void logInfo(String tag, String message) {
        writeLog(4,tag,defaultLevel,message);
    }

    @Override
    public void logError(String tag, String message){
        writeLog(5,tag,defaultLevel,message);
    }

    public void writeLog(int level, String tag, int categoryID, String message)
    {
        // The context must be a MainActivity or the cast throws ClassCastException. A null context
        // casts to null, and the call returns without logging.
        MainActivity mainActivity = (MainActivity)this.context;
        if(mainActivity == null)
            return;

        switch(level)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                mainActivity.onyxLogMessage(level,tag,categoryID,message);
                break;
            // Levels outside 1 to 5, such as 0 or 9, are sent as level 5.
            default:
                mainActivity.onyxLogMessage(5,tag,categoryID,message);
                break;
        }
    }
}
