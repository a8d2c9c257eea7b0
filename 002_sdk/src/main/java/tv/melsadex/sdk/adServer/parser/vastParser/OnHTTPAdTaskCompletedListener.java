/*
 * Callbacks through which GetHTTPAdTask reports a response stream or failure code.
 */
package tv.melsadex.sdk.adServer.parser.vastParser;

import java.io.InputStream;

public interface OnHTTPAdTaskCompletedListener {
    void onHTTPAdTaskCompleted(InputStream result);
    void onHTTPAdTaskFailed(int error);
}
