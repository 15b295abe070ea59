package group.cottrell.android.forms.data;

import java.util.Map;

/**
 * A table of reference data: named columns of equal row count.
 */
public class ReferenceTable {

	private final String identifier;
	private final int rowCount;
	private final Map<String, ReferenceColumn> columnsByIdentifier;

	public ReferenceTable(String identifier, int rowCount, Map<String, ReferenceColumn> columnsByIdentifier) {
		this.identifier = identifier;
		this.rowCount = rowCount;
		this.columnsByIdentifier = columnsByIdentifier;
	}

	public String getIdentifier() {
		return identifier;
	}

	/**
	 * @return the number of rows (of the longest column)
	 */
	public int getRowCount() {
		return rowCount;
	}

	/**
	 * @return the column, or null if the table has none of that identifier
	 */
	public ReferenceColumn getColumn(String identifier) {
		return columnsByIdentifier.get(identifier);
	}
}
