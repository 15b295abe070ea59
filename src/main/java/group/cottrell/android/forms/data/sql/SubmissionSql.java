/*
 * Static SQLite helpers for submissions and form initial answers, each working on a database
 * handle the caller passes in. A submission is one Submission row plus Answer rows linked by
 * SubmissionKey; answer attributes are stored as JSON text and dates as milliseconds.
 * updateSubmission rewrites the Submission row in place and replaces all of its Answer rows.
 * updateSubmissionStatus touches only state, times and last error. Initial answers are rows linked
 * to both a form and a question key. garbageCollectAnswers uses the key maps and live-key lists
 * built through FormsSqlHelper to drop answer rows whose owner is gone.
 */
package group.cottrell.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.InitialAnswers;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * SQLite methods for {@link Submission}s (a Submission row with one Answer row per stored value) and
 * for the initial answers of forms (InitialAnswer rows, each tied to the question its path names).
 */
final class SubmissionSql {

	/**
	 * Gson needs the generic type captured by this TypeToken subclass to decode Attributes JSON
	 * into a HashMap of strings rather than an untyped map.
	 */
	private static final Type ATTRIBUTES_TYPE = new TypeToken<HashMap<String, String>>() {
	}.getType();

	private SubmissionSql() {
	}

	static void createTables(SQLiteDatabase db) {
		//@formatter:off
		db.execSQL("CREATE TABLE Submission (" +
				"Key         INTEGER PRIMARY KEY, " +
				"FormKey     INTEGER, " +
				"State       TEXT, " +
				"LastUpdate  TIMESTAMP, " +
				"SubmittedAt TIMESTAMP, " +
				"Description TEXT, " +
				"IdToServer  TEXT, " +
				"LastError   TEXT)");
		db.execSQL("CREATE TABLE Answer (" +
				"Key           INTEGER PRIMARY KEY, " +
				"SubmissionKey INTEGER, " +
				"Path          TEXT, " +
				"Value         TEXT, " +
				"Attributes    TEXT)");
		// Lets getSubmission, updateSubmission and deleteSubmission find a submission's Answer
		// rows by SubmissionKey without scanning the table.
		db.execSQL("CREATE INDEX AnswerSubmissionKey ON Answer (SubmissionKey)");
		db.execSQL("CREATE TABLE InitialAnswer (" +
				"Key         INTEGER PRIMARY KEY, " +
				"FormKey     INTEGER, " +
				"QuestionKey INTEGER, " +
				"Path        TEXT, " +
				"Value       TEXT)");
		// Lets readInitialAnswers find a form's initial answers by FormKey without scanning the
		// table.
		db.execSQL("CREATE INDEX InitialAnswerFormKey ON InitialAnswer (FormKey)");
		//@formatter:on
	}

