/*
 * Jackson-built wrapper around the "encoding" object of a JSON payload; any other keys are
 * ignored.
 */
package tv.melsadex.sdk.adServer.parser.json;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonTools {

    /**
     * Null when the payload has no "encoding" key, and MediaFileChecker accepts a null encoding as
     * meaning no extra headers.
     */
    private JsonEncoding mJsonEncoding;

    @JsonCreator
    public JsonTools(@JsonProperty("encoding") JsonEncoding jsonEncoding) {
        mJsonEncoding = jsonEncoding;
    }

    public JsonEncoding getJsonEncoding() {
        return mJsonEncoding;
    }

    @Override
    public String toString() {
        return "JsonTools{" +
                "mJsonEncoding=" + mJsonEncoding +
                '}';
    }
}
