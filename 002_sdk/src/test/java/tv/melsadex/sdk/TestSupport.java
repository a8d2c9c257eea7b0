package tv.melsadex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import tv.melsadex.sdk.adServer.events.EventTracker;

/** What the tests share: running the main looper until a condition holds, and a fresh EventTracker. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper (loopj and AsyncTask results arrive there) until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Stops the process-wide EventTracker and forgets it, so that the next test starts a new one. */
    public static void resetEventTracker() throws Exception {
        Field instance = EventTracker.class.getDeclaredField("theInstance");
        instance.setAccessible(true);
        EventTracker tracker = (EventTracker) instance.get(null);
        if (tracker != null) {
            tracker.stop();
            instance.set(null, null);
        }
    }
}
