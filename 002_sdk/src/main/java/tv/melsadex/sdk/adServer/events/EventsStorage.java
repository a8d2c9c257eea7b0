/*
 * Persists ad-server tracking events in an SQLite "events" table and feeds them to a network
 * delivery queue. Events passed to asyncStoreEvent wait on an in-memory serialization queue. The
 * writer built in start drains that queue through syncStoreEvent, and only after a successful
 * insert does it hand the event to the shared priority delivery queue. Every insert, query,
 * update, delete and the close run under dbLock. The database handle exists only between start and
 * stop, so the sync methods must be called inside that window.
 */
package tv.melsadex.sdk.adServer.events;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import tv.melsadex.sdk.publisher.MelsadexLog;
import tv.melsadex.sdk.util.TimeMeasure;

/**
 * Concrete implementation of the {@link EventsStorageInterface}
 */

public class EventsStorage implements EventsStorageInterface{
    private final static String TAG = "EventsStorage";
    Context ctx;
    private SQLiteDatabase database;
    private EventsDbHelper eventsDao;
    AsyncStorageWriter writer;
    /**
     * Shared with the network sender passed to the constructor; this class adds only events whose
     * insert succeeded.
     */
    PriorityBlockingQueue<Event> eventsDeliveryQueue;
    /**
     * Unbounded, so put never waits for space; the writer thread created in start consumes it.
     */
    BlockingQueue<Event> eventsSerializationQueue = new LinkedBlockingQueue<>();



    /**
     * Serializes all use of database, so stop cannot close the handle while a statement is running
     * on it.
     */
    private Object dbLock = new Object();


    /**
     * Only creates the helper; the database itself is opened later by start.
     */
    public EventsStorage(Context ctx, PriorityBlockingQueue<Event> networkDeliveryQueue){
        this.ctx = ctx;
        eventsDeliveryQueue = networkDeliveryQueue;
        eventsDao = new EventsDbHelper(ctx);
    }

    @Override
    public void asyncStoreEvent(Event event){
        try {
            // The caller returns at once; the writer thread performs the insert later.
            eventsSerializationQueue.put(event);
        } catch (InterruptedException e) {
            MelsadexLog.e(TAG,"Exception while enqueueing write operation: "+e.getMessage());
            // Restores the interrupt flag cleared by the caught exception so the caller's thread
            // still sees it; the event is not queued in this case.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public boolean syncStoreEvent(Event event){
        ContentValues values = new ContentValues();
        values.put("creationDate",event.getCreationDate().getTime());
        values.put("retryCount",event.getFailureCount());
        Date lastSendingDate = event.getLastSending();
        // lastSending is left out of the row when the event has never been sent.
        if(lastSendingDate != null){
            values.put("lastSending",lastSendingDate.getTime());
        }
        values.put("url",event.getUrl());
        // Stored as the enum ordinal, which syncGetPendingEvents filters on and decodes.
        values.put("state", event.getState().ordinal());

        long id;
        synchronized (dbLock) {
            TimeMeasure tm = TimeMeasure.start();
            // insert returns -1 on failure; that id is stored on the event, and
            // syncUpdateFailedEvent later treats -1 as a row that was never written.
            id=database.insert("events",null,values);
            tm.log("syncStoreEvent took ");
            event.setId(id);
        }
        return id > -1;
    }


    @Override
    public List<Event> syncGetPendingEvents(){
        List<Event> rval = new ArrayList<>();
        String[] columns = new String[]{
                "_id",
                "creationDate",
                "url",
                "lastSending",
                "retryCount",
                "state"
        };
        Cursor cursor = null;
        try {
            TimeMeasure tm = TimeMeasure.start();
            synchronized (dbLock) {
                // Only rows whose state equals the ERROR ordinal are returned; the timer started
                // before the lock, so its log includes time spent waiting for it.
                cursor = database.query(true, "events", columns,  "state = " + Event.EventState.ERROR.ordinal(), null, null, null, null, null);
                // On an empty cursor moveToFirst leaves it after the last row, so the loop is
                // skipped and an empty list is returned, not null.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    Event event = new Event(Event.EventSourceType.PERSISTENT_QUEUE);
                    event.setCreationDate(new Date(cursor.getLong(cursor.getColumnIndex("creationDate"))));
                    event.setFailureCount(cursor.getInt(cursor.getColumnIndex("retryCount")));
                    event.setUrl(cursor.getString(cursor.getColumnIndex("url")));
                    event.setLastSending(new Date(cursor.getLong(cursor.getColumnIndex("lastSending"))));
                    event.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                    // A stored 0 maps to ERROR and any other value to SENDING_FIRST_TIME.
                    event.setState(cursor.getInt(cursor.getColumnIndex("state")) == 0 ? Event.EventState.ERROR : Event.EventState.SENDING_FIRST_TIME);
                    rval.add(event);
                }
            }
            tm.log("syncGetPendingEvents took ");
        }finally{
            if(cursor != null) {
                cursor.close();
            }
        }
        return rval;
    }

