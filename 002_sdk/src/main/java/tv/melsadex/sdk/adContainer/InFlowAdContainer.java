/*
 * Shows ad content from an Activity-bound container by launching a separate fullscreen activity
 * instead of laying out an inline view. setAdContent hands the content to the superclass and
 * registers an ApplicationVisibility listener whose onHidden callback pauses content that is
 * playing. showAdContainer gives VAST fullscreen content a darkened backdrop taken from the host
 * window, then wraps the activity launch between adContainerWillOpen and adContainerDidOpen.
 * cleanAdContainer cleans the content, then resetAdContainer clears the visibility watcher and
 * removes the content. The remaining overrides do nothing or return null or false.
 */
package tv.melsadex.sdk.adContainer;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.activity.FullscreenActivity;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexJavascriptInterface;
import tv.melsadex.sdk.adContainer.layout.webview.MelsadexWebViewClientListener;
import tv.melsadex.sdk.adContent.AdContent;
import tv.melsadex.sdk.adContent.FullscreenAdContent;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.publisher.MelsadexObservableWebView;
import tv.melsadex.sdk.util.ApplicationVisibility;
import tv.melsadex.sdk.util.ViewUtils;

public class InFlowAdContainer extends AdContainer {
    private static final String LOG_TAG = "InFlowAdContainer";
    /**
     * Kept because the superclass only receives the application context, while showAdContainer
     * needs this Activity's window for the backdrop.
     */
    private Activity mActivity;

    protected ApplicationVisibility mApplicationVisibility;

    public InFlowAdContainer(@NonNull Activity activity) {
        super(activity.getApplicationContext());
        mActivity = activity;
    }

    @Override
    public void setAdContent(@NonNull AdContent content) {
        MelsadexLog.d(LOG_TAG, "setAdContent");
        super.setAdContent(content);

        // A new watcher is created on each call, and resetAdContainer clears the current one.
        mApplicationVisibility = new ApplicationVisibility(mContext, new ApplicationVisibility.VisibilityListener() {
            @Override
            public void onVisible() {
                //Nothing to do
            }
            @Override
            public void onHidden() {
                // The null check covers content that was already removed when the callback
                // arrives.
                if (getAdContent() != null && getAdContent().isPlaying()) {
                    getAdContent().requestPause();
                }
            }
        });
    }

    @Override
    public void closeAdContainer() {
        MelsadexLog.d(LOG_TAG, "closeAdContainer");
    }

    @Override
    public void showAdContainer() {
        MelsadexLog.d(LOG_TAG, "showAdContainer");

        // Only fullscreen content whose creative data is VAST gets the darkened snapshot of the
        // host's root view as its background; other content opens without it.
        if (getAdContent() instanceof FullscreenAdContent) {
            if (getAdContent().getAdContentData().getCreativeDataType() == AdContentData.CreativeDataType.CreativeDataVast) {
                ((FullscreenAdContent) getAdContent()).setBackgroundBlurred(ViewUtils.getDarkenDrawable(mActivity.getWindow()
                        .getDecorView().getRootView(), 12));
            }
        }

        getAdContent().adContainerWillOpen();
        // The activity is given the interstitial type and only the content id, not the content
        // data.
        Intent fullScreenIntent = new Intent(mContext, FullscreenActivity.class);
        fullScreenIntent.putExtra(FullscreenActivity.FULLSCREEN_TYPE, FullscreenActivity.INTERSTITIAL_FULLSCREEN_TYPE);
        fullScreenIntent.putExtra(FullscreenActivity.ADCONTENT_ID, mAdContentId);
        // Starting an activity from a context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(fullScreenIntent);
        // startActivity only queues the launch, so adContainerDidOpen fires before the activity is
        // actually on screen.
        getAdContent().adContainerDidOpen();
    }

    @Override
    public void setFrameLayout() {
        MelsadexLog.d(LOG_TAG, "setFrameLayout");
    }

    @Override
    public void setSkippable(boolean isSkippable) {
        //Nothing to do
    }


    @Override
    public void resetAdContainer() {
        MelsadexLog.d(LOG_TAG, "resetAdContainer");

        // The watcher is null when setAdContent never ran.
        if (null != mApplicationVisibility) mApplicationVisibility.clear();

        removeAdContent();
    }

    @Override
    public void cleanAdContainer() {
        MelsadexLog.d(LOG_TAG, "cleanAdContainer");
        // The content releases its player or its view.
        if (null != getAdContent()) getAdContent().clean();
        // Reset runs after clean because it removes the content from the container.
        resetAdContainer();

    }

    @Override
    public void goFullScreen() {
        //Nothing to do
    }

    @Override
    public void externalViewRestore(ViewGroup rootView) {
        //Nothing to do
    }

    @Override
    @Nullable
    public MelsadexObservableWebView.OnScrollChangedCallback getWebViewScrollListener() {
         return null;
    }

    @Override
    @Nullable
    public MelsadexWebViewClientListener getWebViewClientListener() {
        return null;
    }

    @Override
    @Nullable
    public MelsadexJavascriptInterface getMelsadexJavascriptInterface() {
        return null;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    @Override
    public void onLayoutChange() {
        MelsadexLog.d(LOG_TAG, "onLayoutChange");
    }

    @Override
    public void onPlayerReady() {
        MelsadexLog.d(LOG_TAG, "onPlayerReady");
    }
}
