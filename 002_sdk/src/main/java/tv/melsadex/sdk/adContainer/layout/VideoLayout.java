/*
 * The contract a native video ad container must meet, in roughly this order: init,
 * setLayoutListener, a view-hierarchy method, then configure and updateRatio, with onLayoutChange
 * resizing afterwards. Size and touch methods act on the view tree.
 */
package tv.melsadex.sdk.adContainer.layout;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.adServer.adObject.MediaFile;

public interface VideoLayout {

    /**
     * Lets the owner follow the view's life on screen. viewDetached receives saved state that it
     * can restore later.
     */
    interface VideoLayoutCallback {
        void viewAttached(View view);
        void viewDetached(Bundle bundle);
        void sizeChanged();
        void shouldCheckVisibility();
    }


    void init();

    void setLayoutListener(VideoLayoutCallback callback);

    void setControlViews(ViewGroup parentView);

    void setControlVisibility(int visibility);

    void configure(AdContentData adContentData);

    void displaySkipButton(boolean display);

    void setViewHierarchy();

    void setFullScreenViewHierarchy();

    void updateRatio(MediaFile file);

    void onLayoutChange();

    void setTouchListener(ViewGroup view, TouchEventListener touchEventListener);

    void removeTouchListener();
}
