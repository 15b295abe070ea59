/*
 * Stores and reloads the question trees of forms in three tables. Writing walks the tree depth
 * first: it inserts a question row, then that question's items and attributes under the new key,
 * then its children with that key as ParentKey. Reading loads all of a form's question rows in one
 * query, groups them by parent and rebuilds the tree recursively, querying items and attributes
 * per question. The map and key helpers supply the snapshots used by the garbage collection
 * methods, which delete rows whose owning form or question key is not live.
 */
package group.cottrell.android.forms.data.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.questions.ProtoQuestion;
import group.cottrell.android.forms.data.questions.Question;
import group.cottrell.android.forms.data.questions.QuestionItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * SQLite methods for the {@link Question}s of a form: one Question row per question (children of a
 * repeat point at it through ParentKey), with its static items and extra attributes in their own
 * tables.
 */
final class QuestionSql {

	private QuestionSql() {
	}

	/**
	 * These column names are the keys used by writeQuestions and buildQuestions, so a rename must
	 * be made in all three places.
	 */
	static void createTables(SQLiteDatabase db) {
		//@formatter:off
		db.execSQL("CREATE TABLE Question (" +
				"Key                     INTEGER PRIMARY KEY, " +
				"FormKey                 INTEGER, " +
				"ParentKey               INTEGER, " +
				"Position                INTEGER, " +
				"Type                    TEXT, " +
				"Identifier              TEXT, " +
				"Path                    TEXT, " +
				"StaticTitle             TEXT, " +
				"DynamicTitle            TEXT, " +
				"StaticDescription       TEXT, " +
				"DynamicDescription      TEXT, " +
				"Required                TEXT, " +
				"Relevant                TEXT, " +
				"Readonly                TEXT, " +
				"Calculated              TEXT, " +
				"ConstraintExpression    TEXT, " +
				"ConstraintError         TEXT, " +
				"AnswerSummary           TEXT, " +
				"CalculatedInitialAnswer TEXT, " +
				"OptionsFilter           TEXT, " +
				"IsHidden                BOOLEAN)");
		// Each owner key column is indexed, since every per-form and per-question query filters on
		// it.
		db.execSQL("CREATE INDEX QuestionFormKey ON Question (FormKey)");
		db.execSQL("CREATE TABLE QuestionItem (" +
				"Key         INTEGER PRIMARY KEY, " +
				"QuestionKey INTEGER, " +
				"Position    INTEGER, " +
				"Label       TEXT, " +
				"Value       TEXT)");
		db.execSQL("CREATE INDEX QuestionItemQuestionKey ON QuestionItem (QuestionKey)");
		db.execSQL("CREATE TABLE QuestionAttribute (" +
				"Key         INTEGER PRIMARY KEY, " +
				"QuestionKey INTEGER, " +
				"Name        TEXT, " +
				"Value       TEXT)");
		db.execSQL("CREATE INDEX QuestionAttributeQuestionKey ON QuestionAttribute (QuestionKey)");
		//@formatter:on
	}

