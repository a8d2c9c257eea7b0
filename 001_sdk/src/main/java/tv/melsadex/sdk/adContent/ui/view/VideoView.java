/*
 * Contract for ad video views: building the normal or full-screen hierarchy, adding or removing a
 * touch listener on an intercepting container, and a callback for errors, readiness, resizing,
 * view changes, closing, and state saving and restoring.
 */
package tv.melsadex.sdk.adContent.ui.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContainer.layout.touch.TouchEventListener;
import tv.melsadex.utils.MelsadexError;

/**
 * Interface for the views displaying an AdContentVideo
 */
public interface VideoView {

    void setViewHierarchy();

    void setFullScreenViewHierarchy();

    void setTouchListener(ViewGroup touchInterceptor, TouchEventListener listener);

    void removeTouchListener();

    interface VideoViewCallback {
        void onError(MelsadexError error);

        void onReady();

        void onResize();

        void onViewChanged(View v);

        void onRestoreState(@Nullable Bundle bundle);

        void onClose();

        void onSaveState();
    }
}
