package tv.melsadex.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.melsadex.sdk.adServer.AdServerClient;
import tv.melsadex.sdk.publisher.MelsadexError;
import tv.melsadex.sdk.publisher.MelsadexInterstitial;
import tv.melsadex.sdk.publisher.MelsadexInterstitialEventListener;
import tv.melsadex.sdk.publisher.MelsadexNativeVideo;
import tv.melsadex.sdk.publisher.MelsadexNativeVideoEventListener;

/**
 * The publisher's screen: an article with a native video in its ad slot, and an interstitial
 * shown when the reader asks for the next article. Prints every callback the SDK makes.
 */
public class ArticleActivity extends Activity implements MelsadexNativeVideoEventListener, MelsadexInterstitialEventListener {

    /** The ad server's base URL (the stand-in's); a live app keeps the SDK's own. */
    public static final String EXTRA_AD_SERVER = "adServer";

    /** The callbacks heard, in order. */
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    private MelsadexNativeVideo nativeVideo;
    private MelsadexInterstitial interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.article);
        AdServerClient.setBaseUrl(getIntent().getStringExtra(EXTRA_AD_SERVER));

        nativeVideo = new MelsadexNativeVideo(this, (FrameLayout) findViewById(R.id.ad_slot), "inline",
                MelsadexNativeVideo.NativeVideoContainerType.inRead, this);
        nativeVideo.load();
        interstitial = new MelsadexInterstitial(this, "inline", this);
        findViewById(R.id.next_article).setOnClickListener(v -> interstitial.load());
    }

    @Override
    protected void onDestroy() {
        nativeVideo.clean();
        interstitial.clean();
        super.onDestroy();
    }

    private void heard(String callback) {
        callbacks.add(callback);
        System.out.println("callback  " + callback);
    }

    @Override public void nativeVideoDidFailLoading(MelsadexError error) { heard("nativeVideoDidFailLoading " + error.getName()); }
    @Override public void nativeVideoWillLoad() { heard("nativeVideoWillLoad"); }
    @Override public void nativeVideoDidLoad() { heard("nativeVideoDidLoad"); }
    @Override public void nativeVideoWillStart() { heard("nativeVideoWillStart"); }
    @Override public void nativeVideoDidStart() { heard("nativeVideoDidStart"); }
    @Override public void nativeVideoWillStop() { heard("nativeVideoWillStop"); }
    @Override public void nativeVideoDidStop() { heard("nativeVideoDidStop"); }
    @Override public void nativeVideoDidResume() { heard("nativeVideoDidResume"); }
    @Override public void nativeVideoDidPause() { heard("nativeVideoDidPause"); }
    @Override public void nativeVideoDidMute() { heard("nativeVideoDidMute"); }
    @Override public void nativeVideoDidUnmute() { heard("nativeVideoDidUnmute"); }
    @Override public void nativeVideoDidOpenInternalBrowser() { heard("nativeVideoDidOpenInternalBrowser"); }
    @Override public void nativeVideoDidClickBrowserClose() { heard("nativeVideoDidClickBrowserClose"); }
    @Override public void nativeVideoWillTakerOverFullScreen() { heard("nativeVideoWillTakerOverFullScreen"); }
    @Override public void nativeVideoDidTakeOverFullScreen() { heard("nativeVideoDidTakeOverFullScreen"); }
    @Override public void nativeVideoWillDismissFullscreen() { heard("nativeVideoWillDismissFullscreen"); }
    @Override public void nativeVideoDidDismissFullscreen() { heard("nativeVideoDidDismissFullscreen"); }
    @Override public void nativeVideoSkipButtonTapped() { heard("nativeVideoSkipButtonTapped"); }
    @Override public void nativeVideoSkipButtonDidShow() { heard("nativeVideoSkipButtonDidShow"); }
    @Override public void nativeVideoWillExpand() { heard("nativeVideoWillExpand"); }
    @Override public void nativeVideoDidExpand() { heard("nativeVideoDidExpand"); }
    @Override public void nativeVideoWillCollapse() { heard("nativeVideoWillCollapse"); }
    @Override public void nativeVideoDidCollapse() { heard("nativeVideoDidCollapse"); }

    @Override public void melsadexInterstitialDidFailLoading(MelsadexError error) { heard("melsadexInterstitialDidFailLoading " + error.getName()); }
    @Override public void melsadexInterstitialWillLoad() { heard("melsadexInterstitialWillLoad"); }
    @Override public void melsadexInterstitialDidLoad() { heard("melsadexInterstitialDidLoad"); interstitial.show(); }
    @Override public void melsadexInterstitialWillTakeOverFullScreen() { heard("melsadexInterstitialWillTakeOverFullScreen"); }
    @Override public void melsadexInterstitialDidTakeOverFullScreen() { heard("melsadexInterstitialDidTakeOverFullScreen"); }
    @Override public void melsadexInterstitialWillDismissFullScreen() { heard("melsadexInterstitialWillDismissFullScreen"); }
    @Override public void melsadexInterstitialDidDismissFullScreen() { heard("melsadexInterstitialDidDismissFullScreen"); }
    @Override public void melsadexInterstitialRewardUnlocked() { heard("melsadexInterstitialRewardUnlocked"); }
}
