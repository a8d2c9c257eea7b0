/*
 * Builds the player for a media file. Every call returns a new MediaPlayerImpl holding the given
 * listener, so callers only ever deal with the MelsadexVideoPlayer interface.
 */
package tv.melsadex.sdk.adContainer.player;

import android.content.Context;

import tv.melsadex.sdk.adContainer.player.mediaplayer.MediaPlayerImpl;
import tv.melsadex.sdk.adServer.adObject.MediaFile;

public class MelsadexVideoPlayerFactory {

    public static MelsadexVideoPlayer buildVideoPlayer(Context context, MediaFile mediaFile,
                                                       MelsadexVideoPlayerListener listener) {
        return new MediaPlayerImpl(context, mediaFile, listener);
    }
}
