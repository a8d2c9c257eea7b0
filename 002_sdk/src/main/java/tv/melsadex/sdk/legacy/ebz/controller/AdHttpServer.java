/*
 * Serves files under a root directory from a NanoHTTPD server bound to localhost. It picks the
 * MIME type from the request path's extension, rejects paths that resolve outside the root, and
 * answers any I/O failure with an internal error.
 */
package tv.melsadex.sdk.legacy.ebz.controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import tv.melsadex.sdk.publisher.MelsadexLog;
import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class AdHttpServer extends NanoHTTPD {

    private String mRootDirectory;
    private int mPort;
    private static String HOSTNAME = "localhost";

    public AdHttpServer(String rootDirectory, int port) {
        super(HOSTNAME, port);

        mPort = port;
        mRootDirectory = rootDirectory;
    }

    public String getBaseUrl()
    {
        return "http://" + HOSTNAME + ":" + mPort;
    }

    @Override
    public Response serve(IHTTPSession session) {

        InputStream mbs = null;
        String mimeType = "";
        Status status = Status.OK;
        try {
            File root = new File(mRootDirectory);
            String uri = session.getUri();
            if (uri.endsWith(".html")){
                mimeType = "text/html";
            }
            else if (uri.endsWith(".js")) {
                mimeType = "text/javascript";
            }
            else {
                mimeType = "text/plain";
            }

            File serveFile = new File(root.getAbsolutePath() + uri);
            // Refuse paths that resolve outside the root directory
            if (!serveFile.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new IOException("Path outside root directory: " + uri);
            }
            mbs = new FileInputStream(serveFile);

        } catch (IOException ioe) {
            MelsadexLog.e("Httpd",ioe.toString());
            // Missing files also arrive here as FileNotFoundException, so they get INTERNAL_ERROR
            // with a null body rather than a not-found status.
            status = Status.INTERNAL_ERROR;
        }

        return new Response(status, mimeType, mbs);
    }
}
