/*
 * Callbacks that TouchController uses to report moves and clicks.
 */
package tv.melsadex.sdk.adContainer.layout.touch;

public interface TouchEventListener {
	void onMove();
	void onClick();
}
