/*
 * Stores one resource's reference data in three SQLite tables: RefTable rows for tables, RefColumn
 * rows linked to a table by TableKey, and RefValue cells keyed by column key and row number
 * starting at 1. Writing happens between beginWriting and endWriting. Those two calls hold one
 * transaction and the compiled insert statement that addValue reuses. addTable and addColumn
 * return new row keys, which the later set and add calls take as arguments. readTables rebuilds
 * every table in key order, filling each column's cells into an array sized by its table's row
 * count. The static methods find and delete these databases by their name prefix.
 */
package group.cottrell.android.forms.data.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import group.cottrell.android.forms.data.ReferenceColumn;
import group.cottrell.android.forms.data.ReferenceTable;

import java.util.LinkedHashMap;

/**
 * The database of one resource's reference data: its tables, their columns and the non-null cells.
 * Every reference database is named with DATABASE_NAME_PREFIX.
 */
public class ReferenceDataSqlHelper extends SQLiteOpenHelper {

	/**
	 * isReferenceDatabaseName treats any database name starting with this as a reference database,
	 * so deleteAllReferenceDatabases removes it.
	 */
	public static final String DATABASE_NAME_PREFIX = "ReferenceData-";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Compiled in beginWriting, then closed and cleared in endWriting, so addValue may only be
	 * called between those two calls.
	 */
	private SQLiteStatement insertValue;

