/*
 * Callback pair for an ad request: onSuccess takes the parsed ad content, and onFailure takes a
 * MelsadexError.
 */
package tv.melsadex.sdk.adServer;

import tv.melsadex.sdk.adServer.adObject.AdContentData;
import tv.melsadex.sdk.publisher.MelsadexError;

/**
 * Receives the result of an ad request: parsed ad data or an error.
 */
public interface GetAdResponseHandler {

    public void onSuccess(AdContentData adContentData);

    public void onFailure(MelsadexError error);
}
