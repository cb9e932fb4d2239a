/*
 * Reads logging switches from an asset properties file into static flags, then passes each level
 * call to Android's Log only when that level and the master switch are both on. Until loadConfig
 * succeeds, every active flag stays false, so the level methods log nothing. Separately, it
 * appends timestamped, sequence-numbered lines to one file per calendar day in the app data
 * directory. Each append runs on a new background thread. The two file methods keep separate
 * counters but share one class-level lock, so their appends never run at the same time.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

public class AppLogger {

    /**
     * Raw per-level switches from the config; they only take effect combined with the master
     * switch below.
     */
    private static boolean infoFlag;
    private static boolean debugFlag;
    private static boolean warnFlag;
    private static boolean verboseFlag;
    private static boolean errorFlag;
    private static boolean enabled;
    /**
     * Public copy of the master switch; other classes read it to decide whether to print stack
     * traces.
     */
    public static boolean logsEnabled;
    /**
     * Effective flags, each equal to its level switch AND the master switch; they start false.
     */
    private static boolean infoActive, debugActive,errorActive;
    private static boolean verboseActive;
    private static boolean warnActive;

    /**
     * Per-file sequence counters, incremented once per write request and never reset by this
     * class.
     */
    static long errorSeq = 0;
    static long serviceErrorSeq = 0;


    /**
     * A missing key makes Boolean.valueOf return false, so that level is disabled. If the asset
     * can't be opened or read, the flags keep their previous values, which are all false on a
     * first call.
     */
    public static void loadConfig(final Context context) {
        Properties properties = new Properties();
        InputStream input = null;
        try {
            input = context.getAssets().open("config.properties");
            properties.load(input);
            enabled = Boolean.valueOf(properties.getProperty("enableLogs"));
            debugFlag = Boolean.valueOf(properties.getProperty("enableLogLevelDebug"));
            infoFlag = Boolean.valueOf(properties.getProperty("enableLogLevelInfo"));
            warnFlag = Boolean.valueOf(properties.getProperty("enableLogLevelWarn"));
            errorFlag = Boolean.valueOf(properties.getProperty("enableLogLevelError"));
            verboseFlag = Boolean.valueOf(properties.getProperty("enableLogLevelVerbose"));
            logsEnabled = enabled;
            debugActive = debugFlag && enabled;
            verboseActive = verboseFlag && enabled;
            warnActive = warnFlag && enabled;
            infoActive = infoFlag && enabled;
            errorActive = errorFlag && enabled;
        } catch (IOException e) {
            // On a first failed load logsEnabled is still false, so the stack trace is not
            // printed.
            if (logsEnabled) {
                e.printStackTrace();
            }
        } finally {
            // The stream is closed in finally so it is released whether or not loading failed.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    if (logsEnabled) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public static void debug(String tag, String message) {
        if (debugActive) {
            Log.d(tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        if (verboseActive) {
            Log.v(tag, message);
        }
    }
    public static void info(String tag, String message) {
        if (infoActive) {
            Log.i(tag, message);
        }
    }
    public static void warn(String tag, String message) {
        if (warnActive) {
            Log.w(tag, message);
        }
    }
    public static void error(String tag, String message) {
        if (errorActive) {
            Log.e(tag, message);
        }
    }

    /**
     * Same gate as error, but passes the exception so Log also records its stack trace.
     */
    public static void errorWithException(String tag, String message, Exception ex) {
        if (errorActive) {
            Log.e(tag, message, ex);
        }
    }
    /**
     * Static synchronized locks the class object, so appends from both error files and all spawned
     * threads run one at a time.
     */
    private static synchronized void writeLineSync(long seqNo, String filePath, String msg) {
        appendLine(seqNo, filePath, msg);
    }

    /**
     * Creates the file if needed. If creation throws or returns false, the line is silently
     * dropped.
     */
    private static void appendLine(long seqNo, String filePath, String logText) {

        File file = new File(filePath);
        boolean fileExists = true;
        if (!file.exists()) {
            try {
                fileExists = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                fileExists = false;
            }
        }

        if (fileExists) {
            BufferedWriter bw = null;

            String consolidated_string = logText;
            try {

                // Every line ends in CRLF; text that already ends with it is left alone.
                if (!consolidated_string.endsWith("\r\n")) {
                    consolidated_string = consolidated_string + "\r\n";
                }

                DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                String dateStr = dateFormat.format(new Date());
                // %03d pads to at least three digits: seqNo 7 gives "<timestamp>, 007: text",
                // while 1234 stays "1234".
                consolidated_string = (dateStr + ", " + String.format("%03d",seqNo) + ": " + consolidated_string);
            } catch (RuntimeException ex) {
                // If formatting throws, the exception message is written in place of the line.
                consolidated_string = ex.getMessage();
            }

            try {
                // Append mode keeps earlier lines. A new writer is opened and closed for each
                // line.
                bw = new BufferedWriter(new FileWriter(file, true));
                bw.append(consolidated_string);
                bw.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Returns at once and does nothing if the context is null. The file name changes with the
     * dd-MM-yyyy date, so each calendar day gets its own file.
     */
    public static void logErrorToFile(Object appContext, final String logText) {
        final Context ctx = (Context) appContext;
        if (ctx == null) {
            return;
        }

        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String dateStr = dateFormat.format(new Date());
        final String fileName = "BleErrorLog_0_0_" + dateStr + ".log";
        final String filePath = ctx.getDataDir() + "/" + fileName;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Threads inherit the caller's priority, so this puts the writer back to normal
                // priority.
                if (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY) {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                }
                // The number is taken when the thread runs, not when this method is called, so
                // numbering follows thread run order.
                long seqNo = ++errorSeq;
                writeLineSync(seqNo, filePath, logText);
            }
        });
        thread.start();
    }

    /**
     * Same flow as logErrorToFile, but with its own file name prefix and its own counter.
     */
    public static void logServiceErrorToFile(Object appContext, final String logText) {
        final Context ctx = (Context) appContext;
        if (ctx == null) {
            return;
        }
        DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        String dateStr = dateFormat.format(new Date());
        final String fileName = "BleSvcErrorLog_0_0_" + dateStr + ".log";
        final String filePath = ctx.getDataDir() + "/" + fileName;
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                if (Thread.currentThread().getPriority() != Thread.NORM_PRIORITY) {
                    Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                }
                long seqNo = ++serviceErrorSeq;
                writeLineSync(seqNo, filePath, logText);
            }
        });
        thread.start();
    }
}
