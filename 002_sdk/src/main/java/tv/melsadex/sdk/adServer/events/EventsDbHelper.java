package tv.melsadex.sdk.adServer.events;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import tv.melsadex.sdk.publisher.MelsadexLog;

/**
 * Handles the creation of the underlying SQLite DB for storing not-reported events.
 *
 */
public class EventsDbHelper extends SQLiteOpenHelper {

	private static final String TAG = "EventsDbHelper";

	/**
	 * Database Name
	 */
	private static final String EVENTS_DATABASE_NAME = "melsadex";
	/**
	 * Database version
	 */
	private static final int EVENTS_DATABASE_VERSION = 1;

	/**
	 * Creation Date column
	 */
	public static final String CREATION_DATE_FIELD = "creationDate";
	/**
	 * Event ID column
	 */
	public static final String ID_FIELD = "_id";
	/**
	 * Event URL column
	 */
	public static final String URL_FIELD = "url";
	/**
	 * Last sending column
	 */
	public static final String LAST_SENDING_FIELD = "lastSending";
	/**
	 * Retry Count column
	 */
	public static final String RETRY_COUNT_FIELD = "retryCount";
	/**
	 * State column
	 */
	public static final String STATE_FIELD = "state";

	/**
	 * Database table name
	 */
	public static final String EVENTS_TABLE = "events";
	/**
	 * Database create script
	 */
	private static final String EVENTS_DATABASE_CREATE_SCRIPT = "create table "
			+ EVENTS_TABLE
			+ "( "
			+ ID_FIELD
			+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ URL_FIELD
			+ " TEXT NOT NULL,"
			+ CREATION_DATE_FIELD
			+ " INTEGER NOT NULL,"
			+ LAST_SENDING_FIELD + " INTEGER DEFAULT 0," + RETRY_COUNT_FIELD
			+ " INTEGER DEFAULT 0, " + STATE_FIELD + " INTEGER DEFAULT 0);";

	/**
	 * Constructor
	 */
	public EventsDbHelper(Context context) {
		// Opens or creates the database file "melsadex" at version 1.
		super(context, EVENTS_DATABASE_NAME, null, EVENTS_DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(EVENTS_DATABASE_CREATE_SCRIPT);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		MelsadexLog.v(TAG, "Upgrading events db from version " + oldVersion + " to " + newVersion);
		// Any upgrade drops the table, so raising EVENTS_DATABASE_VERSION discards all events not
		// yet reported.
		db.execSQL("DROP TABLE IF EXISTS " + EVENTS_TABLE);
		onCreate(db);
	}

	@Override
	public synchronized void close() {
		super.close();
	}
}
