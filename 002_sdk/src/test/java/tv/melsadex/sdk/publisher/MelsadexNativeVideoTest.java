package tv.melsadex.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.R;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContainer.layout.ScrollViewNativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.SimpleNativeVideoLayout;
import tv.melsadex.sdk.adContainer.player.MelsadexVideoPlayerListener;
import tv.melsadex.sdk.adContainer.player.mediaplayer.MediaPlayerImpl;
import tv.melsadex.sdk.adServer.adObject.MediaFile;
import tv.melsadex.sdk.publisher.MelsadexNativeVideo.NativeVideoContainerType;
import tv.melsadex.sdk.util.MuteButton;

/** A native video in a scrolling page, run as a publisher app runs it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowMelsadexSurfaceView.class)
public class MelsadexNativeVideoTest {

    StandInAdServer server;
    private ActivityController<Activity> activityController;
    /**
     * openPage replaces this, so code that reopens the page must read it again afterwards.
     */
    Activity activity;
    /** The publisher's page: a ScrollView over a column of 20 paragraphs, 200 px each. */
    ScrollView scrollView;
    private LinearLayout page;
    /** The last MediaPlayer the SDK created. */
    MediaPlayer mediaPlayer;
    /** The publisher callbacks heard, by method name. */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * recorder builds a listener that appends each called method's name to events.
     */
    final MelsadexNativeVideoEventListener listener = TestSupport.recorder(MelsadexNativeVideoEventListener.class, events);

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startAdServer();
        TestSupport.registerMedia(8000);
        // Every MediaPlayer created, whether by the SDK or by a test, replaces the one held; a
        // test with two ads therefore reads the second.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mediaPlayer = player);
        openPage();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopAdServer(server);
    }

    /** Starts a publisher Activity showing a fresh page. */
    void openPage() {
        // Clearing events keeps a reopened page from matching callbacks left by the previous ad.
        events.clear();
        // A new Activity every time; the old one is left as it is unless a test has destroyed it.
        activityController = Robolectric.buildActivity(Activity.class).setup();
        activity = activityController.get();
        page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < 20; i++) {
            TextView paragraph = new TextView(activity);
            paragraph.setText("Paragraph " + i);
            // Twenty paragraphs of 200 px make the column 4000 px tall, so a scroll to 2000 moves
            // the top of the page out of view.
            paragraph.setHeight(200);
            page.addView(paragraph);
        }
        scrollView = new ScrollView(activity);
        scrollView.addView(page);
        activity.setContentView(scrollView);
    }

    /**
     * Loads the ad; once it has arrived, runs until the player is prepared and the ad shown, then
     * makes the video surface as a device does (Robolectric never does).
     */
    void loadAndShow(MelsadexNativeVideo video) throws Exception {
        video.load();
        // The first callback shows the ad has arrived; after that, the looper clock alone drives
        // it.
        TestSupport.idleUntil(() -> events.contains("nativeVideoWillLoad"));
        run(200);
        TestSupport.createSurfaces(scrollView);
    }

    /** Advances the clock: playback, animations and timers follow it. */
    static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Scrolls the page; a device reports the scroll on its next frame, which Robolectric never draws. */
    private void scrollPageTo(int y) {
        scrollView.scrollTo(0, y);
        // dispatchOnScrollChanged is not public API, so it is called by reflection to deliver the
        // scroll the SDK listens for.
        ReflectionHelpers.callInstanceMethod(scrollView.getViewTreeObserver(), "dispatchOnScrollChanged");
        run(100);
    }

    @Test
    public void inReadInAScrollViewExpandsPlaysTracksAndCollapses() throws Exception {
        MelsadexNativeVideo video = new MelsadexNativeVideo(activity, scrollView, "inline",
                NativeVideoContainerType.inRead, listener);
        loadAndShow(video);

        // The SDK inserts its layout as the first child of the column, above the paragraphs.
        View adLayout = ((ViewGroup) scrollView.getChildAt(0)).getChildAt(0);
        assertTrue(adLayout instanceof ScrollViewNativeVideoLayout);
        assertTrue(adLayout.getHeight() > 100);
        assertTrue(events.containsAll(Arrays.asList("nativeVideoDidLoad", "nativeVideoDidStart", "nativeVideoDidExpand")));
        assertTrue(mediaPlayer.isPlaying());

        // 9000 ms of looper time runs the ad past its end and through the collapse.
        run(9000);
        assertTrue(events.containsAll(Arrays.asList("nativeVideoDidStop", "nativeVideoDidCollapse")));
        // Collapsed, the layout keeps 1 px of height rather than 0.
        assertEquals(1, adLayout.getHeight());
        assertFalse(video.isLoaded());
        // Only one request is made: playing to the end triggers no new load.
        assertEquals(1, server.requests().size());
        // All quartile pixels fire during one full play.
        TestSupport.idleUntil(() -> server.pixels().containsAll(
                Arrays.asList("/px/imp", "/px/start", "/px/q1", "/px/mid", "/px/q3", "/px/complete")));
    }

    @Test
    public void inBoardInAFrameLayoutPlaysOnlyAtTheTopOfThePage() throws Exception {
        FrameLayout lowSlot = new FrameLayout(activity);
        // Index 3 puts the slot below three 200 px paragraphs, away from the top of the page.
        page.addView(lowSlot, 3);
        loadAndShow(new MelsadexNativeVideo(activity, lowSlot, "inline", NativeVideoContainerType.inBoard, listener));
        run(1000);
        assertTrue(events.contains("nativeVideoDidLoad"));
        // The ad loads at that position but never starts.
        assertFalse(events.contains("nativeVideoDidStart"));

        // Cleared so that the second ad's checks see only its own callbacks.
        events.clear();
        FrameLayout topSlot = new FrameLayout(activity);
        // Index 0 puts the slot at the very top of the page.
        page.addView(topSlot, 0);
        loadAndShow(new MelsadexNativeVideo(activity, topSlot, "inline", NativeVideoContainerType.inBoard, listener));
        assertTrue(events.containsAll(Arrays.asList("nativeVideoDidStart", "nativeVideoDidExpand")));
        assertTrue(topSlot.getHeight() > 100);
        // The slot holds the ad's layout and nothing else.
        assertEquals(1, topSlot.getChildCount());
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void inReadInAFrameLayoutThatIsTheScrollViewsOwnChildPlays() throws Exception {
        FrameLayout slot = new FrameLayout(activity);
        // The slot replaces the column as the ScrollView's only child.
        scrollView.removeAllViews();
        scrollView.addView(slot);
        loadAndShow(new MelsadexNativeVideo(activity, slot, "inline", NativeVideoContainerType.inRead, listener));
        assertTrue(slot.getChildAt(0) instanceof ScrollViewNativeVideoLayout);
        assertTrue(events.containsAll(Arrays.asList("nativeVideoDidStart", "nativeVideoDidExpand")));
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void aFrameLayoutThatNoScrollViewHoldsYetIsRefusedWithTheReason() {
        for (NativeVideoContainerType type : Arrays.asList(NativeVideoContainerType.inRead, NativeVideoContainerType.inBoard)) {
            try {
                // The constructor refuses a parentless FrameLayout for both container types,
                // before any load.
                new MelsadexNativeVideo(activity, new FrameLayout(activity), "inline", type, listener);
                fail(type + " took a view with no parent");
            } catch (ClassCastException refused) {
                // The message has to give the reason, not only report a failed cast.
                assertTrue(refused.getMessage().contains("no ScrollView or WebView holds it"));
            }
        }
    }

    @Test
    public void theSkipButtonShowsWhenTheCountdownEndsAndSkipsTheAd() throws Exception {
        loadAndShow(new MelsadexNativeVideo(activity, scrollView, "inline~skip=3", NativeVideoContainerType.inRead, listener));
        TextView countdown = activity.findViewById(R.id.melsadex_ButtonSkipTextView);
        View skipButton = activity.findViewById(R.id.melsadex_ButtonSkip);

        // After 1500 ms more of a 3 s countdown, the text reads 2 and the button is still hidden.
        run(1500);
        assertEquals("2", countdown.getText().toString());
        assertEquals(View.GONE, skipButton.getVisibility());

        // By 3500 ms the countdown has run out and the button is shown.
        run(2000);
        assertEquals(View.VISIBLE, skipButton.getVisibility());
        assertTrue(events.contains("nativeVideoSkipButtonDidShow"));

        skipButton.performClick();
        // Run so the stop and collapse finish after the skip.
        run(1500);
        assertTrue(events.containsAll(Arrays.asList("nativeVideoSkipButtonTapped", "nativeVideoDidStop", "nativeVideoDidCollapse")));
        TestSupport.idleUntil(() -> server.pixels().contains("/px/skip"));
    }

    @Test
    public void soundModeOffStartsMutedWithAButtonAndSoundOnWithoutControlHasNone() throws Exception {
        loadAndShow(new MelsadexNativeVideo(activity, scrollView, "inline~soundMode=2", NativeVideoContainerType.inRead, listener));
        MuteButton muteButton = activity.findViewById(R.id.melsadex_ButtonMute);
        assertTrue(muteButton.isMute());
        // Muted means volume 0 on the player itself, not only the button's state.
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        assertEquals(View.VISIBLE, muteButton.getVisibility());

        muteButton.performClick();
        assertFalse(muteButton.isMute());
        // Unmuting sets the player's volume to 1.
        assertEquals(1f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        assertTrue(events.containsAll(Arrays.asList("nativeVideoDidMute", "nativeVideoDidUnmute")));
        TestSupport.idleUntil(() -> server.pixels().containsAll(Arrays.asList("/px/mute", "/px/unmute")));

        // A fresh page for the second placement; openPage also clears events.
        openPage();
        loadAndShow(new MelsadexNativeVideo(activity, scrollView, "inline~soundMode=1", NativeVideoContainerType.inRead, listener));
        // With soundMode=1 there is no mute button, and the video still plays.
        assertEquals(View.GONE, activity.findViewById(R.id.melsadex_ButtonMute).getVisibility());
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void playbackPausesWhenScrolledOutOfViewOrWhenTheScreenGoesOff() throws Exception {
        loadAndShow(new MelsadexNativeVideo(activity, scrollView, "inline", NativeVideoContainerType.inRead, listener));
        assertTrue(mediaPlayer.isPlaying());

        // Scrolling 2000 px down takes the ad out of view and pauses it.
        scrollPageTo(2000);
        assertFalse(mediaPlayer.isPlaying());
        assertTrue(events.contains("nativeVideoDidPause"));
        // Back at the top it plays again, with no call from the publisher.
        scrollPageTo(0);
        assertTrue(mediaPlayer.isPlaying());

        // Screen off pauses playback; USER_PRESENT resumes it.
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        run(100);
        assertFalse(mediaPlayer.isPlaying());
        activity.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        run(100);
        assertTrue(mediaPlayer.isPlaying());
    }

    /** The publisher pauses and resumes a playing ad, puts it into a recreated page, then cleans it. */
    @Test
    public void thePublisherPausesResumesRestoresAndCleansAPlayingAd() throws Exception {
        MelsadexConfiguration configuration = new MelsadexConfiguration();
        // With persistentView set, the ad survives its Activity's destruction and can be put into
        // the recreated page.
        configuration.persistentView = true;
        MelsadexNativeVideo video = new MelsadexNativeVideo(activity, scrollView, "inline",
                NativeVideoContainerType.inRead, listener, configuration);
        loadAndShow(video);
        // 1200 ms more, so the ad is well into playback before the publisher's calls.
        run(1200);
        assertTrue(video.isLoaded());

        video.requestPause();
        assertFalse(mediaPlayer.isPlaying());
        assertTrue(events.contains("nativeVideoDidPause"));
        // Cleared so the resume check cannot match an older event.
        events.clear();
        video.requestResume();
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(events.contains("nativeVideoDidResume"));

        // The Activity is recreated, as on a rotation: the old page goes, a new one comes.
        activityController.pause().stop().destroy();
        assertFalse(mediaPlayer.isPlaying());
        openPage();
        // onViewRecreated needs the new page to exist first, and surfaces are made only after the
        // ad layout has been put into that page.
        video.onViewRecreated(scrollView);
        TestSupport.createSurfaces(scrollView);
        run(100);
        View adLayout = ((ViewGroup) scrollView.getChildAt(0)).getChildAt(0);
        assertTrue(adLayout instanceof ScrollViewNativeVideoLayout);
        assertTrue(adLayout.getHeight() > 100);
        assertTrue(mediaPlayer.isPlaying());
        assertTrue(video.isLoaded());

        // clean() takes the player to END and removes the layout from the page.
        video.clean();
        assertFalse(video.isLoaded());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
        assertNull(adLayout.getParent());
    }

    @Test
    public void aPublisherPauseHoldsWhileScrollingAndAResumePlaysOnlyOnceTheAdIsInView() throws Exception {
        MelsadexNativeVideo video = new MelsadexNativeVideo(activity, scrollView, "inline",
                NativeVideoContainerType.inRead, listener);
        loadAndShow(video);
        run(1200);

        // The publisher's pause holds even when the ad scrolls back into view.
        video.requestPause();
        scrollPageTo(2000);
        scrollPageTo(0);
        assertFalse(mediaPlayer.isPlaying());

        scrollPageTo(2000);
        // A resume while the ad is out of view waits; playback starts only once the ad scrolls
        // back in.
        video.requestResume();
        assertFalse(mediaPlayer.isPlaying());
        scrollPageTo(0);
        assertTrue(mediaPlayer.isPlaying());
    }

    @Test
    public void isLoadedFromLoadUntilAFailedLoadAndALoadMeanwhileSendsNothing() throws Exception {
        MelsadexNativeVideo video = new MelsadexNativeVideo(activity, scrollView, "noad",
                NativeVideoContainerType.inRead, listener);
        video.load();
        // isLoaded is true from the moment load() is called, before any answer arrives.
        assertTrue(video.isLoaded());
        // A second load while the first is pending sends nothing, so the server sees one request.
        video.load();
        TestSupport.idleUntil(() -> events.contains("nativeVideoDidFailLoading"));
        assertEquals(1, server.requests().size());
        assertFalse(video.isLoaded());

        // After a failure, load() sends a new request.
        video.load();
        TestSupport.idleUntil(() -> server.requests().size() == 2);
    }

    @Test
    public void withoutPersistentViewTheAdEndsWithItsHostViewAndIsNotPutBack() throws Exception {
        MelsadexNativeVideo video = new MelsadexNativeVideo(activity, scrollView, "inline",
                NativeVideoContainerType.inRead, listener);
        loadAndShow(video);
        run(1200);

        // Without persistentView, destroying the host collapses the ad and ends its player.
        activityController.pause().stop().destroy();
        assertTrue(events.contains("nativeVideoDidCollapse"));
        assertFalse(video.isLoaded());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());

        openPage();
        video.onViewRecreated(scrollView);
        // onViewRecreated puts nothing back: the column stays the ScrollView's first child.
        assertSame(page, scrollView.getChildAt(0));
    }

    /** The player core as a container drives it, here attached and started before it is prepared. */
    @Test
    public void aPlayerStartedBeforeItIsPreparedPlaysOncePreparedAndTakesTheFirstKnownVideoSize() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        SimpleNativeVideoLayout layout = new SimpleNativeVideoLayout(activity);
        // setViewHierarchy builds the layout's views, including the video surface that the player
        // needs.
        layout.setViewHierarchy();
        activity.setContentView(layout);
        MediaPlayerImpl player = new MediaPlayerImpl(activity, new MediaFile(server.baseUrl() + "/v.mp4"),
                TestSupport.recorder(MelsadexVideoPlayerListener.class, calls));
        // Calls follow the order a container uses: init, preLoad, attach, then start before
        // preparation has finished.
        player.init();
        player.preLoad();
        player.attach(activity, layout);
        TestSupport.createSurfaces(layout);
        // start() comes before the player is prepared; the checks below show it plays once
        // preparation completes.
        player.start();
        run(500);
        assertFalse(calls.contains("nativeVideoPlayerOnError"));
        assertTrue(mediaPlayer.isPlaying());

        // Android reports 0x0 while the size is not known yet.
        player.onVideoSizeChanged(mediaPlayer, 0, 0);
        // 640x360 is the first known size and sets the aspect, so at 640 px wide the surface
        // measures 360 px high.
        player.onVideoSizeChanged(mediaPlayer, 640, 360);
        View surface = layout.findViewById(R.id.melsadex_VideoSurfaceLayout);
        // An UNSPECIFIED height lets the surface choose its height from the video's aspect.
        surface.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(360, surface.getMeasuredHeight());
    }

    @Test
    public void aPlayerReleasedWhilePreparingIsFreed() {
        MediaPlayerImpl player = new MediaPlayerImpl(activity, new MediaFile(server.baseUrl() + "/v.mp4"),
                TestSupport.recorder(MelsadexVideoPlayerListener.class, events));
        player.init();
        player.preLoad();
        // A device refuses stop() before the player is prepared.
        shadowOf(mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        // With ASSERT set, any call that is invalid while preparing fails the test, so release()
        // must free the player without calling stop(); it ends in END.
        player.release();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mediaPlayer).getState());
    }

    /** On an Android version the SDK does not support, the publisher's calls do nothing. */
    @Test
    public void onAnUnsupportedAndroidVersionPauseAndResumeDoNothing() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is static and shared with later tests, so the finally block puts it back; the
        // test passes as long as nothing throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 15);
        try {
            MelsadexNativeVideo video = new MelsadexNativeVideo(activity, scrollView, "inline",
                    NativeVideoContainerType.inRead, listener);
            video.requestPause();
            video.requestResume();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
