package group.cottrell.android.forms.data.expressions;

/**
 * Base for number-valued expressions, each acting as its own numeric view.
 */
abstract class NumericExpression extends Expression implements NumericValue {
	@Override
	public boolean isNumeric() {
		return true;
	}

	@Override
	public NumericValue asNumeric() {
		return this;
	}

	/**
	 * Plain decimal text (see Number.toString), or null when no value is known.
	 */
	@Override
	public String getValue() {
		Number value = getNumericValue();
		return value == null ? null : value.toString();
	}

	@Override
	public boolean hasValue() {
		return getNumericValue() != null;
	}
}
