/*
 * Tracks pixels through the event tracker: sendEvent stores a row in the events table and sends
 * its URL to the server. A success removes the row. A failure keeps it with retryCount 1 and the
 * ERROR state, and start reloads rows left from before. The tracker is a singleton started in
 * setUp and reset in tearDown, so each test gets a fresh one.
 */
package tv.melsadex.sdk.adServer.events;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.adserver.StandInAdServer;
import tv.melsadex.sdk.TestSupport;

/** A pixel goes through the events table to the server, and stays there while it fails. */
@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {

    private StandInAdServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port.
        server = StandInAdServer.start(0);
        context = RuntimeEnvironment.getApplication();
        EventTracker.getInstance(context).start();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetEventTracker();
        server.stop();
    }

    /** url, retryCount and state of each stored event */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        EventsDbHelper helper = new EventsDbHelper(context);
        // Reads through a separate helper opened on the same database and closes it afterwards, so
        // each poll sees the current rows.
        try (Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT url, retryCount, state FROM events", null)) {
            while (cursor.moveToNext()) {
                rows.add(cursor.getString(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2));
            }
        } finally {
            helper.close();
        }
        return rows;
    }

    @Test
    public void pixelIsSentAndItsRowGoesOnA200() throws Exception {
        EventTracker.getInstance(context).sendEvent(new Event(server.baseUrl() + "/px/ok"));

        TestSupport.idleUntil(() -> server.pixels().contains("/px/ok"));
        // The pixel is waited for first and then the empty table, because the row is only removed
        // after the reply is handled.
        TestSupport.idleUntil(() -> rows().isEmpty());
    }

    @Test
    public void failingPixelIsKeptForRetryWithItsCountRaised() throws Exception {
        String url = server.baseUrl() + "/px/fail-x";
        EventTracker.getInstance(context).sendEvent(new Event(url));

        TestSupport.idleUntil(() -> server.pixels().contains("/px/fail-x"));
        // Expected row: the URL, a retry count of 1, and the ERROR ordinal, joined with spaces as
        // rows() builds them.
        TestSupport.idleUntil(() -> rows().contains(url + " 1 " + Event.EventState.ERROR.ordinal()));
        assertEquals(1, rows().size());
    }

    @Test
    public void afterAStopAndAStartThePendingPixelsAreLoadedAndSent() throws Exception {
        // Stopping first means the inserted row can only be sent by the load that start runs.
        EventTracker.getInstance(context).stop();
        ContentValues row = new ContentValues();
        row.put("creationDate", System.currentTimeMillis());
        row.put("retryCount", 1);
        row.put("url", server.baseUrl() + "/px/pending");
        row.put("state", Event.EventState.ERROR.ordinal());
        EventsDbHelper helper = new EventsDbHelper(context);
        helper.getWritableDatabase().insert("events", null, row);
        helper.close();

        EventTracker.getInstance(context).start();
        TestSupport.idleUntil(() -> server.pixels().contains("/px/pending"));
    }
}
