package tv.melsadex.sdk.legacy.ebz.controller.util;

/**
 * On progress, position is in milliseconds, estimated from a one-second timer rather than read
 * from the player.
 */
public interface EbzVideoListener {

    /** The video is loaded and ready to play */
    public void onPrepared();

    /** The video progression */
    public void onProgress(int position);

    /** The video is ended */
    public void onComplete();

    /** The video encountered an error loading */
    public void onError();
}
