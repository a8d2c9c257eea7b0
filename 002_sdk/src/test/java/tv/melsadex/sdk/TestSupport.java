package tv.melsadex.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.adContainer.player.MelsadexSurfaceView;
import tv.melsadex.sdk.adServer.AdServerClient;
import tv.melsadex.sdk.adServer.events.EventTracker;

/** What the tests share: running the main looper until a condition holds, and a fresh EventTracker. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in ad server and points the SDK at it. */
    public static StandInAdServer startAdServer() throws IOException {
        StandInAdServer server = StandInAdServer.start(0);
        AdServerClient.setBaseUrl(server.baseUrl());
        return server;
    }

    /** Stops the stand-in, points the SDK back at its own server and forgets the EventTracker. */
    public static void stopAdServer(StandInAdServer server) throws Exception {
        server.stop();
        AdServerClient.setBaseUrl(AdServerClient.MELSADEX_BASE_URL_PROD);
        resetEventTracker();
    }

    /** A listener that records the name of each call it gets. */
    public static <T> T recorder(Class<T> listenerType, List<String> calls) {
        // A dynamic proxy implements every method of the interface. Each call only appends the
        // method's name, in call order, to the caller's list.
        return listenerType.cast(Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{listenerType},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    // Every method returns null, so listenerType may only declare void or
                    // object-returning methods; a primitive return type would throw on unboxing.
                    return null;
                }));
    }

    /** Runs the main looper (loopj and AsyncTask results arrive there) until the condition holds. */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        // The limit is 15 seconds of wall-clock time, because the awaited results come from other
        // threads, not from Robolectric's clock.
        long deadline = System.currentTimeMillis() + 15000;
        // The condition is checked before any idling, so one that already holds returns at once.
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting");
            }
            // Each pass runs what is queued on the main looper, then sleeps 10 ms so that other
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Stops the process-wide EventTracker and forgets it, so that the next test starts a new one. */
    public static void resetEventTracker() throws Exception {
        // The static field is looked up by name, so renaming theInstance in EventTracker makes
        // this throw NoSuchFieldException.
        Field instance = EventTracker.class.getDeclaredField("theInstance");
        instance.setAccessible(true);
        EventTracker tracker = (EventTracker) instance.get(null);
        // When no test has created a tracker yet, there is nothing to stop.
        if (tracker != null) {
            tracker.stop();
            instance.set(null, null);
        }
    }

    /** Every media URL plays as a video of this length, prepared after 100 ms. */
    public static void registerMedia(int durationMs) {
        // The provider ignores the data source, so one call sets the same media for every URL and
        // replaces any earlier setting.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }

    /**
     * Creates the surface of every video surface under the root, as a device does once the view
     * is shown: Robolectric's holder never does, and has no Surface.
     */
    public static void createSurfaces(View root) {
        if (root instanceof MelsadexSurfaceView) {
            SurfaceHolder holder = ((MelsadexSurfaceView) root).getHolder();
            ShadowMelsadexSurfaceView shadow = Shadow.extract(root);
            // The callbacks are copied first, so a callback that adds or removes callbacks while
            // handling surfaceCreated cannot break the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadow.holder.getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        } else if (root instanceof ViewGroup) {
            // Walks the tree depth-first, so surfaces nested at any depth are created.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                createSurfaces(((ViewGroup) root).getChildAt(i));
            }
        }
    }

    /** Gives the video surface a holder with a valid Surface; use with @Config(shadows = ...). */
    @Implements(MelsadexSurfaceView.class)
    public static class ShadowMelsadexSurfaceView extends ShadowSurfaceView {

        /**
         * One holder per shadow, and so per view, so every getHolder() call returns the same
         * holder and the same Surface.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            // Built from a SurfaceTexture, so getSurface() returns a real, non-null Surface.
            private final Surface surface = new Surface(new SurfaceTexture(0));

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }
}