    @Override
    public int syncUpdateFailedEvent(Event failedEvent){
        Long id = failedEvent.getId();

        // -1 is the id syncStoreEvent sets when the insert fails, so there is no row to update.
        if(id == -1){
            return 0;
        }

        // Updates the in-memory event as well as the row. For example, a failure count of 2
        // becomes 3 in both places, and lastSending becomes now.
        failedEvent.setState(Event.EventState.ERROR);
        failedEvent.setFailureCount(failedEvent.getFailureCount() + 1);
        failedEvent.setLastSending(new Date());

        ContentValues values = new ContentValues();

        values.put("retryCount",failedEvent.getFailureCount());
        Date lastSendingDate = failedEvent.getLastSending();
        if(lastSendingDate != null){
            values.put("lastSending",lastSendingDate.getTime());
        }
        values.put("state",Event.EventState.ERROR.ordinal());

        String []  whereArgs = new String[1];
        String whereClause = " _id=?";
        whereArgs[0]=id.toString();
        synchronized (dbLock) {
            // Returns the number of rows matched by id, 0 if that row is already gone.
            return database.update("events", values, whereClause, whereArgs);
        }
    }


    @Override
    public int syncDeleteEvents(List<Event> successfullSentEvent){
        int count = successfullSentEvent.size();

        int idx=0;
        String[] whereArgs = new String[count];
        StringBuilder whereClause = new StringBuilder();
        // For three events this builds " _id in (?,?,?)" with their ids as bound arguments; a
        // comma follows a marker only while idx is below count, so none trails.
        whereClause.append(" _id in (");
        for(Event ev : successfullSentEvent){
            Long id = ev.getId();
            whereArgs[idx++]= id.toString();
            whereClause.append('?');
            if(idx < count ){
                whereClause.append(',');
            }
        }
        whereClause.append(')');

        synchronized (dbLock) {
            return database.delete("events", whereClause.toString(), whereArgs);
        }
    }

    @Override
    public int syncMarkEventsAsErrored() {
        synchronized (dbLock) {
            ContentValues values = new ContentValues();
            values.put("state", Event.EventState.ERROR.ordinal());

            // With no where clause every row is set to ERROR whatever its state, making all of
            // them visible to syncGetPendingEvents.
            return database.update("events", values, null, null);
        }
    }

    @Override
    public void stop(){
        // Also covers a second stop or a stop before start, when writer is still null.
        if(!isRunning()){
            return;
        }
        // The writer is stopped before the database is closed.
        writer.stop();
        synchronized (dbLock) {
            if (database != null) {
                database.close();
                database = null;
            }
        }
    }

    @Override
    public void start(){
        // Opened before the writer is built, so its callbacks find a handle when they run.
        database = eventsDao.getWritableDatabase();
        writer = new AsyncStorageWriter(eventsSerializationQueue) {
            @Override
            public boolean writeEvent(Event event) {
                boolean succeed = syncStoreEvent(event);
                if(succeed){
                    // Queued only after the row exists, so a delivered event carries its database
                    // id; put never blocks on this unbounded queue.
                    eventsDeliveryQueue.put(event);
                }
                return succeed;
            }
            @Override
            public void eventsCleansing() {
                TimeMeasure tm = TimeMeasure.start();
                // Runs when the writer invokes it; it resets every stored row to ERROR and logs
                // how many changed.
                int recoveredEvents = syncMarkEventsAsErrored();
                tm.log("Cleansing took ");
                MelsadexLog.d(TAG,"Cleansing recovered "+recoveredEvents+" events");
            }
        };
    }

    @Override
    public boolean isRunning(){
        // Running needs both a live writer and an open database; if either is missing, stop
        // returns without doing anything.
        return (writer!=null && writer.isRunning()) && (database != null);
    }



}
