/*
 * Keeps the downloaded resources in one SQLite table whose Identifier column is UNIQUE, so storing
 * a resource again replaces its earlier row. The four data methods are synchronized on the helper,
 * so reads, writes and deletes from different threads run one at a time. getResources turns rows
 * into Resource objects that carry their row key. updateResource writes one Resource and sets its
 * key from the new row. deleteRemovedResources and reset remove rows without touching the table
 * itself.
 */
package group.cottrell.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceException;

import java.util.Set;

/**
 * The resources database: one Resource row per downloaded resource, unique by identifier.
 */
public class ResourcesSqlHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Resources.db";
	private static final int DATABASE_VERSION = 1;

	public ResourcesSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//@formatter:off
		db.execSQL("CREATE TABLE Resource (" +
				"Key                 INTEGER PRIMARY KEY, " +
				"ServerId            INTEGER, " +
				"Identifier          TEXT UNIQUE, " +
				"Version             INTEGER, " +
				"ContentMD5          TEXT, " +
				"MimeType            TEXT, " +
				"GeneratedContentMD5 TEXT, " +
				"GeneratedMimeType   TEXT, " +
				"Description         TEXT)");
		//@formatter:on
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return every stored resource, with its key; empty if none or on a read failure
	 */
	public synchronized Resource[] getResources() {
		try {
			Cursor cursor = getReadableDatabase().query("Resource", null, null, null, null, null, "Key");
			try {
				// The array is sized from getCount before iterating, so the loop fills every slot
				// and none is left null.
				Resource[] resources = new Resource[cursor.getCount()];
				int i = 0;
				while (cursor.moveToNext()) {
					// The query fetches all columns (null projection), so each value is looked up
					// by column name rather than by position.
					Resource resource = new Resource(cursor.getLong(cursor.getColumnIndex("ServerId")),
							cursor.getString(cursor.getColumnIndex("Identifier")),
							cursor.getInt(cursor.getColumnIndex("Version")),
							cursor.getString(cursor.getColumnIndex("ContentMD5")),
							cursor.getString(cursor.getColumnIndex("MimeType")),
							cursor.getString(cursor.getColumnIndex("GeneratedContentMD5")),
							cursor.getString(cursor.getColumnIndex("GeneratedMimeType")),
							cursor.getString(cursor.getColumnIndex("Description")));
					resource.setSqlKey(cursor.getLong(cursor.getColumnIndex("Key")));
					resources[i++] = resource;
				}
				return resources;
			} finally {
				cursor.close();
			}
		} catch (RuntimeException e) {
			// Any runtime failure, such as a database that cannot be opened, is logged and turned
			// into an empty array, so callers get no resources instead of an exception.
			FormsLog.logErrorLocally("ResourcesSqlHelper", "getResources", e);
			return new Resource[0];
		}
	}

	/**
	 * Stores the resource, replacing the row of the same identifier, and gives it its key.
	 */
	public synchronized void updateResource(Resource resource) throws ResourceException {
		ContentValues row = new ContentValues();
		row.put("ServerId", resource.getServerId());
		row.put("Identifier", resource.getIdentifier());
		row.put("Version", resource.getVersion());
		row.put("ContentMD5", resource.getContentMD5());
		row.put("MimeType", resource.getMimeType());
		row.put("GeneratedContentMD5", resource.getGeneratedContentMD5());
		row.put("GeneratedMimeType", resource.getGeneratedMimeType());
		row.put("Description", resource.getDescription());
		long key;
		try {
			// replace performs an insert-or-replace: a row with the same Identifier is deleted and
			// a new row is inserted, which may have a different Key, hence setting the key on the
			// resource afterwards.
			key = getWritableDatabase().replace("Resource", null, row);
		} catch (RuntimeException e) {
			throw new ResourceException("Failed to store resource '" + resource.getIdentifier() + "'", e);
		}
		// replace reports failure by returning -1 rather than throwing, so both failure paths end
		// in a ResourceException.
		if (key == -1) {
			throw new ResourceException("Failed to store resource '" + resource.getIdentifier() + "'");
		}
		resource.setSqlKey(key);
	}

	/**
	 * Deletes the rows whose identifier is not among those kept.
	 */
	public synchronized void deleteRemovedResources(Set<String> keepIdentifiers) {
		SQLiteDatabase db = getWritableDatabase();
		String[] columns = { "Identifier" };
		// Example: stored identifiers a, b and c with keepIdentifiers {a, c} leave only the rows
		// for a and c.
		Cursor cursor = db.query("Resource", columns, null, null, null, null, null);
		// All the deletes commit together when the loop completes; if one throws, endTransaction
		// rolls every delete back.
		db.beginTransaction();
		try {
			while (cursor.moveToNext()) {
				String identifier = cursor.getString(0);
				if (!keepIdentifiers.contains(identifier)) {
					String[] whereArgs = { identifier };
					db.delete("Resource", "Identifier=?", whereArgs);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			cursor.close();
			db.endTransaction();
		}
	}

	public synchronized void reset() {
		// Deletes every row but keeps the table, so the next updateResource inserts into an empty
		// table.
		getWritableDatabase().delete("Resource", null, null);
	}
}
