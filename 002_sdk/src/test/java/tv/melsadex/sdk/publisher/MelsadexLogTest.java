/*
 * Checks that the log level filters the SDK's messages by severity. What actually reached
 * android.util.Log is read back through Robolectric's ShadowLog.
 */
package tv.melsadex.sdk.publisher;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The publisher's log level decides which of the SDK's messages reach the log. */
@RunWith(RobolectricTestRunner.class)
public class MelsadexLogTest {

    @After
    public void tearDown() {
        // The level is static state, so it is set back to verbose to keep later tests logging
        // everything.
        MelsadexLog.setLogLevel(MelsadexLog.LogLevel.verbose);
    }

    @Test
    public void messagesBelowTheLevelAreDropped() {
        MelsadexLog.setLogLevel(MelsadexLog.LogLevel.info);
        MelsadexLog.d("LogTest", "debug");
        MelsadexLog.i("LogTest", "info");
        MelsadexLog.e("LogTest", "error", new IllegalStateException());
        // Level none drops even errors.
        MelsadexLog.setLogLevel(MelsadexLog.LogLevel.none);
        MelsadexLog.e("LogTest", "nothing");

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LogTest")) {
            // Each entry is turned into a severity prefix and its message. Any other severity
            // shows as ?:, which the expected string would not match.
            logged.append(item.type == Log.ERROR ? "E:" : item.type == Log.INFO ? "I:" : "?:").append(item.msg).append(' ');
        }
        assertEquals("I:info E:error ", logged.toString());
    }
}
