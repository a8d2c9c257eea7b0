package tv.melsadex.sdk.adContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.MelsadexRes;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContainer.layout.ListViewNativeVideoLayout;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexNativeVideo;
import tv.melsadex.sdk.publisher.MelsadexNativeVideoEventListener;

/** A native video ad as a ListView row, as a publisher app runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowMelsadexSurfaceView.class)
public class ListViewAdTest {

    private StandInAdServer server;
    private Activity activity;
    private ListView list;
    private ArrayAdapter<String> publisherAdapter;
    /**
     * Listener calls in the order they arrived; lastEvent() reads the newest one.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startAdServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        list = new ListView(activity);
        publisherAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
        for (int i = 0; i < 30; i++) {
            publisherAdapter.add("item " + i);
        }
        list.setAdapter(publisherAdapter);
        activity.setContentView(list);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopAdServer(server);
    }

    private MelsadexNativeVideo nativeVideo(MelsadexNativeVideo.NativeVideoContainerType type, int adPosition) {
        MelsadexConfiguration config = new MelsadexConfiguration();
        config.adPosition = adPosition;
        MelsadexNativeVideoEventListener listener = TestSupport.recorder(MelsadexNativeVideoEventListener.class, events);
        // The constructor alone puts the ad row into the list; load() is a separate step.
        return new MelsadexNativeVideo(activity, list, "inline~skip=-1", type, listener, config);
    }

    /** Advances the clock in 20 ms frames, drawing the window so that view animations run. */
    private void frames(int ms) {
        View root = activity.getWindow().getDecorView();
        // One window-sized bitmap is reused for every frame. The decor view must already be laid
        // out, or createBitmap throws on a zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(canvas);
        }
    }

    /**
     * Works like TestSupport.idleUntil, but each pass draws 40 ms of frames, so animation-driven
     * events can fire. It fails after 15 seconds of wall-clock time.
     */
    private void framesUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            frames(40);
            Thread.sleep(5);
        }
    }

    private static int countById(View view, int id) {
        // Counts the view itself and then each descendant, depth-first.
        int n = view.getId() == id ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            n += countById(((ViewGroup) view).getChildAt(i), id);
        }
        return n;
    }

    private String lastEvent() {
        // Throws if no event has been recorded yet.
        return events.get(events.size() - 1);
    }

    @Test
    public void adRowExpandsPlaysPausesOutOfSightAndCollapsesInThePublishersList() throws Exception {
        TestSupport.registerMedia(4000);
        MelsadexNativeVideo video = nativeVideo(MelsadexNativeVideo.NativeVideoContainerType.inRead, 2);
        frames(100);
        View row = list.getChildAt(2);
        assertTrue(row instanceof ListViewNativeVideoLayout);
        // Before load(), the ad row is already there but collapsed to 1 pixel.
        assertEquals(1, row.getHeight());
        // The ad row at 2 makes the list 31 long and moves "item 2" to position 3.
        assertEquals(31, list.getCount());
        assertEquals("item 2", list.getItemAtPosition(3));

        video.load();
        framesUntil(() -> events.contains("nativeVideoDidExpand") && server.pixels().contains("/px/start"));
        assertTrue(row.getHeight() > 100);

        // The publisher's own data change reaches the list; the row keeps one set of controls.
        publisherAdapter.add("item 30");
        frames(100);
        assertEquals(32, list.getCount());
        // Only one mute button may be in the row after the adapter change.
        assertEquals(1, countById(row, MelsadexRes.getResId(activity, "id", "melsadex_ButtonMute")));

        // Scrolling to item 25 takes the ad row out of sight, which pauses the video; scrolling
        // back to 0 resumes it.
        list.setSelection(25);
        frames(100);
        assertEquals("nativeVideoDidPause", lastEvent());
        list.setSelection(0);
        frames(100);
        assertEquals("nativeVideoDidResume", lastEvent());

        framesUntil(() -> events.contains("nativeVideoDidCollapse") && server.pixels().contains("/px/complete"));
        frames(100);
        // After the video ends, the row goes back to 1 pixel at the same spot.
        assertEquals(1, list.getChildAt(2).getHeight());

        video.clean();
        frames(100);
        // clean() after the end leaves the row collapsed and in place, and the list keeps all 32
        // entries.
        assertEquals(32, list.getCount());
        assertEquals(1, list.getChildAt(2).getHeight());
        assertEquals("item 2", list.getItemAtPosition(3));
    }

    @Test
    public void cleanCollapsesAnOpenAdRowAndEndsTheAd() throws Exception {
        TestSupport.registerMedia(8000);
        MelsadexNativeVideo video = nativeVideo(MelsadexNativeVideo.NativeVideoContainerType.inRead, 2);
        frames(100);
        video.load();
        framesUntil(() -> events.contains("nativeVideoDidExpand"));
        // Half a second more, so the ad is open and mid-play when clean() is called.
        frames(500);

        video.clean();
        framesUntil(() -> events.contains("nativeVideoDidCollapse"));
        frames(100);
        assertEquals(1, list.getChildAt(2).getHeight());
        // clean() must collapse the row exactly once; a second collapse event would fail this.
        assertEquals(1, java.util.Collections.frequency(events, "nativeVideoDidCollapse"));
    }

    @Test
    public void inBoardPutsTheAdRowFirst() {
        // inBoard ignores adPosition 5 and puts the row first, so every publisher item moves down
        // by one.
        nativeVideo(MelsadexNativeVideo.NativeVideoContainerType.inBoard, 5);
        frames(100);
        assertTrue(list.getChildAt(0) instanceof ListViewNativeVideoLayout);
        assertEquals("item 0", list.getItemAtPosition(1));
        assertEquals("item 5", list.getItemAtPosition(6));
    }
}
