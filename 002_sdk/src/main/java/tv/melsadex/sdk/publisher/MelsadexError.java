/*
 * Enumerates the SDK's load and server failures, each carrying a numeric code, a display name and
 * a readable message that interstitial listeners receive and can log through toString.
 */
package tv.melsadex.sdk.publisher;

public enum MelsadexError {
    /**
     * Error codes run from 0 to 6 in declaration order, so each code equals its constant's
     * ordinal.
     */
    NetworkError(0, "NetworkError", "No network connection"),
    AdServerError(1, "AdServerError", "The ad server failed to respond"),
    AdServerBadResponse(2, "AdServerBadResponse", "The ad server response is wrong"),
    AdFailsToLoad(3, "AdFailsToLoad", "The ad failed to load"),
    NoAdsAvailable(4, "NoAdsAvailable", "No ads available"),
    InternalError(5, "InternalError", "Error occur in the sdk/player"),
    TimeoutError(6, "TimeoutError", "The ad server failed to respond in time");

    private int errorCode;
    private String name;
    private String message;
    /**
     * Only the four-argument constructor sets this, and none of the seven constants uses it, so
     * getStatusCode returns 0 for each.
     */
    private int statusCode;

    MelsadexError(int errorCode, String name, String message) {
        this.errorCode = errorCode;
        this.name = name;
        this.message = message;
    }

    MelsadexError(int errorCode, String name, String message, int statusCode) {
        this.errorCode = errorCode;
        this.name = name;
        this.message = message;
        this.statusCode = statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getName() {
        return name;
    }

    public String getMessage() {
        return message;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return "MelsadexError errorCode=" + errorCode + ", name='" + name + ", message='" + message + '\'' + ", statusCode=" + statusCode;
    }

    /**
     * Overloads rather than overrides Object.equals and matches by errorCode alone; a null
     * argument throws NullPointerException.
     */
    public boolean equals(MelsadexError melsadexError) {
        return melsadexError.getErrorCode() == this.errorCode;
    }
}
