/*
 * Callbacks through which VastRequestHandler reports a VAST request's single outcome.
 */
package tv.melsadex.sdk.adServer.parser.vastParser;

public interface VastRequestListener {
    void onVASTAdAvailable();

    void onVASTAdNotAvailable(boolean timeout);

    void onVASTFailed(int errorCode, String vastFailedMessage);
}
