/*
 * Base bridge that maps four MRAID command names, expand, close, open and usecustomclose, onto
 * DisplayController calls, and tags its outgoing notifications with the mraidbridge object name.
 * Subclasses parse incoming URIs in processUri and then call processCommand. It returns false for
 * names it does not know, so the subclass can try its own.
 */
package tv.melsadex.sdk.legacy.ebz.controller.bridges;

import android.net.Uri;

import java.util.Map;

import tv.melsadex.sdk.legacy.ebz.controller.DisplayController;

/**
 * The base implementation for the javascript-to-native bridge commands Mraid wrappers make
 */
public abstract class MraidJavascriptBridge extends JavascriptBridge {

    // commands

    private static String CLOSE_COMMAND = "close";
    private static String EXPAND_COMMAND = "expand";
    private static String OPEN_COMMAND = "open";
    private static String USECUSTOMCLOSE_COMMAND = "usecustomclose";


    // bridging

    protected static String PROTOCOL_OBJECT = "mraidbridge";
    /**
     * The subclass's processUri accepts only URIs with this scheme.
     */
    protected static String PROTOCOL_SCHEME = "mraid";

    protected abstract boolean processUri(Uri uri);

    public MraidJavascriptBridge(DisplayController displayController) {
        super(displayController);
    }

    @Override
    protected boolean processCommand(String command, Map<String, String> parameters) {
        if (command.equals(EXPAND_COMMAND)) {
            // Each flag is true only when the key is present and its value is exactly the string
            // true; a missing key, TRUE or 1 all give false.
            boolean shouldUseCustomClose = parameters.containsKey("shouldUseCustomClose") && parameters.get("shouldUseCustomClose").equals("true");
            boolean lockOrientation = parameters.containsKey("lockOrientation") && parameters.get("lockOrientation").equals("true");
            mDisplayController.expand(parameters.get("url"), shouldUseCustomClose, lockOrientation);
            return true;
        } else if (command.equals(CLOSE_COMMAND)) {
            mDisplayController.close();
            return true;
        } else if (command.equals(OPEN_COMMAND)) {
            // A missing url parameter passes null, alongside three fixed true flags.
            mDisplayController.open(parameters.get("url"), true, true, true);
            return true;
        } else if (command.equals(USECUSTOMCLOSE_COMMAND)) {
            boolean shouldUseCustomClose = parameters.containsKey("shouldUseCustomClose") && parameters.get("shouldUseCustomClose").equals("true");
            mDisplayController.useCustomClose(shouldUseCustomClose);
            return true;
        }

        return false;
    }


    // native calls

    protected void nativeCallComplete(String command) {
        // Every acknowledgement is prefixed with the mraidbridge protocol object, as are the three
        // fire methods below.
        super.nativeCallComplete(PROTOCOL_OBJECT, command);
    }

    public void fireReadyEvent() {
        super.fireReadyEvent(PROTOCOL_OBJECT);
    }

    public void fireChangeEvent(String parameterString) {
        super.fireChangeEvent(PROTOCOL_OBJECT, parameterString);
    }

    public void fireErrorEvent(String parameterString) {
        super.fireErrorEvent(PROTOCOL_OBJECT, parameterString);
    }
}
