package group.cottrell.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.answers.InitialAnswers;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.util.Utils;

import java.util.Date;
import java.util.Vector;

/**
 * SQLite methods for a {@link Form}.
 */
public class FormSql {

	/**
	 * Create necessary FormSql tables. The main Form table.
	 * 
	 * @param db Database to use.
	 */
	static void createTables(SQLiteDatabase db) {
		// New databases get the v10 layout directly and skip the updateSchemaTo steps. This
		// statement must therefore contain every column those upgrades add.
		db.execSQL(createV10FormTableSql());
	}

	/**
	 * Existing rows get NULL in the new column.
	 */
	static void updateSchemaToV5(SQLiteDatabase db) {
		db.execSQL("ALTER TABLE Form ADD COLUMN CustomSubmissionURL TEXT");
	}

	static void updateSchemaToV10(SQLiteDatabase db) {
		// The column holds resource identifiers joined with commas. Existing rows get NULL, which
		// getForm reads as no identifiers.
		db.execSQL("ALTER TABLE Form ADD COLUMN ResourceIdentifiers TEXT");
	}

	/**
	 * Get forms from SQLite.
	 * 
	 * @return the Sql keys of the forms read.
	 */
	static long[] getFormKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Form", "Key");
	}

	/**
	 * Get one form from SQLite.
	 * 
	 * @param db Database to use.
	 * @param key Key of the form to read.
	 * @return A Form which may be FormState.HAS_ERROR or FormState.READY, or null if not found.
	 * @throws FormException
	 */
	static Form getForm(SQLiteDatabase db, long key, boolean loadModel) throws FormException {
		String where = "Key=?";
		String[] whereArgs = { Long.toString(key) };
		Cursor cursor = db.query("Form", null, where, whereArgs, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				Form form = readForm(cursor);
				form.setSqlKey(key);
				String stateStr = cursor.getString(cursor.getColumnIndex("State"));
				// valueOf throws if the stored name matches no constant. Renaming a Form.State
				// constant breaks reading rows already stored under the old name.
				Form.State state = Form.State.valueOf(stateStr);
				// States other than HAS_ERROR and READY get neither an error nor a model.
				switch (state) {
				case HAS_ERROR:
					form.setError(cursor.getString(cursor.getColumnIndex("LastError")));
					break;
				case READY:
					String modelName = cursor.getString(cursor.getColumnIndex("ModelName"));
					String namespace = cursor.getString(cursor.getColumnIndex("ModelNamespace"));
                    final String deps = cursor.getString(cursor.getColumnIndex("ResourceIdentifiers"));
					// Splits the comma-joined form written by addForm, e.g. "a,b" becomes {"a",
					// "b"}. A NULL or empty column gives null, so identifiers must not themselves
					// contain commas.
					String[] resourceIdentifiers = TextUtils.isEmpty(deps) ? null : deps.split(",");
					form.setModel(modelName, namespace, resourceIdentifiers);
					// Without loadModel the form is returned without questions or initial answers.
					if (loadModel) {
						loadFormDefinition(db, form);
					}
				}
				return form;
			} else {
				return null;
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Load form definition from SQLite.
	 *
	 * @param db Database to use.
	 * @throws FormException
	 */
	static void loadFormDefinition(SQLiteDatabase db, Form form) throws FormException {
		// The form must already carry its sql key. Questions and initial answers are looked up by
		// it.
		long formKey = form.getSqlKey();
		Vector<Question> questions = QuestionSql.readQuestions(db, formKey);
		InitialAnswers initialAnswers = SubmissionSql.readInitialAnswers(db, form);
		form.setQuestions(questions, initialAnswers);
	}

	/**
	 * Write a form to SQLite.
	 * 
	 * @param db Database to use.
	 * @param form Form to write.
	 * @return The new form sql key.
	 * @throws FormException
	 */
	static long addForm(SQLiteDatabase db, Form form) throws FormException {
		// A form can be added only once. The key is assigned below from the insert.
		Utils.assertTrue(!form.hasSqlKey());
		ContentValues row = new ContentValues();
		row.put("Identifier", form.getIdentifier());
		row.put("Title", form.getTitle());
		row.put("Version", form.getVersion());
		row.put("Description", form.getDescription());
		row.put("ModelName", form.getModelName());
		row.put("ModelNamespace", form.getModelNamespace());
		row.put("IsDeleted", form.isDeleted() ? 1 : 0);
		row.put("IsOneshot", form.isOneshot() ? 1 : 0);
		row.put("State", form.getState().name());
		Date lastUpdate = form.getLastUpdate();
		// Stored as epoch milliseconds. A missing date stays SQL NULL, which readForm turns back
		// into null.
		row.put("LastUpdate", (lastUpdate != null) ? lastUpdate.getTime() : null);
		row.put("LastError", form.getLastError());
		row.put("CustomSubmissionURL", form.getCustomSubmissionURL());
        final String[] deps = form.getDependentResources();
        final boolean hasDeps = deps != null && deps.length > 0;
		// An empty array is stored as NULL, the same as no array, and getForm reads both back as
		// null.
		row.put("ResourceIdentifiers", hasDeps ? TextUtils.join(",", deps) : null);

		long formKey = db.insert("Form", null, row);
		// SQLiteDatabase.insert returns -1 on failure rather than throwing.
		if (formKey == -1)
			throw new FormException("Failed to write form to SQL Form table");

		// Set before the child rows are written, so writeInitialAnswers receives a form that
		// already has its key.
		form.setSqlKey(formKey);

		// Without a definition only the Form row is written.
		if (form.hasDefinition()) {
			QuestionSql.writeQuestions(db, formKey, form.iterator());
			SubmissionSql.writeInitialAnswers(db, form);
		}

		FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle() + "' added to SQLite. Key is " + Long.toString(formKey));

		return formKey;
	}

	/**
	 * Mark a form for deletion in SQLite.
	 * 
	 * @param db Database to use.
	 * @param form Form to mark for deletion.
	 * @throws FormException On database failure.
	 */
	static void markFormForDeletion(SQLiteDatabase db, Form form) throws FormException {
		Utils.assertTrue(form.hasSqlKey());
		ContentValues update = new ContentValues();
		update.put("IsDeleted", 1);
		String formKeyStr = Long.toString(form.getSqlKey());
		String whereClause = "Key=?";
		String[] whereArgs = { formKeyStr };
		int numRowsUpdated = db.update("Form", update, whereClause, whereArgs);

		// No matching row means the key is stale, and the in-memory form is left unchanged.
		if (numRowsUpdated == 0) {
			throw new FormException("Failed to mark form as deleted - no form for key " + formKeyStr);
		}

		// Key is the primary key, so at most one row can match.
		Utils.assertTrue(numRowsUpdated == 1);

		// The in-memory flag changes only after the database update succeeded.
		form.setDeleted();

		FormsLog.logInfo("FormSql", "Form with title '" + form.getTitle() + "' and key " + formKeyStr + " marked for deletion.");
	}

	/**
	 * Returns the WHERE clause for the forms labeled for deletion that are no longer
	 * used for any submission. These forms can be garbage collected.
	 *
	 * @param db Database to use.
	 */
	static String getFormsGarbageCollectionWhereClause(SQLiteDatabase db) {
		String whereClause;

		long[] formKeysInUse = SubmissionSql.getFormKeysOfSubmissions(db);
		// With no submissions every form marked deleted can go. Otherwise forms still referenced
		// by a submission are excluded, e.g. keys 3 and 7 in use keep deleted forms 3 and 7.
		if ((formKeysInUse == null) || (formKeysInUse.length == 0)) {
			whereClause = "IsDeleted=1";
		} else {
			String formKeysListStr = FormsSqlHelper.whereClauseList(formKeysInUse);
			whereClause = "IsDeleted=1 AND Key NOT IN " + formKeysListStr;
		}

		return whereClause;
	}

	/**
	 * Remove forms from a where clause. Used to GC forms.
	 *
	 * @param db Database to use.
	 * @param whereClause Where clause that sets the forms to remove.
	 *
	 */
	static void garbageCollectForms(SQLiteDatabase db, String whereClause) {
		// The clause is always restricted to IsDeleted=1 by getFormsGarbageCollectionWhereClause.
		// A null clause would delete every row.
		int numFormsGarbageCollected = db.delete("Form", whereClause, null);
		if (numFormsGarbageCollected != 0) {
			FormsLog.logInfo("FormSql", Integer.toString(numFormsGarbageCollected) + " deleted forms garbage collected.");
		}
	}

	private static String createV10FormTableSql() {
		return
		//@formatter:off
		"CREATE TABLE Form (" +
		"Key                 INTEGER PRIMARY KEY, " +
		"Identifier          INTEGER, " +
		"Title               TEXT, " +
		"Version             TEXT, " +
		"Description         TEXT, " +
		"ModelName           TEXT, " +
		"ModelNamespace      TEXT, " +
		"IsDeleted           BOOLEAN, " +
		"IsOneshot           BOOLEAN, " +
		"State               TEXT, " +
		"LastUpdate          TIMESTAMP, " +
		"LastError           TEXT, " +
		"CustomSubmissionURL TEXT, " + 
        "ResourceIdentifiers TEXT)";
		//@formatter:on
	}

	/**
	 * Reads only the descriptive columns. Key, state, error and model are filled in by getForm.
	 */
	private static Form readForm(Cursor cursor) throws FormException {
		long identifier = cursor.getLong(cursor.getColumnIndex("Identifier"));
		String title = cursor.getString(cursor.getColumnIndex("Title"));
		String version = cursor.getString(cursor.getColumnIndex("Version"));
		String description = cursor.getString(cursor.getColumnIndex("Description"));
		// Booleans are stored as 0 or 1, and any non-zero value reads as true.
		boolean isDeleted = cursor.getInt(cursor.getColumnIndex("IsDeleted")) != 0;
		boolean isOneshot = cursor.getInt(cursor.getColumnIndex("IsOneshot")) != 0;
		Date lastUpdate;
		int lastUpdateIndex = cursor.getColumnIndex("LastUpdate");
		if (cursor.isNull(lastUpdateIndex)) {
			lastUpdate = null;
		} else {
			lastUpdate = new Date(cursor.getLong(lastUpdateIndex));
		}

		String customSubmissionURL = cursor.getString(cursor.getColumnIndex("CustomSubmissionURL"));

		return new Form(identifier, title, version, description, isDeleted, isOneshot, false, lastUpdate, customSubmissionURL);
	}
}
