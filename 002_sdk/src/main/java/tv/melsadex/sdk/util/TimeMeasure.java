/*
 * Keeps one elapsed-realtime start point, set when start() creates the object and again by each
 * reset(). log() writes the prefix followed by the milliseconds since that point, at debug level.
 */
package tv.melsadex.sdk.util;

import android.os.SystemClock;

import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Measures the time spent since start() or the last reset(), for debug logs.
 */
public class TimeMeasure {

    private static final String TAG = "TimeMeasure";

    private long mStart;

    private TimeMeasure() {
        reset();
    }

    public static TimeMeasure start() {
        return new TimeMeasure();
    }

    public void reset() {
        mStart = SystemClock.elapsedRealtime();
    }

    public void log(String prefix) {
        MelsadexLog.d(TAG, prefix + (SystemClock.elapsedRealtime() - mStart) + " ms");
    }
}
