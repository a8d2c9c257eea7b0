/*
 * Callbacks through which AdContentData.init reports an available ad, no ad, or an error.
 */
package tv.melsadex.sdk.adServer.adObject;

import tv.melsadex.sdk.publisher.MelsadexError;

public interface AdContentDataInitListener
{

    void onAdAvailable();

    void onAdNotAvailable();

    void onFailure(MelsadexError error);

}
