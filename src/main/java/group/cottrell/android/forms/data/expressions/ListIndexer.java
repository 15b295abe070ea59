/*
 * Selects one element of a list-valued expression by a numeric index and forwards value queries to
 * that element. Type checks look at the list expression itself, while value reads go through
 * indexedItem, which resolves the index again on every call.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Provides access to an element of a list expression.
 * 
 */
final class ListIndexer extends Expression implements BinaryOperator {

	private Expression list;
	private Expression index;

	@Override
	public Expression getLeft() {
		return list;
	}

	@Override
	public void setLeft(Expression expr) {
		list = expr;
		if (expr != null) {
			expr.setParent(this);
		}
	}

	@Override
	public Expression getRight() {
		return index;
	}

	@Override
	public void setRight(Expression expr) {
		index = expr;
		if (expr != null) {
			expr.setParent(this);
		}
	}

	@Override
	public void validate() {
		if (list == null) {
			throw new IllegalStateException("list cannot be null");
		}
		if (index == null || !index.isNumeric()) {
			throw new IllegalStateException("list index must be non-null numeric");
		}
	}

	@Override
	public double getPrecendence() {
		// 19.0 is higher than every other precedence in these classes; Negate, for example, uses
		// 16.0.
		return 19.0;
	}

	@Override
	public boolean isBoolean() {
		return list.isBoolean();
	}

	@Override
	public BooleanValue asBoolean() {
		return indexedItem().asBoolean();
	}

	@Override
	public boolean isDateTime() {
		return list.isDateTime();
	}

	@Override
	public DateTimeValue asDateTime() {
		return indexedItem().asDateTime();
	}

	@Override
	public boolean isNumeric() {
		return list.isNumeric();
	}

	@Override
	public NumericValue asNumeric() {
		return indexedItem().asNumeric();
	}

	@Override
	public String getValue() {
		Expression expr = indexedItem();
		return expr == null ? null : expr.getValue();
	}

	@Override
	public boolean hasValue() {
		Expression expr = indexedItem();
		return expr != null && expr.hasValue();
	}

	/*
	 * Returns the item this expression refers to, or null if no item.
	 */
	private Expression indexedItem() {
		// A null index value yields no item, which getValue and hasValue turn into null and false.
		if (index.asNumeric().getNumericValue() == null) {
			return null;
		}
		// intValue truncates a fractional index, so 2.7 selects item 2.
		int i = index.asNumeric().getNumericValue().intValue();
		// A non-list operand is returned whatever the index, so indexing a single value at 5 still
		// yields that value.
		return list.isList() ? ((ValueList) list).getItem(i) : list;
	}

	@Override
	public void substituteNode(DataModelNode existingNode, DataModelNode replacementNode) {
		list.substituteNode(existingNode, replacementNode);
		index.substituteNode(existingNode, replacementNode);
	}
}
