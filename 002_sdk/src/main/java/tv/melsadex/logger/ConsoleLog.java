/*
 * Checks each message against one process-wide minimum level before passing it to
 * android.util.Log, so setLogLevel changes filtering for every caller at once.
 */
package tv.melsadex.logger;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log, dropping those below the chosen level.
 */
public class ConsoleLog {

    public enum LogLevel {
        verbose, debug, info, warning, error, none
    }

    /**
     * Volatile, so a level set on one thread is seen by logging calls on other threads. The
     * default verbose lets every message through.
     */
    private static volatile LogLevel sLogLevel = LogLevel.verbose;

    public static void setLogLevel(LogLevel logLevel) {
        sLogLevel = logLevel;
    }

    private static boolean isLoggable(LogLevel level) {
        // Compares enum order. With the threshold at info, v and d are dropped while i and e pass.
        // Nothing ranks above none, so setting none silences every method here.
        return level.ordinal() >= sLogLevel.ordinal();
    }

    public static void v(String tag, String msg) {
        if (isLoggable(LogLevel.verbose)) {
            Log.v(tag, msg);
        }
    }

    public static void d(String tag, String msg) {
        if (isLoggable(LogLevel.debug)) {
            Log.d(tag, msg);
        }
    }

    public static void i(String tag, String msg) {
        if (isLoggable(LogLevel.info)) {
            Log.i(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (isLoggable(LogLevel.error)) {
            Log.e(tag, msg);
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        if (isLoggable(LogLevel.error)) {
            Log.e(tag, msg, t);
        }
    }
}
