package tv.melsadex.sdk;

public class Constants {
    /**
     * Version code and version name are separate values; change them together.
     */
    public static final int SDK_VERSION_CODE = 9;
    public static final String SDK_VERSION = "1.0.8";
    /**
     * Connect and socket timeout of the ad request, in milliseconds.
     */
    public static final int TIMEOUT = 6000;

    public static final String BOOTSTRAP_INREAD = "https://assets.adformats.example/formats/sdk/bootstrap_inRead.js";
}
