package group.cottrell.android.forms.data.expressions;

/**
 * Numeric division ("div"); a zero divisor gives no value.
 */
final class Divide extends NumericBinaryExpression {

	@Override
	public double getPrecendence() {
		return 9.0;
	}

	@Override
	public Number getNumericValue() {
		return Number.divide(leftValue(), rightValue());
	}
}
