/*
 * Looks up a value in a reference data table. The resource and table named by the first two
 * arguments are found through ResourceStore. The row whose key column, named by the third
 * argument, matches the fifth argument then supplies the value from the column named by the fourth
 * argument. The table is cached once found, and any failed lookup yields null text. A single flag
 * limits error logging to the first problem of any kind for each instance.
 */
package group.cottrell.android.forms.data.expressions;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.ReferenceColumn;
import group.cottrell.android.forms.data.ReferenceTable;
import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;

/**
 * Finds a row in a data table based on
 * a column name and a column value.
 *
 */
final class Lookup extends Expression implements Function {

	private ExpressionList args;
	/**
	 * Set only after a successful lookup; while it is null, each evaluation queries the resource
	 * store again.
	 */
	private ReferenceTable referenceTable;
	/**
	 * Shared by the missing resource, missing table and missing column cases, so once one of them
	 * is logged the others stay silent.
	 */
	private boolean resourceErrorAlreadyLogged = false;

	@Override
	public void setArgs(ExpressionList expressionList, DataModelNode targetNode) {
		args = expressionList;
	}

	@Override
	public boolean hasArgs() {
		return args != null;
	}

	@Override
	public boolean deferArgumentParsing() {
		return false;
	}

	@Override
	public void validate() {
		// Only the count is checked, not the argument types, since every argument is read as text.
		if (args == null || args.itemCount() != 5) {
			throw new IllegalStateException("function requires 5 arguments: lookup(resource, table, key_column, value_column, key_value) ");
		}
		args.validate();
	}

	@Override
	public String getValue() {
		String result = null;
		ReferenceTable table = getReferenceTable();
		if (table != null) {
			String keyColumnIdentifier = args.getItem(2).getValue();
			ReferenceColumn keyColumn = table.getColumn(keyColumnIdentifier);
			String valueColumnIdentifier = args.getItem(3).getValue();
			ReferenceColumn valueColumn = table.getColumn(valueColumnIdentifier);
			if (keyColumn != null && valueColumn != null) {
				String txt = args.getItem(4).getValue();
				// A negative row index means no row has the key, which leaves the result null.
				int rowIndex = keyColumn.getRowIndex(txt);
				if (rowIndex >= 0) {
					result = valueColumn.getRowValue(rowIndex);
				}
			} else {
				if (!resourceErrorAlreadyLogged) {
					FormsLog.logErrorLocally(getClass().getName(), "getValue()", "Table " + table.getIdentifier() + " in resource " + args.getItem(0).getValue() + " is missing key column "
							+ keyColumnIdentifier + " and/or value column" + valueColumnIdentifier);
					resourceErrorAlreadyLogged = true;
				}
			}
		}
		return result;
	}

	@Override
	public boolean hasValue() {
		String value = getValue();
		// An empty string counts as no value, as does a missing table, column or row.
		return value != null && value.length() > 0;
	}

	/* Returns the reference data table, or null if not found. */
	private ReferenceTable getReferenceTable() {
		if (referenceTable == null) {
			String resourceIdentifier = args.getItem(0).getValue();
			Resource res = ResourceStore.getInstance().getResource(resourceIdentifier);
			if (res != null) {
				String tableIdentifier = args.getItem(1).getValue();
				referenceTable = res.getReferenceData().getTable(tableIdentifier);
				if (referenceTable == null) {
					if (!resourceErrorAlreadyLogged) {
						FormsLog.logErrorLocally(getClass().getName(), "getReferenceTable()", "Resource " + resourceIdentifier + " does not contain a table with identifier "
								+ tableIdentifier);
						resourceErrorAlreadyLogged = true;
					}
				}
			} else {
				if (!resourceErrorAlreadyLogged) {
					FormsLog.logErrorLocally(getClass().getName(), "getReferenceTable()", "No resource available for identifier " + resourceIdentifier);
					resourceErrorAlreadyLogged = true;
				}
			}
		}
		return referenceTable;
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
}
