package panda0.natalia.crasher.android.record;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Key-to-value tables in the app's SQLite database. useTable picks (and makes, if needed) the table that the
 * other calls work on; store replaces a key's value in place, so getAllKVRecord keeps the order in which keys
 * were first stored.
 */
public class KeyValueDB extends SQLiteOpenHelper {
    public static final String DB_NAME = "keyvalue.db";
    private static KeyValueDB instance;
    private String table = "KeyValue";

    private KeyValueDB(Context context) {
        super(context, DB_NAME, null, 1);
    }

    public static synchronized KeyValueDB getInstance(Context context) {
        if (instance == null) {
            instance = new KeyValueDB(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Picks the table the other calls use; its name is one of the platform's own, not a value. */
    public synchronized void useTable(String name) {
        getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + name
                + " (k TEXT PRIMARY KEY NOT NULL, v TEXT)");
        table = name;
    }

    public synchronized KVRecord getKVRecord(String key) {
        Cursor c = getReadableDatabase().query(table, new String[] { "k", "v" }, "k = ?", new String[] { key },
                null, null, null);
        try {
            return c.moveToFirst() ? new KVRecord(c.getString(0), c.getString(1)) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void store(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("v", value);
        if (db.update(table, cv, "k = ?", new String[] { key }) == 0) {
            cv.put("k", key);
            db.insertOrThrow(table, null, cv);
        }
    }

    public synchronized List<KVRecord> getAllKVRecord() {
        List<KVRecord> list = new ArrayList<KVRecord>();
        Cursor c = getReadableDatabase().query(table, new String[] { "k", "v" }, null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                list.add(new KVRecord(c.getString(0), c.getString(1)));
            }
        } finally {
            c.close();
        }
        return list;
    }
}
