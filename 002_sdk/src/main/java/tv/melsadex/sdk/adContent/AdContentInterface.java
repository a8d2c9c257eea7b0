/*
 * Contract for every ad content type, in two groups. Lifecycle calls assign an id, load creative
 * data, attach a layout, release resources and report playing, full-screen and released state. The
 * container channel sets up the skip countdown, requests pause and resume, and sends will/did
 * notifications around show, hide, open, close, full screen and browser dismissal; AdContent gives
 * empty defaults for most of that channel.
 */
package tv.melsadex.sdk.adContent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.melsadex.sdk.adContent.util.SkipCountdownManager;
import tv.melsadex.sdk.adServer.adObject.AdContentData;

public interface AdContentInterface {

    /** **************************************************************************
     *
     * Ad life cycle
     *
     ******************************************************************************/

    void setAdContentId(int adContentId);
    void loadCreativeData(AdContentData contentData);
    void setFrameLayout(ViewGroup frameLayout);
    /**
     * FullscreenAdContent releases its player or web view here, and also calls this itself after
     * the container closes.
     */
    void clean(); // common release needed ressources
    boolean isPlaying();
    boolean isFullscreen();
    boolean isReleased();

    /** **************************************************************************
     *
     * Ad container channel method
     *
     ******************************************************************************/

    void maybeSetSkipCountdown(View bannerRelativeLayout);
    void resetSkipCountdown();
    void registerSkipTextView(TextView skipTextView, SkipCountdownManager.SkipCountdownListener listener);

    void requestResume();
    void requestPause();
    void adContainerWillShow();
    void adContainerDidShow();
    void adContainerWillHide();
    void adContainerDidHide();
    void adContainerWillOpen();
    void adContainerDidOpen();
    void adContainerWillClose();
    void adContainerDidClose();
    void adContainerDidTouch();
    void adContainerWillGoFullScreen();
    void adContainerDidGoFullScreen();
    void adContainerWillDismissFullScreen();
    void adContainerDidDismissFullScreen();

    void adContainerDidDismissBrowser();


}
