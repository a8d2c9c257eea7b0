/*
 * Strategy for choosing the single media file to play from a parsed VAST list.
 */
package tv.melsadex.sdk.adServer.parser.vastParser.nexage.vast.processor;

import java.util.List;

import tv.melsadex.sdk.adServer.parser.vastParser.nexage.vast.model.VASTMediaFile;

public interface VASTMediaPicker {

	VASTMediaFile pickVideo(List<VASTMediaFile> mediaFiles);

}
