/*
 * Creates and versions the SQLite events store through SQLiteOpenHelper. onCreate builds the table
 * from the schema script when the database is first created, and onUpgrade replaces the table when
 * the version constant is raised.
 */
package tv.melsadex.sdk.adServer.events.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Backs the "melsadex" database, whose single events table holds queued event URLs with their send
 * state.
 */
public class EventsDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "EventsDbHelper";

    private static final String EVENTS_DATABASE_NAME = "melsadex";
    /**
     * Raising this number runs onUpgrade on existing installs, which drops the events table and
     * every queued row in it.
     */
    private static final int EVENTS_DATABASE_VERSION = 1;

    public static final String ID_FIELD         = "_id";
    public static final String URL_FIELD        = "url";
    public static final String CREATION_DATE_FIELD  = "creationDate";
    public static final String LAST_SENDING_FIELD  = "lastSending";
    public static final String RETRY_COUNT_FIELD  = "retryCount";
    public static final String STATE_FIELD     = "state";

    public static final String EVENTS_TABLE     = "events";
    /**
     * Only url and creationDate must be supplied on insert. lastSending, retryCount and state
     * start at 0, and _id is assigned by AUTOINCREMENT.
     */
    private static final String EVENTS_DATABASE_CREATE_SCRIPT = "create table "
            + EVENTS_TABLE + "( "
            + ID_FIELD + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + URL_FIELD + " TEXT NOT NULL,"
            + CREATION_DATE_FIELD + " INTEGER NOT NULL,"
            + LAST_SENDING_FIELD + " INTEGER DEFAULT 0,"
            + RETRY_COUNT_FIELD  + " INTEGER DEFAULT 0, "
            + STATE_FIELD  + " INTEGER DEFAULT 0);";

    public EventsDbHelper(Context context) {
        super(context, EVENTS_DATABASE_NAME , null, EVENTS_DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(EVENTS_DATABASE_CREATE_SCRIPT);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        MelsadexLog.v(TAG, "Upgrading events db from version " + oldVersion
                + " to " + newVersion);

        // Nothing is migrated: queued events are discarded and the table is rebuilt empty from the
        // current script.
        db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE);
        onCreate(db);

    }

    @Override
    public synchronized void close() {
        super.close();
    }

}
