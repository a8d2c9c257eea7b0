/*
 * Callbacks for a skip control: one when its countdown ends, one when the skip button is tapped.
 */
package tv.melsadex.sdk.adContent.util;

public interface SkipListener {

    void skipCountDownFinished();

    void skipButtonTouched();

}
