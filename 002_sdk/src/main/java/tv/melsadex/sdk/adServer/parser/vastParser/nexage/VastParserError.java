/*
 * Lists the failures a VAST parse can end with, each pairing a numeric code with a readable name.
 */
package tv.melsadex.sdk.adServer.parser.vastParser.nexage;

public enum VastParserError {
    /**
     * Codes are stored apart from the ordinal, although here they match it from 0 to 8. Reordering
     * the constants changes ordinal() but not getErrorCode().
     */
    None(0, "Error None"),
    NoNetwork(1, "Error No Network"),
    XmlOpenOrDead(2, "Error Xml Open Or Dead"),
    XmlParse(3, "Error Xml Parse"),
    SchemaValidation(4, "Error Schema Validation"),
    PostValidation(5, "Error Post Validation : no media file picked"), //if no mediaFile picked
    ExceededWrapperLimit(6, "Error Exceeded Wrapper Limit"),
    VideoPlayback(7, "Error Video Playback"),
    Timeout(8, "Timeout error");

    private int mErrorCode;
    private String mErrorName;

    VastParserError(int errorCode, String name) {

        mErrorCode = errorCode;
        mErrorName = name;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorName() {
        return mErrorName;
    }

    @Override
    public String toString() {
        return "VastParserError{" +
                "mErrorCode=" + mErrorCode +
                ", mErrorName='" + mErrorName + '\'' +
                '}';
    }

}
