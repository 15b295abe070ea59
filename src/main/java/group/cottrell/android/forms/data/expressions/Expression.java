package group.cottrell.android.forms.data.expressions;

/**
 * Base of every expression node. An expression has a text value and may also offer typed views;
 * each isX() says whether the matching asX() may be called, and asX() of a type the expression
 * does not have throws.
 */
public abstract class Expression implements Value {
	/**
	 * The operator this expression is an operand of, if any.
	 */
	private Expression parent;

	void setParent(Expression parent) {
		this.parent = parent;
	}

	public boolean isBoolean() {
		return false;
	}

	public BooleanValue asBoolean() {
		throw new IllegalStateException("expression is not boolean");
	}

	public boolean isNumeric() {
		return false;
	}

	public NumericValue asNumeric() {
		throw new IllegalStateException("expression is not numeric");
	}

	public boolean isDateTime() {
		return false;
	}

	public DateTimeValue asDateTime() {
		throw new IllegalStateException("expression is not a date/time");
	}

	public boolean isLocation() {
		return false;
	}

	public LocationValue asLocation() {
		throw new IllegalStateException("expression is not a location");
	}

	public boolean isList() {
		return false;
	}

	public ValueList asList() {
		throw new IllegalStateException("expression is not a list");
	}

	/**
	 * Checks the operand types of this node and then of its children; throws
	 * IllegalStateException on the first error.
	 */
	public abstract void validate();

	/**
	 * Replaces every reference to oldNode (the identical object) by newNode.
	 */
	public abstract void substituteNode(DataModelNode oldNode, DataModelNode newNode);
}
