/*
 * Single callback that receives the parsed JsonAdResponse once parsing finishes.
 */
package tv.melsadex.sdk.adServer.parser.json;

/**
 * Receives the parsed ad server response; null when the body could not be parsed.
 */
public interface AsyncJsonParserListener {

    public void onFinish(JsonAdResponse jsonAdResponse);
}
