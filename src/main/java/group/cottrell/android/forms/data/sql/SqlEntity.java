package group.cottrell.android.forms.data.sql;

import group.cottrell.android.forms.util.Utils;

/**
 * An object that may be stored as a row of an SQL table, identified by the row's key once stored.
 */
public abstract class SqlEntity {

	/**
	 * Row keys are positive, so -1 marks an object that has not been stored.
	 */
	private static final long NO_SQL_KEY = -1;

	private long sqlKey = NO_SQL_KEY;

	public boolean hasSqlKey() {
		return sqlKey != NO_SQL_KEY;
	}

	/**
	 * Asserts that the object has been stored.
	 */
	public long getSqlKey() {
		Utils.assertTrue(hasSqlKey());
		return sqlKey;
	}

	/**
	 * A key of -1 removes the key again.
	 */
	public void setSqlKey(long sqlKey) {
		this.sqlKey = (sqlKey < 0) ? NO_SQL_KEY : sqlKey;
	}
}
