package tv.melsadex.sdk.publisher;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContent.AdContentRegistry;
import tv.melsadex.sdk.adContent.FullscreenAdContent;
import tv.melsadex.sdk.legacy.ebz.view.AdView;
import tv.melsadex.sdk.util.MelsadexPicassoDrawable;

/** The interstitial (VAST video, forced URL, RichHtml), as a publisher app runs it against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowMelsadexSurfaceView.class)
public class MelsadexInterstitialTest {

    /**
     * The Robolectric application; its shadow records the Activities asked for and delivers the
     * broadcasts sent in the tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance for each test, so this list only ever holds the callbacks of the
     * running test.
     */
    private final List<String> calls = new ArrayList<>();
    private StandInAdServer server;
    private Activity publisher;
    /**
     * Set by show() from the registry; it stays null until a test has shown an interstitial.
     */
    private FullscreenAdContent content;

    @Before
    public void setUp() throws Exception {
        // Every test except the forced-URL one fetches its ad from this server, so it must run
        // before any load().
        server = TestSupport.startAdServer();
        TestSupport.registerMedia(15000);
        // A plain Activity stands in for the publisher's screen. setup() takes it through create,
        // start and resume, so it has a window whose decor view size the blurred snapshot is later
        // compared to.
        publisher = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(publisher);
        text.setText("Publisher screen");
        publisher.setContentView(text);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopAdServer(server);
    }

    private MelsadexInterstitial interstitial(String placement) {
        // Each callback appends one tag; a failure tag carries the error's name, as in
        // fail:NetworkError.
        return new MelsadexInterstitial(publisher, placement, new MelsadexInterstitialEventListener() {
            public void melsadexInterstitialDidFailLoading(MelsadexError e) { calls.add("fail:" + e.getName()); }
            public void melsadexInterstitialWillLoad() { calls.add("willLoad"); }
            public void melsadexInterstitialDidLoad() { calls.add("didLoad"); }
            public void melsadexInterstitialWillTakeOverFullScreen() { calls.add("willTakeOver"); }
            public void melsadexInterstitialDidTakeOverFullScreen() { calls.add("didTakeOver"); }
            public void melsadexInterstitialWillDismissFullScreen() { calls.add("willDismiss"); }
            public void melsadexInterstitialDidDismissFullScreen() { calls.add("didDismiss"); }
            public void melsadexInterstitialRewardUnlocked() { calls.add("reward"); }
        });
    }

    /** Runs the main looper and advances its clock (media playback follows it) until the condition holds. */
    private static void playUntil(Callable<Boolean> condition) throws Exception {
        // The deadline is 15 s of wall-clock time, not looper time, so a condition that never
        // holds fails the test instead of hanging it.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline);
            // Each pass moves the looper clock on by 100 ms. The 10 ms sleep gives work on other
            // threads real time to finish and post its results back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** show(), then starts the screen it asked for, as the system does; keeps its content in {@link #content}. */
    private ActivityController<FullscreenActivity> show(MelsadexInterstitial interstitial) {
        interstitial.show();
        // show() only asks for the Activity. Robolectric records the Intent instead of starting
        // it, so the test starts the Activity itself.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The -1 default makes a missing type extra fail this assertion rather than match.
        assertEquals(FullscreenActivity.INTERSTITIAL_FULLSCREEN_TYPE, intent.getIntExtra(FullscreenActivity.FULLSCREEN_TYPE, -1));
        // The content is handed over by its registry id, not carried in the Intent itself.
        content = (FullscreenAdContent) AdContentRegistry.getAdContent(intent.getIntExtra(FullscreenActivity.ADCONTENT_ID, -1));
        // setup() runs create, start and resume on the fullscreen screen, as the system would.
        return Robolectric.buildActivity(FullscreenActivity.class, intent).setup();
    }

    private static View screenView(Activity screen) {
        // The first child of the content frame is the root of the layout the Activity set.
        return ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** The HTML view the interstitial is loading (on a device its page loads by itself). */
    private static AdView loadingAdView(MelsadexInterstitial interstitial) throws Exception {
        // Reads the private field mFullscreenAdContent by reflection; if the field is renamed,
        // getDeclaredField throws and every test that calls this helper fails.
        Field field = MelsadexInterstitial.class.getDeclaredField("mFullscreenAdContent");
        field.setAccessible(true);
        return ((FullscreenAdContent) field.get(interstitial)).getAdView();
    }

    @Test
    public void vastInterstitialPlaysFullscreenOverItsBackgroundsUnlocksTheRewardAndDismissesOnce() throws Exception {
        MelsadexInterstitial interstitial = interstitial("inline");
        interstitial.load();
        // Loading a video ad completes asynchronously, so the looper has to be driven until
        // isLoaded turns true.
        playUntil(interstitial::isLoaded);

        FullscreenActivity screen = show(interstitial).get();
        // The blurred background is taken from the publisher's window, so its bitmap must have
        // exactly the decor view's width and height.
        Bitmap snapshot = content.getBackgroundBlurred().getBitmap();
        assertEquals(publisher.getWindow().getDecorView().getWidth(), snapshot.getWidth());
        assertEquals(publisher.getWindow().getDecorView().getHeight(), snapshot.getHeight());
        View layout = screenView(screen);
        // Robolectric never creates surfaces, so they are made by hand before playback is checked.
        TestSupport.createSurfaces(layout);
        // The reward time is measured on the looper's clock, which idleFor advances, not on wall
        // time.
        long start = SystemClock.uptimeMillis();
        assertTrue(content.isPlaying());

        // Picasso hands its results over in batches, after a delay on the clock.
        playUntil(() -> layout.getBackground() instanceof MelsadexPicassoDrawable);
        Bitmap image = ((MelsadexPicassoDrawable) layout.getBackground()).getBitmap();
        // The decoded image must keep the served 64x36 size, which tells it apart from the blurred
        // snapshot, whose size is the window's.
        assertEquals(64, image.getWidth());
        assertEquals(36, image.getHeight());

        playUntil(() -> calls.contains("reward"));
        long rewardAt = SystemClock.uptimeMillis() - start;
        // The reward must arrive between 10 and 11 s of looper time after the show. The 1 s window
        // absorbs the 100 ms steps of playUntil and the time taken to start playing.
        assertTrue("reward at " + rewardAt, rewardAt >= 10000 && rewardAt <= 11000);

        // The screen finishes by itself once playback ends; nothing is tapped.
        playUntil(screen::isFinishing);
        // The full order: the reward comes after the takeover and before the dismissal, and each
        // tag appears exactly once.
        assertEquals(asList("willLoad", "didLoad", "willTakeOver", "didTakeOver", "reward", "willDismiss", "didDismiss"), calls);
        // A shown interstitial is spent and must be loaded again before it can be shown again.
        assertFalse(interstitial.isLoaded());
        // Pixels are sent from other threads, so the test waits for all of them; containsAll
        // ignores their order and any repeats.
        TestSupport.idleUntil(() -> server.pixels().containsAll(
                asList("/px/unmute", "/px/imp", "/px/start", "/px/p5", "/px/reward", "/px/complete")));
    }

    @Test
    public void forcedUrlLoadsInTheAdViewAndItsCloseButtonClosesTheScreen() throws Exception {
        MelsadexInterstitial interstitial = interstitial("inline");
        String url = server.baseUrl() + "/landing";
        // A forced URL skips the ad request; the assertion below shows that the server receives no
        // request at all.
        interstitial.forceCreativeUrl(url);
        interstitial.load();
        AdView adView = loadingAdView(interstitial);
        // load() points the ad view at the forced URL straight away.
        assertEquals(url, shadowOf(adView).getLastLoadedUrl());
        assertFalse(interstitial.isLoaded());
        // Robolectric's WebView loads nothing, so the test fires the page-finished callback a
        // device would fire; only then does the interstitial count as loaded.
        shadowOf(adView).getWebViewClient().onPageFinished(adView, url);
        assertTrue(interstitial.isLoaded());
        assertTrue(server.requests().isEmpty());
        // The screen going off while an HTML ad waits asks it whether it plays: it does not.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // idle() delivers the broadcast. The callback list checked later shows that the broadcast
        // added no callback of its own.
        shadowOf(Looper.getMainLooper()).idle();

        FullscreenActivity screen = show(interstitial).get();
        ViewGroup frame = (ViewGroup) screenView(screen);
        // The same ad view that loaded the page is moved into the fullscreen frame; it is not
        // reloaded.
        assertSame(frame, adView.getParent());
        // The close button is the frame's last child, so it is drawn above the ad view.
        ImageView close = (ImageView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals("Close", close.getContentDescription());
        // The click finishes the screen at once, with no looper run needed.
        close.performClick();

        assertTrue(screen.isFinishing());
        // Unlike the video ad, this flow has no reward tag.
        assertEquals(asList("willLoad", "didLoad", "willTakeOver", "didTakeOver", "willDismiss", "didDismiss"), calls);
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void richHtmlAdFromTheServerShowsItsHtmlInTheAdView() throws Exception {
        MelsadexInterstitial interstitial = interstitial("richhtml");
        interstitial.load();
        // willLoad shows the ad has arrived from the server. idleUntil is enough here because no
        // playback clock is involved.
        TestSupport.idleUntil(() -> calls.contains("willLoad"));
        AdView adView = loadingAdView(interstitial);
        // The server's HTML is put in through loadDataWithBaseURL, not loaded from a URL.
        assertTrue(shadowOf(adView).getLastLoadDataWithBaseURL().data.contains("Stand-in rich ad"));
        // The interstitial counts as loaded after this callback even though about:blank is the URL
        // passed.
        shadowOf(adView).getWebViewClient().onPageFinished(adView, "about:blank");
        assertTrue(interstitial.isLoaded());

        FullscreenActivity screen = show(interstitial).get();
        assertSame(screenView(screen), adView.getParent());
    }

    @Test
    public void pauseHoldsTheVideoUntilResumeAndCleanReleasesTheAd() throws Exception {
        MelsadexInterstitial interstitial = interstitial("inline");
        interstitial.load();
        playUntil(interstitial::isLoaded);
        ActivityController<FullscreenActivity> screen = show(interstitial);
        TestSupport.createSurfaces(screenView(screen.get()));
        assertTrue(content.isPlaying());

        // The interstitial's own pause stops playback outright.
        interstitial.pause();
        assertFalse(content.isPlaying());
        // A pause and resume of the screen must not restart a video that the publisher paused.
        screen.pause().resume();
        assertFalse(content.isPlaying());
        interstitial.resume();
        // After the publisher's resume, the screen's next resume starts playback again.
        screen.pause().resume();
        assertTrue(content.isPlaying());

        int registered = AdContentRegistry.getSize();
        // clean() removes exactly one entry from the registry and releases the content.
        interstitial.clean();
        assertEquals(registered - 1, AdContentRegistry.getSize());
        assertTrue(content.isReleased());
    }

    @Test
    public void loadWithoutNetworkOrWithoutAdReportsTheMatchingError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so it can be put back for the second half of the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the failure is already in calls right after load(), with no
        // looper run.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        interstitial("inline").load();
        assertEquals(asList("fail:NetworkError"), calls);

        shadowOf(connectivity).setActiveNetworkInfo(network);
        MelsadexInterstitial interstitial = interstitial("noad");
        interstitial.load();
        // The no-ad answer comes back asynchronously, so the test waits for the second callback.
        TestSupport.idleUntil(() -> calls.size() == 2);
        assertEquals("fail:NoAdsAvailable", calls.get(1));
        assertFalse(interstitial.isLoaded());
    }

    @Test
    public void soundModeOffMutesThePlayerAtLoad() throws Exception {
        MelsadexInterstitial interstitial = interstitial("inline~soundMode=2");
        interstitial.load();
        playUntil(interstitial::isLoaded);
        // With soundMode=2 in the placement, a mute pixel is sent at load and an unmute pixel
        // never is.
        TestSupport.idleUntil(() -> server.pixels().contains("/px/mute"));
        assertFalse(server.pixels().contains("/px/unmute"));
    }

    @Test
    public void backgroundImageSettingIsIgnoredWhenEmptyOrZero() throws Exception {
        // Each value gets a fresh interstitial, and each pass of show() overwrites content.
        for (String value : asList("0", "")) {
            MelsadexInterstitial interstitial = interstitial("inline~backgroundImage=" + value);
            interstitial.load();
            playUntil(interstitial::isLoaded);
            FullscreenActivity screen = show(interstitial).get();
            assertNull(content.getAdContentData().getBackgroundImage());
            // With no background image, the screen's background is the blurred snapshot object
            // itself.
            assertSame(content.getBackgroundBlurred(), screenView(screen).getBackground());
        }
    }

    @Test
    public void onAnUnsupportedAndroidVersionPauseAndResumeDoNothing() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared with every later test in the JVM, so the finally block
        // always puts the real value back. The test passes as long as pause and resume throw
        // nothing.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            MelsadexInterstitial interstitial = interstitial("inline");
            interstitial.pause();
            interstitial.resume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
