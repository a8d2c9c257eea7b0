/*
 * Runs an ad laid over a web page, with the test acting as the page's script. When the SDK's own
 * WebViewClient gets onPageFinished, it loads a bootstrap script. The page's ready call through
 * the bridge interface makes the SDK ask the page to insert a placeholder. The page then reports
 * the placeholder's position, and the ad layout is added to root as child 1 over the WebView, with
 * margins that follow the page's scroll. Cleaning or navigating removes the placeholder, the
 * layout and the bridge, and puts the host's client back.
 */
package tv.melsadex.sdk.adContainer.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.melsadex.sdk.publisher.MelsadexNativeVideo.NativeVideoContainerType.inBoard;
import static tv.melsadex.sdk.publisher.MelsadexNativeVideo.NativeVideoContainerType.inRead;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContainer.layout.WebViewNativeVideoLayout;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.publisher.MelsadexConfiguration;
import tv.melsadex.sdk.publisher.MelsadexNativeVideo;
import tv.melsadex.sdk.publisher.MelsadexNativeVideoEventListener;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;

/** A native video laid over a placeholder that the page inserts; the test plays the page's part. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.ShadowMelsadexSurfaceView.class)
public class WebViewNativeVideoTest {

    /**
     * Expected to appear single-quoted inside the first javascript: call the SDK makes after a
     * page finishes.
     */
    private static final String BOOTSTRAP = "https://assets.sdk-cdn.example/formats/sdk/bootstrap_inRead.js";

    private StandInAdServer server;
    /**
     * Synchronized because events can be recorded on the bridge thread that fromPage starts while
     * the test thread reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Filled only by the WebView subclass in the first test, which records each loadUrl call.
     */
    private final List<String> pageCalls = new ArrayList<>();
    private Activity activity;
    private FrameLayout root;
    /** The publisher keeps its ad: one that nothing holds is cleaned when it is finalized. */
    private MelsadexNativeVideo keptAd;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startAdServer();
        TestSupport.registerMedia(6000);
        // A fully set-up activity attaches root to a window, so the WebView is child 0 and the ad
        // layout lands at child 1.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.stopAdServer(server);
    }

    private MelsadexNativeVideoEventListener recorder() {
        return TestSupport.recorder(MelsadexNativeVideoEventListener.class, events);
    }

    private WebView addWebView(WebView webView) {
        // -1 is MATCH_PARENT for both width and height.
        root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        return webView;
    }

    /** The page calls the bridge from the WebView's own thread, not the UI thread. */
    private void fromPage(WebView webView, PageCall call) throws Exception {
        // The SDK registers this bridge under the name "MelsadexSDK"; the shadow hands back that
        // object so the test can call it as the page would.
        MelsadexJavascriptInterface page = (MelsadexJavascriptInterface) shadowOf(webView).getJavascriptInterface("MelsadexSDK");
        Thread bridge = new Thread(() -> call.on(page));
        bridge.start();
        // Joining before idling makes sure whatever the bridge call posted to the main looper is
        // queued, and the idle then runs it before any assertion.
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private interface PageCall {
        void on(MelsadexJavascriptInterface page);
    }

    /** Advances the clock: playback, the expand and collapse animations (drawn by the window) follow it. */
    private void runFor(long ms) {
        // idleFor moves the looper's clock forward and runs every task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private WebViewNativeVideoLayout adLayout() {
        // ViewGroup.getChildAt returns null past the last child, which is how the tests see that
        // the layout was removed.
        return (WebViewNativeVideoLayout) root.getChildAt(1);
    }

    private void loadAd(MelsadexNativeVideo ad) throws Exception {
        ad.load();
        // Polls in 20 ms steps of looper time until the listener has recorded the load event.
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return events.contains("nativeVideoDidLoad");
        });
    }

    @Test
    public void videoPlaysOverThePagePlaceholderFollowsItsScrollAndCleansUp() throws Exception {
        // The publisher's WebView; the test keeps every javascript: call the SDK makes into the page.
        WebView webView = addWebView(new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                pageCalls.add(url);
                super.loadUrl(url);
            }
        });
        List<String> hostPages = new ArrayList<>();
        // The host client is handed to the ad. The SDK's client sits in front of it and forwards
        // onPageFinished, which hostPages checks.
        WebViewClient hostClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hostPages.add(url);
            }
        };
        MelsadexConfiguration configuration = new MelsadexConfiguration();
        configuration.webViewSelector = "#slot";
        MelsadexNativeVideo ad = new MelsadexNativeVideo(activity, webView, "inline", inRead, recorder(), configuration, hostClient);
        // A plain WebView reports no scroll to the ad, so the test forwards each scroll change
        // itself.
        webView.setOnScrollChangeListener((v, left, top, oldLeft, oldTop) -> ad.getWebViewScrollListener().onScroll(left, top));

        // The client the shadow returns is the one the SDK installed, not hostClient.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/article");
        assertTrue(pageCalls.get(0).startsWith("javascript:") && pageCalls.get(0).contains("'" + BOOTSTRAP + "'"));
        assertEquals(Collections.singletonList("http://127.0.0.1/article"), hostPages);

        loadAd(ad);
        fromPage(webView, MelsadexJavascriptInterface::onMelsadexJsLibReady);
        // The configured selector is passed into the insertPlaceholder call.
        assertTrue(pageCalls.get(1), pageCalls.get(1).startsWith("javascript:window.utils.insertPlaceholder({'selector':'#slot', 'labelSize':"));

        // The first argument gives the top and the second the left, in page units, scaled by the
        // last argument. With a ratio of 1 and no scroll, the top margin is 100.
        fromPage(webView, page -> page.onInitialContainerPosition(100, 0, 280, 320, 1f));
        assertEquals(100, adLayout().getMarginLayoutParams().topMargin);
        TestSupport.createSurfaces(root);
        runFor(1500);
        assertTrue(events.toString(), events.contains("nativeVideoDidStart") && events.contains("nativeVideoDidExpand"));
        assertTrue(pageCalls.contains("javascript:window.utils.showPlaceholderWithAnimation('1000ms linear');"));
        assertEquals(180, adLayout().getHeight());

        webView.scrollTo(0, 60);
        // The top margin follows the scroll: 100 - 60 = 40.
        assertEquals(40, adLayout().getMarginLayoutParams().topMargin);

        // After a further 6000 ms of clock time, the ad collapses and the page is told to hide the
        // placeholder.
        runFor(6000);
        assertTrue(events.toString(), events.contains("nativeVideoDidCollapse"));
        assertTrue(pageCalls.contains("javascript:window.utils.hidePlaceholderWithAnimation();"));

        ad.clean();
        // The last call clean makes into the page removes the placeholder.
        assertEquals("javascript:window.utils.removePlaceholder();", pageCalls.get(pageCalls.size() - 1));
        assertNull(adLayout());
        assertNull(shadowOf(webView).getJavascriptInterface("MelsadexSDK"));
        // Cleaning puts the host's own client back on the WebView.
        assertSame(hostClient, shadowOf(webView).getWebViewClient());
    }

    @Test
    public void inBoardAsksForItsOwnSlotAndFollowsTheObservableWebViewScroll() throws Exception {
        // This WebView type reports its scroll to the ad itself, so no scroll listener is wired by
        // hand here.
        MelsadexObservableWebView webView = (MelsadexObservableWebView) addWebView(new MelsadexObservableWebView(activity));
        keptAd = new MelsadexNativeVideo(activity, webView, "inline", inBoard, recorder());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/home");
        assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'" + BOOTSTRAP + "'"));
        fromPage(webView, MelsadexJavascriptInterface::onMelsadexJsLibReady);
        // inBoard uses its own fixed selector instead of a configured one.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("javascript:window.utils.insertPlaceholder({'selector':'#MELSADEX_INBOARD#'"));

        // Scrolls before the page gives the placeholder's position have nothing to move.
        webView.scrollTo(0, 30);
        // CSS pixels times the page's pixel ratio, less the current scroll.
        fromPage(webView, page -> page.onInitialContainerPosition(50, 10, 140, 150, 2f));
        // 50 × 2 - 30 = 70, so the scroll made before the position call is still taken off.
        assertEquals(70, adLayout().getMarginLayoutParams().topMargin);
        // 10 × 2 = 20; the horizontal scroll is 0.
        assertEquals(20, adLayout().getMarginLayoutParams().leftMargin);
        // The page inserts the placeholder again, as after a rotation: the view stays in place.
        fromPage(webView, page -> page.onInitialContainerPosition(50, 10, 140, 150, 2f));
        // A repeated position call gives the same margin, so the view is not moved twice.
        assertEquals(70, adLayout().getMarginLayoutParams().topMargin);

        webView.scrollTo(0, 80);
        shadowOf(Looper.getMainLooper()).idle();
        // 50 × 2 - 80 = 20. The looper is idled first so the scroll update runs before the margin
        // is read.
        assertEquals(20, adLayout().getMarginLayoutParams().topMargin);
    }

    @Test
    public void aSlotInsideTheWebViewTakesItsPageAndACleanBeforeThePagesCallRunsIsSafe() throws Exception {
        WebView webView = addWebView(new WebView(activity));
        FrameLayout slot = new FrameLayout(activity);
        webView.addView(slot);
        MelsadexNativeVideo ad = new MelsadexNativeVideo(activity, slot, "inline", inRead, recorder());
        assertTrue(shadowOf(webView).getJavascriptInterface("MelsadexSDK") instanceof MelsadexJavascriptInterface);
        loadAd(ad);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/article");

        // The page's ready call posts the placeholder request; the publisher cleans before it runs.
        MelsadexJavascriptInterface page = (MelsadexJavascriptInterface) shadowOf(webView).getJavascriptInterface("MelsadexSDK");
        Thread bridge = new Thread(page::onMelsadexJsLibReady);
        bridge.start();
        bridge.join();
        // clean runs after the bridge call has posted its request but before the main looper runs
        // it.
        ad.clean();
        shadowOf(Looper.getMainLooper()).idle();
        // The posted request finds the ad already cleaned, so no insertPlaceholder call reaches
        // the page.
        assertFalse(shadowOf(webView).getLastLoadedUrl().contains("insertPlaceholder"));
    }

    @Test
    public void pageWithoutASlotClosesTheAd() throws Exception {
        WebView webView = addWebView(new WebView(activity));
        // A null host client is accepted.
        MelsadexNativeVideo ad = new MelsadexNativeVideo(activity, webView, "inline", inRead, recorder(), new MelsadexConfiguration(), null);
        loadAd(ad);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1/article");
        fromPage(webView, MelsadexJavascriptInterface::onMelsadexJsLibReady);

        // When the page reports that it has no slot, the ad collapses and no longer counts as
        // loaded.
        fromPage(webView, MelsadexJavascriptInterface::handleNoSlotAvailable);

        assertTrue(events.toString(), events.contains("nativeVideoDidCollapse"));
        assertFalse(ad.isLoaded());
    }

    @Test
    public void navigationRemovesTheAdAndLeavesTheDecisionToTheHostClient() throws Exception {
        WebView webView = addWebView(new WebView(activity));
        WebViewClient hostClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The host overrides only navigations to one host, so the assertion below shows
                // its answer is passed through.
                return request.getUrl().getHost().equals("other.example");
            }
        };
        keptAd = new MelsadexNativeVideo(activity, webView, "inline", inRead, recorder(), new MelsadexConfiguration(), hostClient);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, "http://127.0.0.1/article");
        fromPage(webView, MelsadexJavascriptInterface::onMelsadexJsLibReady);
        fromPage(webView, page -> page.onInitialContainerPosition(100, 0, 280, 320, 1f));
        assertSame(root, adLayout().getParent());

        // The SDK's client returns the host's decision. The same navigation also removes the ad,
        // as the lines below check.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://other.example/next")));

        assertEquals("javascript:window.utils.removePlaceholder();", shadowOf(webView).getLastLoadedUrl());
        assertNull(adLayout());
        assertNull(shadowOf(webView).getJavascriptInterface("MelsadexSDK"));
        assertSame(hostClient, shadowOf(webView).getWebViewClient());
    }

    /**
     * A minimal main-frame GET request with a gesture, built only for shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
