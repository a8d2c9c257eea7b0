/*
 * Runs the tap paths of an inRead native video: going fullscreen and coming back, skipping or
 * reaching the end, and the in-app browser with its bar and menu. It reuses
 * MelsadexNativeVideoTest as a page fixture, calling its setUp and tearDown by hand. The server,
 * Activity, ScrollView, recorded events and last MediaPlayer therefore all live in that fixture.
 * The Activities the SDK asks for are taken from the application's started-Activity queue, built
 * by the test and given surfaces, because Robolectric starts none of them itself. A custom shadow
 * makes back press run a real finish().
 */
package tv.melsadex.sdk.publisher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import tv.melsadex.sdk.R;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContainer.activity.BrowserActivity;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.publisher.MelsadexNativeVideo.NativeVideoContainerType;

/** A tap on a playing native video takes it fullscreen or opens the in-app browser. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TestSupport.ShadowMelsadexSurfaceView.class, MelsadexNativeVideoClickTest.ShadowBackFinishes.class})
public class MelsadexNativeVideoClickTest {

    /**
     * Back finishes the Activity through its own finish(), as Activity.onBackPressed does on a
     * device; Robolectric's shadow marks it finished without calling it.
     */
    @Implements(Activity.class)
    public static class ShadowBackFinishes extends ShadowActivity {
        /**
         * Robolectric fills this with the Activity that this shadow belongs to.
         */
        @RealObject
        private Activity realActivity;

        @Implementation
        @Override
        protected void onBackPressed() {
            // Going through finish() means any finish() override in the Activity runs, as it would
            // on a device.
            realActivity.finish();
        }
    }

    /** The scrolling page: a publisher Activity with a ScrollView, the stand-in server, the callbacks heard. */
    private final MelsadexNativeVideoTest page = new MelsadexNativeVideoTest();

    @Before
    public void setUp() throws Exception {
        // The fixture is a plain object here, so JUnit does not run its @Before method; this test
        // must call it.
        page.setUp();
    }

    @After
    public void tearDown() throws Exception {
        page.tearDown();
    }

    /** Loads an inRead ad in the page and lets it expand and play. */
    private void showInRead(String placement) throws Exception {
        page.loadAndShow(new MelsadexNativeVideo(page.activity, page.scrollView, placement,
                NativeVideoContainerType.inRead, page.listener));
        // 1500 ms of looper time lets the ad expand and start playing before the test goes on.
        MelsadexNativeVideoTest.run(1500);
        assertTrue(page.mediaPlayer.isPlaying());
    }

    /** A finger taps the middle of the video shown in the activity. */
    private static void tapVideo(Activity activity) {
        View video = activity.findViewById(R.id.melsadex_VideoContainerFrameLayout);
        int[] xy = new int[2];
        video.getLocationOnScreen(xy);
        // The tap lands at the video's centre: its on-screen position plus half its width and half
        // its height.
        float x = xy[0] + video.getWidth() / 2f;
        float y = xy[1] + video.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN at the same point, so the pair reads as a tap rather
        // than a long press or a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the work that the click handler posted run.
        MelsadexNativeVideoTest.run(100);
    }

    /** Starts the Activity the SDK asked for, with its video surface made. */
    private <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(page.activity.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        // Checks that the requested Activity is the expected class before building it.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T started = Robolectric.buildActivity(type, intent).setup().get();
        // Surfaces are made across the whole window, so the video has a surface to draw on in the
        // new screen.
        TestSupport.createSurfaces(started.getWindow().getDecorView());
        MelsadexNativeVideoTest.run(100);
        return started;
    }

    /** The holder of the video surface under the root. */
    private static SurfaceHolder displayOf(View root) {
        return ((SurfaceView) root.findViewById(R.id.melsadex_VideoSurfaceLayout)).getHolder();
    }

    @Test
    public void aTapInFullscreenClickModeTakesTheVideoFullscreenAndBackInline() throws Exception {
        showInRead("inline~clickMode=2");
        // The ad layout is the first child of the page column, above the paragraphs.
        View adLayout = ((ViewGroup) page.scrollView.getChildAt(0)).getChildAt(0);
        // The position before the tap; the later check that it has grown shows playback went on
        // rather than restarting.
        int position = page.mediaPlayer.getCurrentPosition();

        tapVideo(page.activity);
        FullscreenActivity fullscreen = startNext(FullscreenActivity.class);
        assertTrue(page.events.containsAll(Arrays.asList("nativeVideoWillTakerOverFullScreen", "nativeVideoDidTakeOverFullScreen")));
        MelsadexNativeVideoTest.run(1000);
        assertTrue(page.mediaPlayer.isPlaying());
        assertTrue(page.mediaPlayer.getCurrentPosition() > position);
        // The player's private mSurfaceHolder, read by reflection, must now be the fullscreen
        // screen's surface.
        assertEquals(displayOf(fullscreen.getWindow().getDecorView()), ReflectionHelpers.getField(page.mediaPlayer, "mSurfaceHolder"));

        // A tap in fullscreen returns the video to the page.
        tapVideo(fullscreen);
        assertTrue(fullscreen.isFinishing());
        assertTrue(page.events.containsAll(Arrays.asList("nativeVideoWillDismissFullscreen", "nativeVideoDidDismissFullscreen")));
        assertTrue(page.mediaPlayer.isPlaying());
        // Back on the page, the layout is still expanded.
        assertTrue(adLayout.getHeight() > 100);
        // The player draws on the inline layout's surface again.
        assertEquals(displayOf(adLayout), ReflectionHelpers.getField(page.mediaPlayer, "mSurfaceHolder"));
        TestSupport.idleUntil(() -> page.server.pixels().containsAll(Arrays.asList("/px/expand", "/px/collapse")));
    }

    @Test
    public void fullscreenIgnoresBackUntilTheAdIsSkippable() throws Exception {
        showInRead("inline~clickMode=2");
        tapVideo(page.activity);
        FullscreenActivity fullscreen = startNext(FullscreenActivity.class);

        // Early in playback, back is ignored and the screen stays open.
        fullscreen.onBackPressed();
        assertFalse(fullscreen.isFinishing());

        // After 5000 ms more of looper time, back is accepted; the test does not pin down exactly
        // when, between the two presses, this changes.
        MelsadexNativeVideoTest.run(5000);
        fullscreen.onBackPressed();
        assertTrue(fullscreen.isFinishing());
        assertTrue(page.events.contains("nativeVideoDidDismissFullscreen"));
        // Playback continues on the page after back closes the fullscreen screen.
        assertTrue(page.mediaPlayer.isPlaying());
    }

    @Test
    public void fullscreenClosesWhenTheAdIsSkippedOrEndsAndTheAdCollapses() throws Exception {
        // With skip=0, the skip button can be clicked as soon as fullscreen opens.
        showInRead("inline~clickMode=2~skip=0");
        tapVideo(page.activity);
        FullscreenActivity fullscreen = startNext(FullscreenActivity.class);
        fullscreen.findViewById(R.id.melsadex_ButtonSkip).performClick();
        assertTrue(fullscreen.isFinishing());
        // Run so that the stop and collapse finish before the height is checked.
        MelsadexNativeVideoTest.run(1500);
        assertTrue(page.events.containsAll(Arrays.asList("nativeVideoDidDismissFullscreen", "nativeVideoDidStop", "nativeVideoDidCollapse")));
        // A collapsed layout is 1 px high, not 0.
        assertEquals(1, ((ViewGroup) page.scrollView.getChildAt(0)).getChildAt(0).getHeight());

        // A fresh page and ad for the second case, where the ad plays to its end without a tap.
        page.openPage();
        showInRead("inline~clickMode=2");
        tapVideo(page.activity);
        fullscreen = startNext(FullscreenActivity.class);
        // 8000 ms of looper time runs the ad to its end, which closes the fullscreen screen by
        // itself.
        MelsadexNativeVideoTest.run(8000);
        assertTrue(fullscreen.isFinishing());
        assertTrue(page.events.containsAll(Arrays.asList("nativeVideoDidDismissFullscreen", "nativeVideoDidCollapse")));
        assertEquals(1, ((ViewGroup) page.scrollView.getChildAt(0)).getChildAt(0).getHeight());
    }

    @Test
    public void aTapWithAClickThroughOpensTheBrowserOnItAndClosingTheBrowserResumesTheAd() throws Exception {
        showInRead("inline");
        tapVideo(page.activity);
        // The tap pauses the video before the browser opens.
        assertFalse(page.mediaPlayer.isPlaying());
        BrowserActivity browser = startNext(BrowserActivity.class);
        WebView webView = browser.findViewById(R.id.melsadex_BrowserWebView);
        // The browser loads the ad's click-through URL, here the server's /landing.
        assertEquals(page.server.baseUrl() + "/landing", shadowOf(webView).getLastLoadedUrl());
        assertTrue(page.events.containsAll(Arrays.asList("nativeVideoDidPause", "nativeVideoDidOpenInternalBrowser")));
        TestSupport.idleUntil(() -> page.server.pixels().contains("/px/click"));

        // The bar's back control closes the browser and the video resumes on the page.
        browser.findViewById(R.id.melsadex_ActionBarBack).performClick();
        MelsadexNativeVideoTest.run(100);
        assertTrue(browser.isFinishing());
        assertTrue(page.events.contains("nativeVideoDidClickBrowserClose"));
        assertTrue(page.mediaPlayer.isPlaying());
    }

    @Test
    public void theBrowserBarShowsLoadingProgressReloadsAndItsMenuOpensOrCopiesTheLink() throws Exception {
        showInRead("inline");
        tapVideo(page.activity);
        BrowserActivity browser = startNext(BrowserActivity.class);
        WebView webView = browser.findViewById(R.id.melsadex_BrowserWebView);
        ProgressBar progress = browser.findViewById(R.id.melsadex_ActionBarProgress);
        String landing = page.server.baseUrl() + "/landing";

        // Progress callbacks are fired by hand: below 100 the bar shows the value, and at 100 it
        // hides.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(40, progress.getProgress());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        browser.findViewById(R.id.melsadex_ActionBarRefresh).performClick();
        // Refresh reloads the page exactly once.
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        browser.findViewById(R.id.melsadex_ActionBarMore).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(menu).isShowing());
        // Open hands the link to another app through an ACTION_VIEW Intent carrying the URL.
        menu.getMenu().performIdentifierAction(R.id.action_browser_open, 0);
        Intent systemBrowser = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, systemBrowser.getAction());
        assertEquals(landing, systemBrowser.getDataString());
        // Copy puts the link on the clipboard as the text of the first item.
        menu.getMenu().performIdentifierAction(R.id.action_copy, 0);
        ClipboardManager clipboard = (ClipboardManager) browser.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(landing, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void theFullscreenScreenClosesAtOnceWhenItsAdIsNoLongerThere() {
        // Integer.MAX_VALUE is an id with no registered content behind it.
        Intent intent = new Intent(page.activity, FullscreenActivity.class)
                .putExtra(FullscreenActivity.ADCONTENT_ID, Integer.MAX_VALUE);
        // A device goes from a finish() in onCreate straight to onDestroy.
        FullscreenActivity fullscreen = Robolectric.buildActivity(FullscreenActivity.class, intent).create().get();
        // With no content to show, the screen finishes during onCreate itself.
        assertTrue(fullscreen.isFinishing());
    }
}
