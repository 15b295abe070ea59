/*
 * Base for ordering comparisons whose two operands must both be numeric. validate checks that
 * before validating them, and each value helper reads one side's number, null when it has none.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Ordering comparison of two numeric operands.
 */
abstract class OrderedComparison extends BooleanBinaryBase {
	protected Number leftValue() {
		return left.asNumeric().getNumericValue();
	}

	protected Number rightValue() {
		return right.asNumeric().getNumericValue();
	}

	@Override
	public void validate() {
		if (left == null || !left.isNumeric()) {
			throw new IllegalStateException("left operand must be non-null numeric");
		}
		if (right == null || !right.isNumeric()) {
			throw new IllegalStateException("right operand must be non-null numeric");
		}
		left.validate();
		right.validate();
	}
}
