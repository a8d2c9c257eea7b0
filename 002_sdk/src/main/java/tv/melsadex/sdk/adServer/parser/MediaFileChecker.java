/*
 * Checks whether a media file URL answers by sending a synchronous HTTP HEAD request with the
 * device user agent and any headers from a JsonEncoding, and hands back the server's response.
 */
package tv.melsadex.sdk.adServer.parser;

import android.support.annotation.Nullable;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.net.ConnectException;
import java.util.Map;

import tv.melsadex.sdk.adServer.adObject.MediaFile;
import tv.melsadex.sdk.adServer.parser.json.JsonEncoding;
import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.DeviceUtility;

public class MediaFileChecker {
    public static final String LOG_TAG = "MediaFileChecker";

    /**
     * Blocks the calling thread. Callers get one of three outcomes: the real response, a built 408
     * response on ConnectException, or null on any other failure.
     */
    public static Response isMediaFileReachable(MediaFile mediaFile, @Nullable JsonEncoding jsonEncoding) {

        Request.Builder requestBuilder = new Request.Builder()
                .url(mediaFile.getMediaFileURI().toString())
                .head()
                .header("User-Agent", DeviceUtility.getDeviceUserAgent());
        MelsadexLog.d(LOG_TAG, mediaFile.getMediaFileURI().toString());
        if (jsonEncoding != null && jsonEncoding.getHeaders() != null && !jsonEncoding.getHeaders().isEmpty()) {
            for (Map.Entry<String, String> entry : jsonEncoding.getHeaders().entrySet()){
                // addHeader appends rather than replaces, so a "User-Agent" entry here is sent
                // alongside the default one.
                requestBuilder.addHeader(entry.getKey(), entry.getValue());
            }
        }
        Request request = requestBuilder.build();

        try {
            return new OkHttpClient().newCall(request).execute();
        } catch (ConnectException exception){
            // The built response carries no body and only a status, so a refused connection looks
            // to callers like a request timeout.
            return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(408).build();
        }
        catch (Exception exception) {
            return null;
        }
    }
}
