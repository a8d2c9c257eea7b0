package tv.melsadex.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.TestSupport;
import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;

/**
 * Runs the example app under Robolectric against the stand-in ad server (README, "Example"): the
 * reader opens the article, watches the native ad to its end, then asks for the next article and
 * gets the interstitial. Robolectric plays the device's part: it starts the activities the app
 * asks for, makes the video surfaces (a device does when it draws them) and moves the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = TestSupport.ShadowMelsadexSurfaceView.class)
public class RunExample {

    private StandInAdServer server;
    private int pixelsPrinted;

    @Test
    public void run() throws Exception {
        server = StandInAdServer.start(0);
        TestSupport.registerMedia(12000);
        try {
            Intent launch = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                    .putExtra(ArticleActivity.EXTRA_AD_SERVER, server.baseUrl());
            ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, launch).setup().get();

            System.out.println("-- the native video in the article");
            playUntil(() -> article.callbacks.contains("nativeVideoDidLoad"));
            TestSupport.createSurfaces(article.getWindow().getDecorView());
            playUntil(() -> article.callbacks.contains("nativeVideoDidCollapse"));
            printPixels(1);

            System.out.println("-- the interstitial, on \"Next article\"");
            article.findViewById(R.id.next_article).performClick();
            playUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
            Activity screen = Robolectric.buildActivity(FullscreenActivity.class,
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
            TestSupport.createSurfaces(screen.getWindow().getDecorView());
            playUntil(screen::isFinishing);
            printPixels(2);
        } finally {
            server.stop();
        }
    }

    /** Runs the main looper and moves its clock (playback follows it) until the condition holds. */
    private static void playUntil(Callable<Boolean> condition) throws Exception {
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Waits for the ad's pixels (they are sent in the background) and prints the new ones. */
    private void printPixels(int completes) throws Exception {
        TestSupport.idleUntil(() -> Collections.frequency(server.pixels(), "/px/complete") == completes);
        List<String> pixels = server.pixels();
        for (String pixel : pixels.subList(pixelsPrinted, pixels.size())) {
            System.out.println("pixel     " + pixel);
        }
        pixelsPrinted = pixels.size();
    }
}
