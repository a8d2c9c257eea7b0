/*
 * Sets out the contract for ad content: attaching to a container, the external event listener,
 * pause, visibility and sound control, close and skip requests, collapse notifications and state
 * queries. AdContent declares it and leaves the implementation to subclasses.
 */
package tv.melsadex.sdk.adContent;

import android.support.annotation.Nullable;
import android.view.ViewGroup;

import tv.melsadex.sdk.adContent.ui.player.MelsadexVideoPlayer;

public interface AdContentInterface {
    void attachToContainer(ViewGroup adContainer);

    void setExternalListener(ExternalAdContentListener listener);

    @Nullable
    ViewGroup getContainer();

    void setPaused(boolean paused);

    void setVisible(boolean visible);

    void setMuted(boolean mute);

    void requestClose();

    void onWillCollapse();

    void onDidCollapse();

    void onSkipRequested();

    boolean isPlaying();

    boolean isFullscreen();

    boolean isEnded();

    void showEndScreen();

    MelsadexVideoPlayer getVideoPlayer();
}
