/*
 * Operations an ad container offers: expand, collapse, attach or restore the ad view, reset,
 * visibility, fullscreen and load notice.
 */
package tv.melsadex.sdk.adContainer;

import android.view.ViewGroup;

public interface AdContainerInterface {

    void collapse();

    void expand();

    void attachAdContentView();

    void reset();

    void restoreView(ViewGroup view);

    void onSurfaceChanged(boolean ready);

    boolean isVisible();

    void openFullscreen();

    void notifyPublisherLoad();
}
