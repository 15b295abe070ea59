package group.cottrell.android.forms.data.sql;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.Submission;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The forms database: forms (FormSql), their questions (QuestionSql), initial answers and
 * submissions (SubmissionSql). Every change that writes more than one row runs in a transaction.
 */
public class FormsSqlHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "Forms.db";

	/**
	 * FormSql.createTables writes the v10 layout directly; onUpgrade brings older layouts there.
	 */
	private static final int DATABASE_VERSION = 10;

	public FormsSqlHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		FormSql.createTables(db);
		QuestionSql.createTables(db);
		SubmissionSql.createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (oldVersion < 5) {
			FormSql.updateSchemaToV5(db);
		}
		if (oldVersion < 10) {
			FormSql.updateSchemaToV10(db);
		}
	}

	/**
	 * Deletes every row of every table.
	 */
	public synchronized void reset() {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			for (String table : new String[] { "Form", "Question", "QuestionItem", "QuestionAttribute", "InitialAnswer",
					"Submission", "Answer" }) {
				db.delete(table, null, null);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	public long[] getFormKeys() {
		return FormSql.getFormKeys(getReadableDatabase());
	}

	public Form getForm(long key, boolean loadModel) throws FormException {
		Form form = FormSql.getForm(getReadableDatabase(), key, loadModel);
		if (form == null) {
			throw new FormException("No form in SQL Form table for key " + Long.toString(key));
		}
		return form;
	}

	public void loadFormDefinition(Form form) throws FormException {
		FormSql.loadFormDefinition(getReadableDatabase(), form);
	}

	/**
	 * Writes the form with its questions and initial answers, all or nothing. On failure the form
	 * keeps no SQL key.
	 */
	public synchronized void addForm(Form form) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		boolean added = false;
		db.beginTransaction();
		try {
			FormSql.addForm(db, form);
			db.setTransactionSuccessful();
			added = true;
		} catch (RuntimeException e) {
			throw new FormException("Failed to write form '" + form.getTitle() + "' to SQLite", e);
		} finally {
			db.endTransaction();
			if (!added) {
				form.setSqlKey(-1);
			}
		}
	}

	public synchronized void markFormForDeletion(Form form) throws FormException {
		try {
			FormSql.markFormForDeletion(getWritableDatabase(), form);
		} catch (RuntimeException e) {
			throw new FormException("Failed to mark form '" + form.getTitle() + "' as deleted", e);
		}
	}

	public FormsSqlGarbageCollector createGarbageCollector() {
		return new FormsSqlGarbageCollector(getWritableDatabase());
	}

	public long[] getSubmissionKeys() {
		return SubmissionSql.getSubmissionKeys(getReadableDatabase());
	}

	public Submission getSubmission(long key, Context context) throws FormException {
		return SubmissionSql.getSubmission(getReadableDatabase(), key, context);
	}

	/**
	 * Writes a new submission and its answers, and gives the submission its key.
	 */
	public synchronized void addSubmission(Submission submission) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		boolean added = false;
		db.beginTransaction();
		try {
			SubmissionSql.addSubmission(db, submission);
			db.setTransactionSuccessful();
			added = true;
		} catch (RuntimeException e) {
			throw new FormException("Failed to write submission to SQLite", e);
		} finally {
			db.endTransaction();
			if (!added) {
				submission.setSqlKey(-1);
			}
		}
	}

	/**
	 * Replaces the stored copy of old with updated, which takes over old's key.
	 */
	public synchronized void updateSubmission(Submission old, Submission updated) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			SubmissionSql.updateSubmission(db, old, updated);
			db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw new FormException("Failed to update submission in SQLite", e);
		} finally {
			db.endTransaction();
		}
	}

	public synchronized void deleteSubmission(Submission submission) throws FormException {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			SubmissionSql.deleteSubmission(db, submission);
			db.setTransactionSuccessful();
		} catch (RuntimeException e) {
			throw new FormException("Failed to delete submission from SQLite", e);
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Stores the submission's state, dates and last error, leaving its answers as they are.
	 */
	public synchronized void updateSubmissionUploadStatus(Submission submission, Context context) throws FormException {
		try {
			SubmissionSql.updateSubmissionStatus(getWritableDatabase(), submission);
		} catch (RuntimeException e) {
			throw new FormException("Failed to update submission upload status in SQLite", e);
		}
	}

	/**
	 * @return the distinct values of the column over every row of the table, in order
	 */
	static long[] getAllKeys(SQLiteDatabase db, String table, String keyColumn) {
		String[] columns = { keyColumn };
		Cursor cursor = db.query(true, table, columns, null, null, null, null, keyColumn, null);
		try {
			long[] keys = new long[cursor.getCount()];
			int i = 0;
			while (cursor.moveToNext()) {
				keys[i++] = cursor.getLong(0);
			}
			return keys;
		} finally {
			cursor.close();
		}
	}

	/**
	 * @return the keys as an SQL list, e.g. "(1,2,3)"
	 */
	static String whereClauseList(long[] keys) {
		StringBuilder list = new StringBuilder("(");
		for (int i = 0; i < keys.length; i++) {
			if (i > 0) {
				list.append(',');
			}
			list.append(keys[i]);
		}
		return list.append(')').toString();
	}

	/**
	 * @return each row's key mapped to the value of its owner column (rows whose owner is NULL are left
	 * out)
	 */
	static Map<Long, Long> mapKeys(SQLiteDatabase db, String table, String keyColumn, String ownerColumn) {
		Map<Long, Long> map = new HashMap<Long, Long>();
		String[] columns = { keyColumn, ownerColumn };
		Cursor cursor = db.query(table, columns, null, null, null, null, null);
		try {
			while (cursor.moveToNext()) {
				if (!cursor.isNull(1)) {
					map.put(cursor.getLong(0), cursor.getLong(1));
				}
			}
		} finally {
			cursor.close();
		}
		return map;
	}

	/**
	 * Deletes the rows of the map whose owner is not among the live owner keys. Rows added after the map
	 * was taken are not in it, so they are kept.
	 *
	 * @return the number of rows deleted
	 */
	static int deleteOrphans(SQLiteDatabase db, String table, Map<Long, Long> keysToOwnerKey, long[] liveOwnerKeys) {
		if (keysToOwnerKey == null || liveOwnerKeys == null) {
			return 0;
		}
		long[] live = liveOwnerKeys.clone();
		Arrays.sort(live);
		int count = 0;
		db.beginTransaction();
		try {
			for (Map.Entry<Long, Long> entry : keysToOwnerKey.entrySet()) {
				if (Arrays.binarySearch(live, entry.getValue()) < 0) {
					String[] whereArgs = { Long.toString(entry.getKey()) };
					count += db.delete(table, "Key=?", whereArgs);
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}
}
