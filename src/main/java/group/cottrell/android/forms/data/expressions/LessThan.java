/*
 * Compares two numeric operands with strict less-than, and returns null instead of a result when
 * either side has no value.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * The boolean "less than" comparison.
 * 
 */
final class LessThan extends OrderedComparison {

	@Override
	public double getPrecendence() {
		return 6.0;
	}

	@Override
	public Boolean getBooleanValue() {
		Number left = leftValue();
		Number right = rightValue();
		return left == null || right == null ? null : Boolean.valueOf(left.lessThan(right));
	}
}
