package group.cottrell.android.forms.data;

/**
 * One column of a reference table. Rows are numbered from 1.
 */
public class ReferenceColumn {

	/**
	 * values[0] is row 1; null is a blank cell.
	 */
	private final String[] values;
	private final int maxRowIndex;

	public ReferenceColumn(String[] values, int maxRowIndex) {
		this.values = values;
		this.maxRowIndex = maxRowIndex;
	}

	/**
	 * @param row the row, from 1
	 * @return the cell's text, or null for a blank cell or a row outside the table
	 */
	public String getRowValue(int row) {
		return (row >= 1 && row <= values.length) ? values[row - 1] : null;
	}

	/**
	 * @return the first row (from 1) whose cell equals the value, or -1 if none does
	 */
	public int getRowIndex(String value) {
		if (value != null) {
			for (int i = 0; i < values.length; i++) {
				if (value.equals(values[i])) {
					return i + 1;
				}
			}
		}
		return -1;
	}

	/**
	 * @return the last row whose cell is not blank, or 0 if every cell is
	 */
	public int getMaxRowIndex() {
		return maxRowIndex;
	}
}
