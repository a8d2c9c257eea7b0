/*
 * Starts the local HTTP server on a free port over a temporary root folder holding one page, with
 * a file placed beside the root. It checks that the page is served with its type and body, and
 * that a path climbing out of the root is refused with a 500.
 */
package tv.melsadex.sdk.legacy;

import static org.junit.Assert.assertEquals;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import tv.melsadex.sdk.legacy.ebz.controller.AdHttpServer;

/** The local HTTP server serves its root folder's files and refuses paths leaving the root. */
@RunWith(RobolectricTestRunner.class)
public class AdHttpServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void servesRootFilesWithTheirTypeAndRefusesPathsOutsideTheRoot() throws Exception {
        File root = tmp.newFolder("root");
        FileUtils.writeStringToFile(new File(root, "ad.html"), "<p>ad</p>", "UTF-8");
        // secret.txt sits in the temporary folder next to root, one level above the served files.
        FileUtils.writeStringToFile(tmp.newFile("secret.txt"), "secret", "UTF-8");
        int port;
        // Binding port 0 finds a free port; the socket is closed so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        AdHttpServer server = new AdHttpServer(root.getPath(), port);
        server.start();
        try {
            HttpURLConnection ok = (HttpURLConnection) new URL(server.getBaseUrl() + "/ad.html").openConnection();
            assertEquals(200, ok.getResponseCode());
            // The type is set from the file's .html extension.
            assertEquals("text/html", ok.getContentType());
            assertEquals("<p>ad</p>", IOUtils.toString(ok.getInputStream(), "UTF-8"));

            // A "/../" path points at the sibling file outside root.
            HttpURLConnection outside = (HttpURLConnection) new URL(server.getBaseUrl() + "/../secret.txt").openConnection();
            assertEquals(500, outside.getResponseCode());
        } finally {
            server.stop();
        }
    }
}
