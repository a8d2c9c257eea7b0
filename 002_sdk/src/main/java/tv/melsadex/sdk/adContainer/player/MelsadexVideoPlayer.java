/*
 * Declares what an ad needs from a player: setup and attaching to a view group, preloading,
 * playback and sound control, release, queries on its state and duration, and registering
 * listeners for its events.
 */
package tv.melsadex.sdk.adContainer.player;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A video player that an ad content drives and an ad container shows.
 */
public interface MelsadexVideoPlayer {

    void init();

    void attach(Context context, ViewGroup viewGroup);

    void updateVideoRatio();

    void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

    void preLoad();

    void start();

    void pause();

    void mute();

    void unMute();

    void release();

    boolean isReleased();

    boolean isPlaying();

    boolean isFullscreen();

    long getDuration();

    void addPlayerListener(MelsadexVideoPlayerListener listener);

    void removePlayerListener(MelsadexVideoPlayerListener listener);
}
