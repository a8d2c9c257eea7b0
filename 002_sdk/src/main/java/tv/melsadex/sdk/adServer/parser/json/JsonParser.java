/*
 * Converts a UTF-8 JSON ad-server response body into a JsonAdResponse with Jackson. toJsonVast
 * parses on the calling thread, while asyncJsonParse runs the same parse in an AsyncTask and
 * passes the result to a listener. On both paths a body that fails to parse yields null rather
 * than an exception.
 */
package tv.melsadex.sdk.adServer.parser.json;

import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class JsonParser {
    private static String LOG_TAG = "JsonParser";
    private ObjectMapper mObjectMapper = new ObjectMapper();
    private AsyncJsonParserListener mAsyncJsonParserListener;

    /**
     * Parse an Json adResponse object
     * @param responseBody
     * @return jsonAdResponse of parsed data
     */
    public JsonAdResponse toJsonVast(byte[] responseBody) {
        JsonAdResponse jsonAdResponse = null;
        try {
            // Decodes the bytes as UTF-8 before mapping; any parse or mapping failure is only
            // printed, and null is returned.
            jsonAdResponse = mObjectMapper.readValue(new String(responseBody, "UTF-8"),
                    JsonAdResponse.class);
        } catch (JsonGenerationException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonAdResponse;
    }

    /**
     * Parse an Json adResponse object asynchronously
     * @param responseBody
     * @param asyncJsonParserListener
     */
    public void asyncJsonParse(byte[] responseBody, AsyncJsonParserListener asyncJsonParserListener) {
        // Each task keeps the listener given with its own call.
        mAsyncJsonParserListener = asyncJsonParserListener;
        ParseJsonTask parseJsonTask = new ParseJsonTask();
        parseJsonTask.execute(responseBody);
    }


    private class ParseJsonTask extends AsyncTask<byte[], Void, JsonAdResponse> {
        /**
         * Initialized when the task is constructed, right after asyncJsonParse stores the field,
         * so a later call that replaces the field does not change this task.
         */
        private AsyncJsonParserListener mListener = mAsyncJsonParserListener;

        @Override
        protected JsonAdResponse doInBackground(byte[]... responseBody) {
            // Runs on the AsyncTask background thread; only the first byte array passed to execute
            // is parsed.
            return toJsonVast(responseBody[0]);
        }

        @Override
        protected void onPostExecute(JsonAdResponse jsonAdResponse) {
            super.onPostExecute(jsonAdResponse);

            // Runs on the main thread; the listener receives null when parsing failed and must
            // handle that.
            if (null != mListener) {
                mListener.onFinish(jsonAdResponse);
            }
        }
    }
}