	/**
	 * @return the form's initial answers, or null if it has none
	 */
	static InitialAnswers readInitialAnswers(SQLiteDatabase db, Form form) throws FormException {
		String[] columns = { "Path", "Value" };
		String[] whereArgs = { Long.toString(form.getSqlKey()) };
		// Ordering by Key returns the answers in the order writeInitialAnswers inserted them.
		Cursor cursor = db.query("InitialAnswer", columns, "FormKey=?", whereArgs, null, null, "Key");
		try {
			if (cursor.getCount() == 0) {
				return null;
			}
			InitialAnswers initialAnswers = new InitialAnswers(form.getModelName(), false);
			while (cursor.moveToNext()) {
				initialAnswers.add(cursor.getString(0), cursor.getString(1));
			}
			return initialAnswers;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writes the initial answers of a form whose questions are already written. A path that names no
	 * question of the form could never be applied, so it is logged and left out.
	 */
	static void writeInitialAnswers(SQLiteDatabase db, Form form) throws FormException {
		InitialAnswers initialAnswers = form.getInitialAnswers();
		if (initialAnswers == null) {
			return;
		}
		for (Map.Entry<String, String> entry : initialAnswers.getAnswers().entrySet()) {
			long questionKey;
			try {
				// getQuestion throws FormException for a path that names no question, and
				// getSqlKey asserts the question has a key, which is why the questions must be
				// written first.
				questionKey = form.getQuestion(entry.getKey()).getSqlKey();
			} catch (FormException e) {
				FormsLog.logErrorLocally("SubmissionSql", "writeInitialAnswers", e);
				continue;
			}
			ContentValues row = new ContentValues();
			row.put("FormKey", form.getSqlKey());
			row.put("QuestionKey", questionKey);
			row.put("Path", entry.getKey());
			row.put("Value", entry.getValue());
			// Unlike an unknown path, a failed insert stops the whole write by throwing.
			if (db.insert("InitialAnswer", null, row) == -1) {
				throw new FormException("Failed to write initial answer '" + entry.getKey() + "' to SQL InitialAnswer table");
			}
		}
	}

	static long[] getFormKeysOfSubmissions(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Submission", "FormKey");
	}

	static long[] getSubmissionKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Submission", "Key");
	}

	static Map<Long, Long> mapAnswerKeysToSubmissionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "Answer", "Key", "SubmissionKey");
	}

	static Map<Long, Long> mapInitialAnswerKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "InitialAnswer", "Key", "QuestionKey");
	}

	/**
	 * Deletes answers whose submission is gone and initial answers whose question is gone.
	 */
	static void garbageCollectAnswers(SQLiteDatabase db, Map<Long, Long> answerKeysToSubmissionKey,
			long[] liveSubmissionKeys, Map<Long, Long> initialAnswerKeysToQuestionKey, long[] liveQuestionKeys) {
		// The log message reports the two returned counts and is skipped when both are zero.
		int answers = FormsSqlHelper.deleteOrphans(db, "Answer", answerKeysToSubmissionKey, liveSubmissionKeys);
		int initialAnswers = FormsSqlHelper.deleteOrphans(db, "InitialAnswer", initialAnswerKeysToQuestionKey,
				liveQuestionKeys);
		if (answers + initialAnswers != 0) {
			FormsLog.logInfo("SubmissionSql", Integer.toString(answers) + " answers and " + Integer.toString(initialAnswers)
					+ " initial answers garbage collected.");
		}
	}

	/**
	 * Reads a submission. Its form is the FormStore's own object, live or deleted.
	 */
	static Submission getSubmission(SQLiteDatabase db, long key, Context context) throws FormException {
		String[] whereArgs = { Long.toString(key) };
		// A null projection fetches every column, so each value below is found by column name.
		Cursor cursor = db.query("Submission", null, "Key=?", whereArgs, null, null, null);
		long formKey;
		Submission.State state;
		Date lastUpdate;
		Date submittedAt;
		String description;
		String idToServer;
		String lastError;
		try {
			if (!cursor.moveToFirst()) {
				throw new FormException("No submission in SQL Submission table for key " + Long.toString(key));
			}
			formKey = cursor.getLong(cursor.getColumnIndex("FormKey"));
			String stateName = cursor.getString(cursor.getColumnIndex("State"));
			// valueOf throws for a name outside the enum and for a null State; both cases become a
			// FormException.
			try {
				state = Submission.State.valueOf(stateName);
			} catch (RuntimeException e) {
				throw new FormException("Unknown submission state '" + stateName + "' for key " + Long.toString(key));
			}
			lastUpdate = readDate(cursor, "LastUpdate");
			submittedAt = readDate(cursor, "SubmittedAt");
			description = cursor.getString(cursor.getColumnIndex("Description"));
			idToServer = cursor.getString(cursor.getColumnIndex("IdToServer"));
			lastError = cursor.getString(cursor.getColumnIndex("LastError"));
		} finally {
			// The cursor is closed before the variable is reused for the Answer query.
			cursor.close();
		}

		Vector<Submission.AnswerRecord> records = new Vector<Submission.AnswerRecord>();
		String[] columns = { "Path", "Value", "Attributes" };
		// whereArgs still holds the submission key, so it selects this submission's Answer rows,
		// ordered by Key to keep the order they were written in.
		cursor = db.query("Answer", columns, "SubmissionKey=?", whereArgs, null, null, "Key");
		try {
			while (cursor.moveToNext()) {
				records.add(new Submission.AnswerRecord(cursor.getString(0), cursor.getString(1),
						readAttributes(cursor.getString(2))));
			}
		} finally {
			cursor.close();
		}

		Form form = FormStore.getInstance().getForm(formKey);
		return Submission.load(form, context, key, idToServer, state, lastUpdate, submittedAt, description, lastError,
				records);
	}

	static void addSubmission(SQLiteDatabase db, Submission submission) throws FormException {
		// The Submission row is inserted first because its new Key becomes the SubmissionKey of
		// every Answer row that writeAnswers inserts.
		long key = db.insert("Submission", null, submissionRow(submission));
		if (key == -1) {
			throw new FormException("Failed to write submission to SQL Submission table");
		}
		submission.setSqlKey(key);
		writeAnswers(db, key, submission);
	}

	/**
	 * The row keeps old's key, and updated takes it.
	 */
	static void updateSubmission(SQLiteDatabase db, Submission old, Submission updated) throws FormException {
		long key = old.getSqlKey();
		String[] whereArgs = { Long.toString(key) };
		// update returns the number of changed rows; anything other than 1 means no row has this
		// key.
		if (db.update("Submission", submissionRow(updated), "Key=?", whereArgs) != 1) {
			throw new FormException("No submission in SQL Submission table for key " + Long.toString(key));
		}
		// Removing all old Answer rows before writeAnswers makes the stored answers match the
		// records of updated exactly, with none left over from old.
		db.delete("Answer", "SubmissionKey=?", whereArgs);
		updated.setSqlKey(key);
		writeAnswers(db, key, updated);
	}

	static void deleteSubmission(SQLiteDatabase db, Submission submission) throws FormException {
		String[] whereArgs = { Long.toString(submission.getSqlKey()) };
		// Only the Submission row must exist; its Answer rows are deleted afterwards, and finding
		// none there is not an error.
		if (db.delete("Submission", "Key=?", whereArgs) != 1) {
			throw new FormException("No submission in SQL Submission table for key " + whereArgs[0]);
		}
		db.delete("Answer", "SubmissionKey=?", whereArgs);
	}

	/**
	 * Writes only state, times and last error, leaving FormKey, Description, IdToServer and the
	 * Answer rows unchanged.
	 */
	static void updateSubmissionStatus(SQLiteDatabase db, Submission submission) throws FormException {
		String[] whereArgs = { Long.toString(submission.getSqlKey()) };
		ContentValues row = new ContentValues();
		row.put("State", submission.getState().name());
		row.put("LastUpdate", time(submission.getLastUpdate()));
		row.put("SubmittedAt", time(submission.getSubmittedAt()));
		row.put("LastError", submission.getLastError());
		if (db.update("Submission", row, "Key=?", whereArgs) != 1) {
			throw new FormException("No submission in SQL Submission table for key " + whereArgs[0]);
		}
	}

	/**
	 * Shared by addSubmission and updateSubmission so both write the same columns; the
	 * submission's form must already have a key.
	 */
	private static ContentValues submissionRow(Submission submission) {
		ContentValues row = new ContentValues();
		row.put("FormKey", submission.getForm().getSqlKey());
		row.put("State", submission.getState().name());
		row.put("LastUpdate", time(submission.getLastUpdate()));
		row.put("SubmittedAt", time(submission.getSubmittedAt()));
		row.put("Description", submission.getDescription());
		row.put("IdToServer", submission.getIdToServer());
		row.put("LastError", submission.getLastError());
		return row;
	}

	private static void writeAnswers(SQLiteDatabase db, long submissionKey, Submission submission) throws FormException {
		Gson gson = new Gson();
		for (Submission.AnswerRecord record : submission.getAnswerRecords()) {
			ContentValues row = new ContentValues();
			row.put("SubmissionKey", submissionKey);
			row.put("Path", record.path);
			row.put("Value", record.value);
			// Null attributes stay SQL NULL, which readAttributes maps back to null without
			// parsing.
			row.put("Attributes", (record.attributes == null) ? null : gson.toJson(record.attributes));
			if (db.insert("Answer", null, row) == -1) {
				throw new FormException("Failed to write answer '" + record.path + "' to SQL Answer table");
			}
		}
	}

	/**
	 * Malformed JSON is logged and read as null, so one bad row does not stop a submission from
	 * loading.
	 */
	private static HashMap<String, String> readAttributes(String json) {
		if (json == null) {
			return null;
		}
		try {
			return new Gson().fromJson(json, ATTRIBUTES_TYPE);
		} catch (JsonParseException e) {
			FormsLog.logErrorLocally("SubmissionSql", "readAttributes", e);
			return null;
		}
	}

	/**
	 * Dates are stored as milliseconds since the epoch: new Date(1000) is written as 1000, and
	 * readDate turns 1000 back into the same instant.
	 */
	private static Long time(Date date) {
		return (date == null) ? null : date.getTime();
	}

	private static Date readDate(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// isNull is checked first, so a NULL column gives a null Date rather than whatever getLong
		// returns for NULL.
		return cursor.isNull(index) ? null : new Date(cursor.getLong(index));
	}
}
