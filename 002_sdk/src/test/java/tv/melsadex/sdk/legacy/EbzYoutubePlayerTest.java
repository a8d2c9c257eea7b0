/*
 * Drives the video player view as its page would. After an id and play, it loads an HTML page
 * built from its asset, with the id put in and the player hidden behind a loading wheel. The test
 * finds the custom-scheme URLs in that page and passes each one to the player's WebViewClient as
 * the page would open it. It then checks the listener's prepared, progress and complete calls and
 * the view's visibility.
 */
package tv.melsadex.sdk.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.legacy.ebz.controller.util.EbzVideoListener;
import tv.melsadex.sdk.legacy.ebz.controller.util.EbzYoutubePlayer;

/** The player loads its youtube.html asset for the video id and reports the states the page opens. */
@RunWith(RobolectricTestRunner.class)
public class EbzYoutubePlayerTest {

    @Test
    public void loadsThePageForTheIdAndReportsPlayProgressAndEnd() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        EbzYoutubePlayer player = new EbzYoutubePlayer(activity);
        parent.addView(player);
        final List<String> events = new CopyOnWriteArrayList<>();
        player.setListener(new EbzVideoListener() {
            @Override public void onPrepared() { events.add("prepared"); }
            @Override public void onProgress(int position) { events.add("progress " + position); }
            @Override public void onComplete() { events.add("complete"); }
            @Override public void onError() { events.add("error"); }
        });

        // Only the v parameter's value, abc123, is used as the id; the t parameter is dropped.
        player.setYoutubeUrl("https://video.example/watch?v=abc123&t=10");
        player.playVideo();

        ShadowWebView.LoadDataWithBaseURL page = shadowOf(player).getLastLoadDataWithBaseURL();
        assertEquals("text/html", page.mimeType);
        assertTrue(page.data.contains("videoId: 'abc123'"));
        // The id placeholder token is fully replaced in the loaded page.
        assertFalse(page.data.contains("#VIDEO_ID#"));
        // The player stays invisible, with a second child added to the parent, until the page
        // reports play.
        assertEquals(View.INVISIBLE, player.getVisibility());
        assertEquals(2, parent.getChildCount()); // the loading wheel

        // The test plays the page's part: it opens the URLs the page opens on its state changes.
        List<String> urls = new ArrayList<>();
        // Collects every custom-scheme URL the page can open, such as the play, pause and end
        // URLs.
        Matcher m = Pattern.compile("ebz\\w+://").matcher(page.data);
        while (m.find()) urls.add(m.group());
        assertTrue(urls.containsAll(Arrays.asList("ebzplay://", "ebzpause://", "ebzend://")));
        WebViewClient client = shadowOf(player).getWebViewClient();

        // The play URL is handled rather than loaded. The player becomes visible and the loading
        // wheel is removed, leaving one child.
        assertTrue(client.shouldOverrideUrlLoading(player, "ebzplay://"));
        assertEquals(View.VISIBLE, player.getVisibility());
        assertEquals(1, parent.getChildCount());
        // Progress is reported while playing; the first calls are prepared, then 0, then 1000.
        TestSupport.idleUntil(() -> events.contains("progress 1000"));
        assertEquals(Arrays.asList("prepared", "progress 0", "progress 1000"), events.subList(0, 3));

        assertTrue(client.shouldOverrideUrlLoading(player, "ebzpause://"));
        // The pause and end URLs are handled as well, and end gives complete as the last event,
        // with no error.
        assertTrue(client.shouldOverrideUrlLoading(player, "ebzend://"));
        assertEquals("complete", events.get(events.size() - 1));
        assertFalse(events.contains("error"));
    }
}
