package tv.melsadex.sdk.legacy.ebz.controller.bridges;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import tv.melsadex.sdk.legacy.ebz.controller.DisplayController;
import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * A bridge that will progress commands from wrapper javascript to form native calls
 */
public class EbzJavascriptBridge extends MraidJavascriptBridge {

	private static String REWARD_COMMAND = "reward";
	private static String SHARE_COMMAND = "share";
	private static String PLAY_VIDEO_COMMAND = "playVideo";
	private static String LOG_COMMAND = "log";

    public EbzJavascriptBridge(DisplayController displayController) {
		super(displayController);
	}


    // bridging

	@Override
	public boolean processUri(Uri uri) {
		if (uri.getScheme().equals(PROTOCOL_SCHEME)) {
			String command = uri.getHost();
			Map<String, String> parameters = new HashMap<String, String>();
			for (String key : getQueryParameterNames(uri)) {
				parameters.put(key, uri.getQueryParameter(key));
			}
			return processCommand(command, parameters);
		}
		return false;
	}

    @Override
	public boolean processCommand(String command, Map<String, String> parameters) {
		boolean processed = false;
		// mraid commands
		if (super.processCommand(command, parameters)) {
			processed = true;
		}
		// ebz commands
		else if (command.equals(REWARD_COMMAND)) {
			mDisplayController.unlockReward();
			processed = true;
		} else if (command.equals(SHARE_COMMAND)) {
			String platform = parameters.get("platform");
			String title = parameters.get("title");
			String url = parameters.get("url");
			String urlImage = parameters.get("urlImage");
			mDisplayController.share(platform, title, url, urlImage);
			processed = true;
		} else if (command.equals(PLAY_VIDEO_COMMAND)) {
			String videoUrl = parameters.get("url");
					mDisplayController.playVideo(videoUrl, false, true, true, false, new int[]{0,0,0,0}, "fullscreen", "exit");
			processed = true;
		} else if (command.equals(LOG_COMMAND)) {
			String message = parameters.get("message");
			MelsadexLog.i("Ebz Log", message);
			processed = true;
		}

		if (processed) {
			// The acknowledgement carries the command name wrapped in single quotes, for example
			// 'reward'.
			nativeCallComplete("'" + command + "'");
		}
		return processed;
	}

}
