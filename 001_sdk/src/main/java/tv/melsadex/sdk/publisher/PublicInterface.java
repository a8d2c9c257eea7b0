package tv.melsadex.sdk.publisher;

/**
 * Controls and state queries an ad object exposes to the host app. MelsadexInterstitial implements
 * it, and load() only starts the work; the outcome arrives through listener callbacks.
 */
public interface PublicInterface {

	/**
	 * Request the library to load an ad
	 */
	void load();

	/**
	 * Request the library to reset its state (currently loading/loaded)
	 */
	void reset();

	/**
	 * Request the library to clean itself (currently loading/loaded, clean the
	 * current view in the container)
	 */
	void clean();

	/**
	 * Request the library to pause when it's loaded / playing
	 */
	void requestPause();

	/**
	 * Request the library to resume when it's loaded / playing
	 */
	void requestResume();

	/**
	 * Checks if the ad is in the loading state
	 */
	boolean isLoading();

	/**
	 * Checks if the ad is in the loaded state
	 */
	boolean isLoaded();

	/**
	 * Checks if the ad is soundEnable
	 */
	boolean isSoundEnable();

}
