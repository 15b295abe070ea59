/*
 * Compares two numeric operands with less-than-or-equal, and gives null rather than true or false
 * whenever either operand is null.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * The boolean "less than or equal to" comparison.
 * 
 */
final class LessThanOrEqualTo extends OrderedComparison {

	@Override
	public double getPrecendence() {
		return 6.0;
	}

	@Override
	public Boolean getBooleanValue() {
		Number left = leftValue();
		Number right = rightValue();
		return left == null || right == null ? null : Boolean.valueOf(left.lessThanOrEqualTo(right));
	}
}
