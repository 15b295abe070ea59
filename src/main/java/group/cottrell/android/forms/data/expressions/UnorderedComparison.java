package group.cottrell.android.forms.data.expressions;

import java.util.Date;

/**
 * Equality comparison of two operands of any type.
 */
abstract class UnorderedComparison extends BooleanBinaryBase {
	/**
	 * Two numbers compare as numbers, two booleans as booleans and two date/times as in
	 * OrderedDateTimeComparison; anything else compares by text, where no value counts as empty
	 * text. Two missing values match.
	 */
	boolean operandsMatch() {
		if (left.isNumeric() && right.isNumeric()) {
			Number a = left.asNumeric().getNumericValue();
			Number b = right.asNumeric().getNumericValue();
			return a == null ? b == null : a.equals(b);
		}
		if (left.isBoolean() && right.isBoolean()) {
			Boolean a = left.asBoolean().getBooleanValue();
			Boolean b = right.asBoolean().getBooleanValue();
			return a == null ? b == null : a.equals(b);
		}
		if (left.isDateTime() && right.isDateTime()) {
			Date a = left.asDateTime().getDateTimeValue();
			Date b = right.asDateTime().getDateTimeValue();
			if (a == null || b == null) {
				return a == b;
			}
			return OrderedDateTimeComparison.compare(left.asDateTime(), right.asDateTime()) == 0;
		}
		String a = left.getValue();
		String b = right.getValue();
		return (a == null ? "" : a).equals(b == null ? "" : b);
	}

	@Override
	public void validate() {
		if (left == null) {
			throw new IllegalStateException("left operand cannot be null");
		}
		if (right == null) {
			throw new IllegalStateException("right operand cannot be null");
		}
		left.validate();
		right.validate();
	}
}
