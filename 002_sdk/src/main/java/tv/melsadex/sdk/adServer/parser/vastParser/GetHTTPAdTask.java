/*
 * Fetches an ad response over HTTP on an AsyncTask background thread and hands the result to a
 * listener on the main thread. doInBackground opens a connection to the first URL with short
 * timeouts and returns a buffered stream. On failure it returns null and records a
 * VastRequestHandler status code in error. onPostExecute then calls onHTTPAdTaskCompleted with the
 * stream or onHTTPAdTaskFailed with that code. The listener must be set before the task finishes,
 * and closeConnection disconnects the connection kept in urlConnection.
 */
package tv.melsadex.sdk.adServer.parser.vastParser;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;

import tv.melsadex.sdk.publisher.MelsadexLog;

public class GetHTTPAdTask extends AsyncTask<String, Void, InputStream> {

    private static final String TAG = "GetAdTask";
    // HTTP Request timeouts
    public static final int AD_CALL_CONNECTION_TIMEOUT = 2000;
    public static final int AD_CALL_READ_TIMEOUT = 10000;

    HttpURLConnection urlConnection = null;

    public OnHTTPAdTaskCompletedListener onHTTPAdTaskCompletedListener;

    // error type
    // 0 = none or unknown
    // 1 = connectionTimeout
    // 2 = ioerror
    private int error;

    @Override
    protected InputStream doInBackground(String... urls) {
        InputStream in = null;
        try {
            // Only the first URL is used; an empty array throws here and ends in the generic
            // catch.
            String url = urls[0];

            MelsadexLog.v(TAG, "Requesting ad from:" + url);

            URL requestUrl = new URL(url);

            this.urlConnection = (HttpURLConnection) requestUrl.openConnection();
            this.urlConnection.setConnectTimeout(AD_CALL_CONNECTION_TIMEOUT);
            this.urlConnection.setReadTimeout(AD_CALL_READ_TIMEOUT);
            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (InterruptedIOException iioe) {
            MelsadexLog.e(TAG, "Remote host timed out during read operation");
            MelsadexLog.e(TAG, iioe.toString());

            error = VastRequestHandler.VAST_STATUS_NETWORK_FAILED_TIMEOUT;
        } catch (IOException ioe) {
            MelsadexLog.e(TAG, "Network I/O error");
            MelsadexLog.e(TAG, ioe.toString());

            error = VastRequestHandler.VAST_STATUS_NETWORK_FAILED_IO;

        } catch (Exception e) {
            MelsadexLog.e(TAG, e.toString());

            error = VastRequestHandler.VAST_STATUS_NETWORK_FAILED;

        }

        return in;
    }

    public void setOnTaskCompletedListener(OnHTTPAdTaskCompletedListener listener) {
        this.onHTTPAdTaskCompletedListener = listener;
    }

    public void closeConnection() {
        if (this.urlConnection != null) {
            this.urlConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(InputStream inputStream) {
        super.onPostExecute(inputStream);

        if (this.onHTTPAdTaskCompletedListener != null) {
            MelsadexLog.d(TAG, "onHTTPAdTaskCompletedListener registered. calling it.");
            // A null stream means doInBackground failed, so error holds the status it set, or 0 if
            // none was set.
            if (inputStream != null) {
                this.onHTTPAdTaskCompletedListener.onHTTPAdTaskCompleted(inputStream);
            } else {
                this.onHTTPAdTaskCompletedListener.onHTTPAdTaskFailed(error);
            }
        } else {
            MelsadexLog.e(TAG, "onHTTPAdTaskCompletedListener is null. operation result will be lost.");
        }

    }

}
