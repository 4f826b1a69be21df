/*
 * Each add turns its params into JSON text, or null when params is null, and writes one row
 * through insert. takeEvents rebuilds LogEvents from the rows in id order, and remove deletes rows
 * by the id carried on each event, all inside one transaction.
 */
package net.talveren.android.tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import org.json.JSONObject;

/**
 * EventStore in the SQLite database analytics.db (the file start() looks for to tell a first
 * launch), one row per event with its payload as JSON text. The row id becomes the event's id.
 */
final class SqliteEventStore implements EventStore {
    private static final String TABLE = "events";

    private final SQLiteDatabase db;

    SqliteEventStore(Context context) {
        db = context.openOrCreateDatabase("analytics.db", Context.MODE_PRIVATE, null);
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row, so removing an old
        // batch by id can never delete a newer event.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " timestamp INTEGER NOT NULL, type TEXT NOT NULL, data TEXT)");
    }

    @Override
    public final void add(long timestamp, String type, Map<String, String> params) {
        // A null map leaves the data column NULL, which the schema allows; only timestamp and type
        // are NOT NULL.
        insert(timestamp, type, params == null ? null : new JSONObject(params).toString());
    }

    @Override
    public final void add(long timestamp, String type, JSONObject params) {
        insert(timestamp, type, params == null ? null : params.toString());
    }

    private void insert(long timestamp, String type, String data) {
        ContentValues values = new ContentValues();
        values.put("timestamp", timestamp);
        values.put("type", type);
        values.put("data", data);
        db.insert(TABLE, null, values);
    }

    @Override
    public final int count() {
        // queryNumEntries returns a long, which is narrowed to int here.
        return (int) DatabaseUtils.queryNumEntries(db, TABLE);
    }

    @Override
    public final boolean isEmpty() {
        return count() == 0;
    }

    /**
     * All stored events, oldest first. They stay stored until remove is called with them.
     */
    @Override
    public final LogEvent[] takeEvents() {
        // The cursor columns are read by position in the loop below (0 timestamp, 1 type, 2 data,
        // 3 id), so this array and those indices must change together; ordering by id gives
        // insertion order.
        Cursor cursor = db.query(TABLE, new String[] { "timestamp", "type", "data", "id" }, null,
                null, null, null, "id");
        try {
            // An empty table gives a zero-length array, not null.
            LogEvent[] events = new LogEvent[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                events[i] = new LogEvent(cursor.getLong(0), cursor.getString(1),
                        cursor.getString(2), cursor.getInt(3));
            }
            return events;
        } finally {
            cursor.close();
        }
    }

    @Override
    public final void remove(LogEvent[] events) {
        // If any delete throws, setTransactionSuccessful is skipped and endTransaction rolls back,
        // so the batch leaves as a whole or not at all; an id with no row deletes nothing.
        db.beginTransaction();
        try {
            for (LogEvent event : events) {
                db.delete(TABLE, "id = ?", new String[] { String.valueOf(event.id) });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
