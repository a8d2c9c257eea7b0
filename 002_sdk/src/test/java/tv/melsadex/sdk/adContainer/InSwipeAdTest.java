package tv.melsadex.sdk.adContainer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContainer.activity.InSwipeFragment;
import tv.melsadex.sdk.adContainer.adapter.InSwipePagerAdapter;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexLockableViewPager;
import tv.melsadex.sdk.publisher.MelsadexNativeVideo;
import tv.melsadex.sdk.publisher.MelsadexNativeVideoEventListener;

/** The ad as an extra page of the publisher's pager (inSwipe). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowMelsadexSurfaceView.class)
public class InSwipeAdTest {

    /** The publisher's pages: text views "page 0", "page 1"...; records the positions it is asked for. */
    static class Pages extends PagerAdapter {
        final int count;
        /**
         * The positions the pager or wrapper asked for, in order, so a test can see which
         * publisher positions were forwarded.
         */
        final List<String> calls = new ArrayList<>();

        Pages(int count) {
            this.count = count;
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page is its own key, because instantiateItem returns the view it added.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            calls.add("instantiate " + position);
            TextView page = new TextView(container.getContext());
            page.setText("page " + position);
            // The page must be added to the container here, because the pager shows only the
            // children it holds.
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            calls.add("destroy " + position);
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "page " + position;
        }
    }

    /** The publisher's screen: a lockable pager of three pages. */
    public static class PagerActivity extends FragmentActivity {
        MelsadexLockableViewPager pager;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A generated id, which is also part of the fragment tag that the fragment test builds
            // to find the ad page.
            pager = new MelsadexLockableViewPager(this);
            pager.setId(View.generateViewId());
            pager.setAdapter(new Pages(3));
            setContentView(pager);
        }
    }

    private StandInAdServer server;
    private final List<String> events = new ArrayList<>();
    private MelsadexLockableViewPager pager;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startAdServer();
        TestSupport.registerMedia(8000);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopAdServer(server);
    }

    /** Opens the publisher's screen on startPage and loads an inSwipe ad for its pager at adPosition. */
    private MelsadexNativeVideo loadAd(String placement, int adPosition, int startPage) throws Exception {
        // setup() takes the activity through create, start and resume and makes its window
        // visible, so the pager is laid out and has a width to swipe across.
        pager = Robolectric.buildActivity(PagerActivity.class).setup().get().pager;
        // Without smooth scrolling, the start page is already current before the ad exists.
        pager.setCurrentItem(startPage, false);
        MelsadexConfiguration configuration = new MelsadexConfiguration();
        configuration.adPosition = adPosition;
        MelsadexNativeVideoEventListener listener = TestSupport.recorder(MelsadexNativeVideoEventListener.class, events);
        // The pager's context is the activity itself, because PagerActivity built the pager with
        // this.
        MelsadexNativeVideo ad = new MelsadexNativeVideo((FragmentActivity) pager.getContext(), pager, placement,
                MelsadexNativeVideo.NativeVideoContainerType.inSwipe, listener,
                new android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
                    // Records every page the pager settles on as "selected N", which the tests use
                    // to see where the ad's end scrolled.
                    @Override
                    public void onPageSelected(int position) {
                        events.add("selected " + position);
                    }
                }, configuration);
        ad.load();
        // frames(50) always returns true, so putting it first advances the clock 50 ms on every
        // check. Timed work, such as the player's 100 ms prepare, runs while the test waits for
        // the load.
        TestSupport.idleUntil(() -> frames(50) && events.contains("nativeVideoDidLoad"));
        frames(100);
        // The ad page is built beside the page shown; a device then creates its video surface.
        TestSupport.createSurfaces(pager);
        return ad;
    }

    /** Runs the clock frame by frame: a device draws each frame, which moves the pager's scroll on. */
    private boolean frames(int ms) {
        // Steps are 16 ms, about one frame at 60 Hz. For example, 100 ms runs 7 steps (t = 0, 16,
        // ..., 96), so the clock ends at 112 ms, a little past the request.
        for (int t = 0; t < ms; t += 16) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            // computeScroll moves the pager's scroller as a draw pass would; without it, a settle
            // animation never changes the scroll.
            pager.computeScroll();
        }
        // Returns true only so that it can sit inside an idleUntil condition.
        return true;
    }

    /** A finger swipe across 80% of the pager, to the next page or back to the previous one. */
    private void swipe(boolean next) {
        // Worked example: on a 480-pixel-wide pager, a swipe to the next page starts at 432 and
        // moves 10 steps of -38.4 to 48. That is 384 pixels, 80% of the width, over 100 ms.
        float w = pager.getWidth();
        float y = pager.getHeight() / 2f;
        float from = next ? w * 0.9f : w * 0.1f;
        float step = (next ? -w : w) * 0.08f;
        // All events share the down time t, and their event times rise 10 ms per move, which gives
        // the pager a velocity to judge the fling by.
        long t = SystemClock.uptimeMillis();
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
        }
        // The finger lifts at the last move's spot 10 ms later, and then 500 ms of frames let the
        // pager settle before the caller checks the page.
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, from + 10 * step, y, 0));
        frames(500);
    }

    private String shownPage() {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A text page is shown only when its left edge equals the pager's scroll. During a
            // scroll, or when the ad page is there, no text page matches and the result is "ad",
            // so callers settle the pager first.
            if (child instanceof TextView && child.getLeft() == pager.getScrollX()) {
                return ((TextView) child).getText().toString();
            }
        }
        return "ad";
    }

    @Test
    public void adPagePlaysLockedUntilSkippableThenGivesBackThePublisherPages() throws Exception {
        // The ad goes at publisher position 1, and the reader starts on page 0.
        loadAd("inline", 1, 0);
        PagerAdapter wrapper = pager.getAdapter();
        assertTrue(wrapper instanceof InSwipePagerAdapter);
        // Three publisher pages plus the ad page.
        assertEquals(4, wrapper.getCount());
        assertEquals("page 0", shownPage());

        // The first swipe reaches the ad at pager index 1 and starts it. While the pager is
        // locked, a second swipe forward stays on the ad.
        swipe(true);
        assertEquals("ad", shownPage());
        assertTrue(events.contains("selected 1"));
        assertTrue(events.contains("nativeVideoDidStart"));
        assertTrue(pager.isLocked());
        swipe(true);
        assertEquals("ad", shownPage());

        // Five more seconds of play must unlock the pager and show the skip button.
        frames(5000);
        assertFalse(pager.isLocked());
        assertTrue(events.contains("nativeVideoSkipButtonDidShow"));
        // Leaving the ad page pauses the video, and coming back resumes it.
        swipe(false);
        assertEquals("page 0", shownPage());
        assertTrue(events.contains("nativeVideoDidPause"));
        swipe(true);
        assertEquals("ad", shownPage());
        assertTrue(events.contains("nativeVideoDidResume"));

        // The further 3 seconds take playback past the 8-second length set in setUp, so the ad
        // ends and collapses.
        frames(3000);
        assertTrue(events.contains("nativeVideoDidCollapse"));
        // The end scrolls to the page right after the ad (pager index 2), not past it.
        assertFalse(events.contains("selected 3"));
        // With the ad gone, the publisher's own adapter is back, and page 1 sits at index 1 again.
        assertSame(Pages.class, pager.getAdapter().getClass());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("page 1", shownPage());
        assertTrue(server.pixels().contains("/px/complete"));
    }

    @Test
    public void nonSkippableAdOnTheLastPageStaysLockedUntilTheVideoEnds() throws Exception {
        // The ad sits at position 3, past the last of the three pages, and the reader starts on
        // page 2.
        loadAd("inline~skip=-1", 3, 2);
        swipe(true);
        assertEquals("ad", shownPage());

        // At 7 seconds into an 8-second video the pager must still be locked; 1.5 seconds more
        // passes the end and frees it.
        frames(7000);
        assertTrue(pager.isLocked());
        frames(1500);
        assertFalse(pager.isLocked());
        assertTrue(events.contains("nativeVideoDidCollapse"));
        assertSame(Pages.class, pager.getAdapter().getClass());
        // With no page after the ad, the end leaves the reader on page 2.
        assertEquals("page 2", shownPage());
    }

    @Test
    public void cleanRemovesTheAdPageAndStaysOnThePageShown() throws Exception {
        // The ad goes at position 1 while the reader is on page 2, so loading shifts that page to
        // pager index 3.
        MelsadexNativeVideo ad = loadAd("inline", 1, 2);
        assertEquals(3, pager.getCurrentItem());
        assertEquals("page 2", shownPage());

        ad.clean();
        frames(100);
        assertSame(Pages.class, pager.getAdapter().getClass());
        // clean() takes out the ad page and moves the index back by one, so the same page stays in
        // view.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("page 2", shownPage());

        // A clean before the ad page is in (an ad not loaded yet) leaves the reader where they are.
        MelsadexConfiguration configuration = new MelsadexConfiguration();
        configuration.adPosition = 1;
        // This ad is built but never loaded, and has neither a listener nor a page listener.
        new MelsadexNativeVideo((FragmentActivity) pager.getContext(), pager, "inline",
                MelsadexNativeVideo.NativeVideoContainerType.inSwipe, null, null, configuration).clean();
        frames(100);
        assertEquals(2, pager.getCurrentItem());
    }

    @Test
    public void theAdPageComesBackAsOneFragmentAndAPageWhoseContentIsGoneStaysEmpty() throws Exception {
        loadAd("inline", 1, 2);
        FragmentManager fragments = ((FragmentActivity) pager.getContext()).getSupportFragmentManager();
        pager.setCurrentItem(0, false);
        frames(100);
        // The ad page's fragment is found by a tag made of InSwipeFragment's tag, the pager's id
        // and the ad's pager index 1.
        Fragment adPage = fragments.findFragmentByTag(InSwipeFragment.getFragmentTag() + ":" + pager.getId() + ":1");
        assertTrue(adPage.isAdded());
        pager.setCurrentItem(2, false);
        frames(100);
        pager.setCurrentItem(0, false);
        frames(100);
        assertNull(adPage.getFragmentManager());

        // A plain activity hosts an InSwipeFragment whose only argument is an ADCONTENT_ID. It
        // must still reach resumed after a pause and resume.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        InSwipeFragment orphan = new InSwipeFragment();
        Bundle arguments = new Bundle();
        arguments.putInt(InSwipeFragment.ADCONTENT_ID, 12345);
        orphan.setArguments(arguments);
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, orphan).commitNow();
        host.pause().resume();
        assertTrue(orphan.isResumed());
    }

    @Test
    public void pagesPastTheAdMapBackByOne() {
        Pages pages = new Pages(3);
        // The ad is at 1 but not ready yet, so the wrapper counts 3 and passes positions through
        // unchanged.
        InSwipePagerAdapter wrapper = new InSwipePagerAdapter(null, pages, 1, null);
        MelsadexLockableViewPager viewPager = new MelsadexLockableViewPager(RuntimeEnvironment.getApplication());
        assertEquals(3, wrapper.getCount());
        wrapper.instantiateItem(viewPager, 2);
        wrapper.destroyItem((ViewGroup) viewPager, 2, viewPager.getChildAt(0));
        wrapper.instantiateItem(viewPager, 1);
        wrapper.destroyItem((ViewGroup) viewPager, 1, viewPager.getChildAt(0));

        // Once the ad is ready, the count is 4, position 1 is the ad with an empty title, and
        // positions past it map back by one, so 3 reaches page 2.
        wrapper.setAdReady(true);
        assertEquals(4, wrapper.getCount());
        assertEquals("", wrapper.getPageTitle(1));
        assertEquals("page 2", wrapper.getPageTitle(3));
        wrapper.instantiateItem(viewPager, 0);
        wrapper.instantiateItem(viewPager, 3);
        // Children are in the order added: child 0 is page 0 and child 1 is page 2.
        wrapper.destroyItem((ViewGroup) viewPager, 3, viewPager.getChildAt(1));
        wrapper.destroyItem((ViewGroup) viewPager, 0, viewPager.getChildAt(0));
        // Pages sees only publisher positions: wrapper positions 0 and 3 arrive as 0 and 2, and
        // the ad's position 1 never reaches it.
        assertEquals("[instantiate 2, destroy 2, instantiate 1, destroy 1, instantiate 0, instantiate 2, destroy 2, destroy 0]", pages.calls.toString());
    }

    @Test
    public void pagerTakesPublisherPagesAroundTheAdAndHoldsTheAdWhileLocked() {
        // A bare pager, with no activity and no ad, used to check its position rules directly.
        pager = new MelsadexLockableViewPager(RuntimeEnvironment.getApplication());
        pager.setAdapter(new Pages(4));
        pager.setCurrentItem(2);
        assertEquals(2, pager.getCurrentItem());

        // After setAdOn(1), index 0 is still reachable. Asking for index 1 lands on 2, while
        // getDisplayedPosition reports 1.
        pager.setAdOn(1);
        pager.setCurrentItem(0);
        assertEquals(0, pager.getCurrentItem());
        pager.setCurrentItem(1, false);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(1, pager.getDisplayedPosition());

        // Once locked, a request for index 2 leaves the pager on 1, the ad index set above.
        pager.setLock(true);
        pager.setCurrentItem(2);
        assertEquals(1, pager.getCurrentItem());
    }
}