	/**
	 * Reads the question tree of a form, top-level questions in their original order.
	 */
	static Vector<Question> readQuestions(SQLiteDatabase db, long formKey) throws FormException {
		// Rows are grouped by parent key (0 for top-level questions), each group in position order.
		Map<Long, Vector<ContentValues>> rowsByParent = new HashMap<Long, Vector<ContentValues>>();
		String[] whereArgs = { Long.toString(formKey) };
		// Positions restart at 0 for each parent, so ordering by Position interleaves sibling
		// groups. Grouping the rows by parent undoes this, and each group still keeps its position
		// order.
		Cursor cursor = db.query("Question", null, "FormKey=?", whereArgs, null, null, "Position");
		try {
			while (cursor.moveToNext()) {
				ContentValues row = new ContentValues();
				// Copies the whole row so the cursor can be closed before the tree is built.
				android.database.DatabaseUtils.cursorRowToContentValues(cursor, row);
				Long parentKey = row.getAsLong("ParentKey");
				// Top-level rows are written with a null ParentKey; mapping it to 0 puts them all
				// in one group.
				if (parentKey == null) {
					parentKey = 0L;
				}
				Vector<ContentValues> rows = rowsByParent.get(parentKey);
				if (rows == null) {
					rows = new Vector<ContentValues>();
					rowsByParent.put(parentKey, rows);
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		// Starts from the top-level group; children are reached by recursion.
		return buildQuestions(db, rowsByParent, 0L);
	}

	/**
	 * Builds one parent group's questions in order. Each question's children are built first and
	 * added to the proto, before Question.questionFromType creates the question from it. A parent
	 * key with no group gives an empty vector, which ends the recursion.
	 */
	private static Vector<Question> buildQuestions(SQLiteDatabase db, Map<Long, Vector<ContentValues>> rowsByParent,
			long parentKey) throws FormException {
		Vector<Question> questions = new Vector<Question>();
		Vector<ContentValues> rows = rowsByParent.get(parentKey);
		if (rows == null) {
			return questions;
		}
		for (ContentValues row : rows) {
			// Key aliases the row id, so it is never null and unboxing cannot fail.
			long key = row.getAsLong("Key");
			ProtoQuestion proto = new ProtoQuestion(row.getAsString("Identifier"), row.getAsString("Path"));
			proto.setType(row.getAsString("Type"));
			proto.setStaticTitle(row.getAsString("StaticTitle"));
			proto.setDynamicTitle(row.getAsString("DynamicTitle"));
			proto.setStaticDescription(row.getAsString("StaticDescription"));
			proto.setDynamicDescription(row.getAsString("DynamicDescription"));
			proto.setRequired(row.getAsString("Required"));
			proto.setRelevant(row.getAsString("Relevant"));
			proto.setReadonly(row.getAsString("Readonly"));
			proto.setCalculated(row.getAsString("Calculated"));
			proto.setConstraint(row.getAsString("ConstraintExpression"));
			proto.setConstraintError(row.getAsString("ConstraintError"));
			proto.setAnswerSummary(row.getAsString("AnswerSummary"));
			proto.setCalculatedInitialAnswer(row.getAsString("CalculatedInitialAnswer"));
			proto.setOptionsFilter(row.getAsString("OptionsFilter"));
			// IsHidden is written as 1 or 0; a NULL reads as not hidden.
			Integer isHidden = row.getAsInteger("IsHidden");
			proto.setHidden(isHidden != null && isHidden != 0);
			// Each question costs two more queries, one for its items and one for its attributes.
			readItems(db, key, proto);
			readAttributes(db, key, proto);
			for (Question child : buildQuestions(db, rowsByParent, key)) {
				proto.addChild(child);
			}

			Question.Type type;
			// The type is checked only after the whole subtree has been read. valueOf throws on a
			// null or unknown name, and both cases are reported as FormException.
			try {
				type = Question.Type.valueOf(row.getAsString("Type"));
			} catch (RuntimeException e) {
				throw new FormException("Unknown question type '" + row.getAsString("Type") + "' in SQL Question table");
			}
			Question question = Question.questionFromType(type, proto);
			question.setSqlKey(key);
			questions.add(question);
		}
		return questions;
	}

	private static void readItems(SQLiteDatabase db, long questionKey, ProtoQuestion proto) {
		String[] columns = { "Label", "Value" };
		String[] whereArgs = { Long.toString(questionKey) };
		Cursor cursor = db.query("QuestionItem", columns, "QuestionKey=?", whereArgs, null, null, "Position");
		try {
			while (cursor.moveToNext()) {
				proto.addItem(new QuestionItem(cursor.getString(0), cursor.getString(1)));
			}
		} finally {
			cursor.close();
		}
	}

	private static void readAttributes(SQLiteDatabase db, long questionKey, ProtoQuestion proto) {
		String[] columns = { "Name", "Value" };
		String[] whereArgs = { Long.toString(questionKey) };
		// Attributes have no position column, so they are read back in Key order.
		Cursor cursor = db.query("QuestionAttribute", columns, "QuestionKey=?", whereArgs, null, null, "Key");
		try {
			while (cursor.moveToNext()) {
				proto.addExtraAttribute(cursor.getString(0), cursor.getString(1));
			}
		} finally {
			cursor.close();
		}
	}

	/**
	 * Writes the question tree of a form and gives each question its row key.
	 */
	static void writeQuestions(SQLiteDatabase db, long formKey, Iterator<Question> questions) throws FormException {
		// Top-level questions get a null ParentKey.
		writeQuestions(db, formKey, null, questions);
	}

	/**
	 * Writes one sibling list, numbering the siblings from 0; a null iterator writes nothing. Any
	 * failed insert throws FormException, and rows already inserted stay unless an enclosing
	 * transaction is rolled back.
	 */
	private static void writeQuestions(SQLiteDatabase db, long formKey, Long parentKey, Iterator<Question> questions)
			throws FormException {
		int position = 0;
		while (questions != null && questions.hasNext()) {
			Question question = questions.next();
			ContentValues row = new ContentValues();
			row.put("FormKey", formKey);
			// Null for top-level questions, which readQuestions groups under 0.
			row.put("ParentKey", parentKey);
			row.put("Position", position++);
			row.put("Type", question.getType().name());
			row.put("Identifier", question.getIdentifier());
			row.put("Path", question.getPath());
			row.put("StaticTitle", question.getStaticTitle());
			row.put("DynamicTitle", question.getDynamicTitleExpression());
			row.put("StaticDescription", question.getStaticDescription());
			row.put("DynamicDescription", question.getDynamicDescriptionExpression());
			row.put("Required", question.getRequiredExpression());
			row.put("Relevant", question.getRelevantExpression());
			row.put("Readonly", question.getReadonlyExpression());
			row.put("Calculated", question.getCalculatedExpression());
			row.put("ConstraintExpression", question.getConstraintExpression());
			row.put("ConstraintError", question.getConstraintError());
			row.put("AnswerSummary", question.getAnswerSummaryExpression());
			row.put("CalculatedInitialAnswer", question.getCalculatedInitialAnswerExpression());
			row.put("OptionsFilter", question.getOptionsFilterExpression());
			row.put("IsHidden", question.isHidden() ? 1 : 0);
			// SQLiteDatabase.insert reports failure by returning -1 rather than by throwing.
			long key = db.insert("Question", null, row);
			if (key == -1) {
				throw new FormException("Failed to write question '" + question.getPath() + "' to SQL Question table");
			}
			// Gives the question its new row key; its items, attributes and children use the same
			// key as their owner.
			question.setSqlKey(key);

			Iterator<QuestionItem> items = question.getStaticItems();
			// Item positions restart at 0 for each question, which is the order readItems reads
			// them in.
			int itemPosition = 0;
			while (items != null && items.hasNext()) {
				QuestionItem item = items.next();
				ContentValues itemRow = new ContentValues();
				itemRow.put("QuestionKey", key);
				itemRow.put("Position", itemPosition++);
				itemRow.put("Label", item.getLabel());
				itemRow.put("Value", item.getValue());
				if (db.insert("QuestionItem", null, itemRow) == -1) {
					throw new FormException("Failed to write an item of question '" + question.getPath() + "'");
				}
			}

			// Attributes are written in the map's iteration order, which HashMap does not fix.
			HashMap<String, String> attributes = question.getExtraAttributes();
			if (attributes != null) {
				for (Map.Entry<String, String> attribute : attributes.entrySet()) {
					ContentValues attributeRow = new ContentValues();
					attributeRow.put("QuestionKey", key);
					attributeRow.put("Name", attribute.getKey());
					attributeRow.put("Value", attribute.getValue());
					if (db.insert("QuestionAttribute", null, attributeRow) == -1) {
						throw new FormException("Failed to write an attribute of question '" + question.getPath() + "'");
					}
				}
			}

			// Children are written after this question's own rows, with its key as their
			// ParentKey; the recursion is as deep as the tree.
			writeQuestions(db, formKey, key, question.getChildren());
		}
	}

	/**
	 * A snapshot of question keys to form keys, taken so that owners can later be checked against
	 * live form keys.
	 */
	static Map<Long, Long> mapQuestionKeysToFormKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "Question", "Key", "FormKey");
	}

	static Map<Long, Long> mapItemKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "QuestionItem", "Key", "QuestionKey");
	}

	static Map<Long, Long> mapAttributeKeysToQuestionKey(SQLiteDatabase db) {
		return FormsSqlHelper.mapKeys(db, "QuestionAttribute", "Key", "QuestionKey");
	}

	/**
	 * Every question key, distinct and ascending, for use as the live owner keys.
	 */
	static long[] getQuestionKeys(SQLiteDatabase db) {
		return FormsSqlHelper.getAllKeys(db, "Question", "Key");
	}

	/**
	 * Deletes the questions whose form is no longer in the Form table.
	 */
	static void garbageCollectQuestions(SQLiteDatabase db, Map<Long, Long> questionKeysToFormKey, long[] liveFormKeys) {
		// Only Question rows are deleted here; the deleted questions' items and attributes go only
		// through garbageCollectItems and garbageCollectAttributes.
		int count = FormsSqlHelper.deleteOrphans(db, "Question", questionKeysToFormKey, liveFormKeys);
		if (count != 0) {
			FormsLog.logInfo("QuestionSql", Integer.toString(count) + " questions garbage collected.");
		}
	}

	/**
	 * Unlike garbageCollectQuestions, this drops the deleted count without logging it.
	 */
	static void garbageCollectItems(SQLiteDatabase db, Map<Long, Long> itemKeysToQuestionKey, long[] liveQuestionKeys) {
		FormsSqlHelper.deleteOrphans(db, "QuestionItem", itemKeysToQuestionKey, liveQuestionKeys);
	}

	static void garbageCollectAttributes(SQLiteDatabase db, Map<Long, Long> attributeKeysToQuestionKey,
			long[] liveQuestionKeys) {
		FormsSqlHelper.deleteOrphans(db, "QuestionAttribute", attributeKeysToQuestionKey, liveQuestionKeys);
	}
}
