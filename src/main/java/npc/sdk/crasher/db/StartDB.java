package npc.sdk.crasher.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import npc.sdk.crasher.CrashExceptionHandler;
import npc.sdk.crasher.proto.HttpSubmit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SQLite store of the submissions still to be sent to the collector (crash records and register
 * requests that could not be sent).
 */
public class StartDB extends SQLiteOpenHelper {
	private static final String DB_NAME = "npc_crash_submit.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE = "submit";
	private static final Object lock = new Object();

	/** Id of the row last given by getLastToSubmit; remove(-1) removes it. */
	private long lastId = -1;

	public StartDB(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, action TEXT NOT NULL, data TEXT NOT NULL, time INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** Keeps a register request (the JSON of CrashUtil.metaData). */
	public void store(String json) {
		store(new HttpSubmit("register", json));
	}

	public void store(HttpSubmit submit) {
		ContentValues values = new ContentValues();
		values.put("action", submit.getAction());
		values.put("data", String.valueOf(submit.getPostData()));
		values.put("time", System.currentTimeMillis());
		synchronized (lock) {
			try {
				getWritableDatabase().insert(TABLE, null, values);
			} finally {
				close();
			}
		}
	}

	/** The newest stored submission, or null when none is left. */
	public HttpSubmit getLastToSubmit() {
		synchronized (lock) {
			Cursor c = getReadableDatabase().query(TABLE, new String[] { "_id", "action", "data" }, null, null, null, null, "_id DESC", "1");
			try {
				if (!c.moveToFirst()) {
					lastId = -1;
					return null;
				}
				lastId = c.getLong(0);
				String data = c.getString(2);
				Object postData = data;
				try {
					postData = new JSONObject(data);
				} catch (JSONException e) {
					CrashExceptionHandler.reportException(e);
				}
				return new HttpSubmit(c.getString(1), postData);
			} finally {
				c.close();
				close();
			}
		}
	}

	/** Removes the row with this id; -1 removes the one last given by getLastToSubmit. */
	public void remove(int id) {
		long rowId = id == -1 ? lastId : id;
		if (rowId < 0) {
			return;
		}
		synchronized (lock) {
			try {
				getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(rowId) });
			} finally {
				close();
			}
		}
		if (rowId == lastId) {
			lastId = -1;
		}
	}
}