	public ReferenceDataSqlHelper(Context context, String databaseName) {
		super(context, databaseName, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		//@formatter:off
		db.execSQL("CREATE TABLE RefTable (" +
				"Key        INTEGER PRIMARY KEY, " +
				"Identifier TEXT, " +
				"RowCount   INTEGER)");
		// TableKey links each column to its RefTable row by that row's Key; the schema declares no
		// foreign key.
		db.execSQL("CREATE TABLE RefColumn (" +
				"Key         INTEGER PRIMARY KEY, " +
				"TableKey    INTEGER, " +
				"Identifier  TEXT, " +
				"MaxRowIndex INTEGER)");
		// The composite primary key allows one value per column and row, so inserting the same
		// cell twice makes executeInsert throw.
		db.execSQL("CREATE TABLE RefValue (" +
				"ColumnKey INTEGER, " +
				"Row       INTEGER, " +
				"Value     TEXT, " +
				"PRIMARY KEY (ColumnKey, Row))");
		//@formatter:on
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * @return true if the database name is that of a reference database (not one of its journal files)
	 */
	public static boolean isReferenceDatabaseName(String name) {
		// For example, "ReferenceData-x" matches, while the "-journal", "-wal" and "-shm" files
		// SQLite creates beside it do not, so each database is named once.
		return name.startsWith(DATABASE_NAME_PREFIX) && !name.endsWith("-journal") && !name.endsWith("-wal")
				&& !name.endsWith("-shm");
	}

	/**
	 * Deletes every reference database, with its journal files.
	 */
	public static void deleteAllReferenceDatabases(Context context) {
		for (String name : context.databaseList()) {
			if (isReferenceDatabaseName(name)) {
				// deleteDatabase also removes the database's journal files, which is why only main
				// database names need to be passed.
				context.deleteDatabase(name);
			}
		}
	}

	/**
	 * Starts writing: everything up to endWriting is one transaction.
	 */
	public void beginWriting() {
		SQLiteDatabase db = getWritableDatabase();
		// getWritableDatabase returns the same open database on each call, so until endWriting
		// every insert and update made by this helper goes into this transaction.
		db.beginTransaction();
		insertValue = db.compileStatement("INSERT INTO RefValue (ColumnKey, Row, Value) VALUES (?, ?, ?)");
	}

	/**
	 * Commits what was written since beginWriting if successful, else drops it.
	 */
	public void endWriting(boolean successful) {
		SQLiteDatabase db = getWritableDatabase();
		try {
			if (successful) {
				db.setTransactionSuccessful();
			}
		} finally {
			// Runs even if setTransactionSuccessful throws; without that mark, endTransaction
			// rolls back everything written since beginWriting.
			insertValue.close();
			insertValue = null;
			db.endTransaction();
		}
	}

	public long addTable(String identifier) {
		ContentValues row = new ContentValues();
		row.put("Identifier", identifier);
		row.put("RowCount", 0);
		// Returns the new Key, which setRowCount and addColumn take as tableKey; RowCount stays 0
		// until setRowCount is called.
		return getWritableDatabase().insertOrThrow("RefTable", null, row);
	}

	/**
	 * readColumns sizes each column's value array by this count, so cells at higher row numbers
	 * are dropped when reading.
	 */
	public void setRowCount(long tableKey, int rowCount) {
		ContentValues row = new ContentValues();
		row.put("RowCount", rowCount);
		String[] whereArgs = { Long.toString(tableKey) };
		getWritableDatabase().update("RefTable", row, "Key=?", whereArgs);
	}

	public long addColumn(long tableKey, String identifier) {
		ContentValues row = new ContentValues();
		row.put("TableKey", tableKey);
		row.put("Identifier", identifier);
		row.put("MaxRowIndex", 0);
		return getWritableDatabase().insertOrThrow("RefColumn", null, row);
	}

	public void setMaxRowIndex(long columnKey, int maxRowIndex) {
		ContentValues row = new ContentValues();
		row.put("MaxRowIndex", maxRowIndex);
		String[] whereArgs = { Long.toString(columnKey) };
		getWritableDatabase().update("RefColumn", row, "Key=?", whereArgs);
	}

	/**
	 * @param row the row, from 1
	 */
	public void addValue(long columnKey, int row, String value) {
		// Rebinding replaces the previous call's arguments, so one compiled statement serves every
		// cell.
		insertValue.bindLong(1, columnKey);
		insertValue.bindLong(2, row);
		insertValue.bindString(3, value);
		insertValue.executeInsert();
	}

	/**
	 * @return every table with all its columns' cells, by identifier, in the order written
	 */
	public LinkedHashMap<String, ReferenceTable> readTables() {
		SQLiteDatabase db = getReadableDatabase();
		LinkedHashMap<String, ReferenceTable> tables = new LinkedHashMap<String, ReferenceTable>();
		String[] tableColumns = { "Key", "Identifier", "RowCount" };
		// Ordering by Key returns tables in insertion order, which the LinkedHashMap keeps; a
		// repeated identifier replaces the earlier value but keeps its first position.
		Cursor tableCursor = db.query("RefTable", tableColumns, null, null, null, null, "Key");
		try {
			while (tableCursor.moveToNext()) {
				int rowCount = tableCursor.getInt(2);
				String identifier = tableCursor.getString(1);
				tables.put(identifier, new ReferenceTable(identifier, rowCount,
						readColumns(db, tableCursor.getLong(0), rowCount)));
			}
		} finally {
			tableCursor.close();
		}
		return tables;
	}

	private static LinkedHashMap<String, ReferenceColumn> readColumns(SQLiteDatabase db, long tableKey, int rowCount) {
		LinkedHashMap<String, ReferenceColumn> columns = new LinkedHashMap<String, ReferenceColumn>();
		String[] columnColumns = { "Key", "Identifier", "MaxRowIndex" };
		String[] whereArgs = { Long.toString(tableKey) };
		Cursor columnCursor = db.query("RefColumn", columnColumns, "TableKey=?", whereArgs, null, null, "Key");
		try {
			while (columnCursor.moveToNext()) {
				// Example: with rowCount 3, a cell at Row 2 goes to values[1], cells at Row 0 or
				// Row 4 are skipped, and rows with no RefValue entry stay null.
				String[] values = new String[rowCount];
				String[] valueColumns = { "Row", "Value" };
				String[] valueWhereArgs = { Long.toString(columnCursor.getLong(0)) };
				Cursor valueCursor = db.query("RefValue", valueColumns, "ColumnKey=?", valueWhereArgs, null, null, null);
				try {
					while (valueCursor.moveToNext()) {
						int row = valueCursor.getInt(0);
						if (row >= 1 && row <= rowCount) {
							values[row - 1] = valueCursor.getString(1);
						}
					}
				} finally {
					valueCursor.close();
				}
				String identifier = columnCursor.getString(1);
				columns.put(identifier, new ReferenceColumn(values, columnCursor.getInt(2)));
			}
		} finally {
			columnCursor.close();
		}
		return columns;
	}
}
