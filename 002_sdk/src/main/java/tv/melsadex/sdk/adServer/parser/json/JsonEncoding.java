/*
 * Holds the encoding entry of a JSON payload. Jackson builds it from the "url" and "headers" keys
 * and ignores any other keys.
 */
package tv.melsadex.sdk.adServer.parser.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonEncoding {

    private String mEncodingServiceUrl;
    /**
     * Null when the JSON has no "headers" key. MediaFileChecker checks for null and empty before
     * adding these to its HEAD request.
     */
    private HashMap<String, String> mHeaders;

    @JsonCreator
    public JsonEncoding(@JsonProperty("url") String urlEncodingServices,
            @JsonProperty("headers") HashMap<String, String> headers) {

        mEncodingServiceUrl = urlEncodingServices;
        mHeaders = headers;
    }

    public String getEncodingServiceUrl() {
        return mEncodingServiceUrl;
    }

    public HashMap<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String toString() {
        // Leaves out the headers and prints only the URL.
        return "JsonEncoding{" +
                "mEncodingServiceUrl='" + mEncodingServiceUrl + '\'' +
                '}';
    }
}
