/*
 * Multiplies two numeric operands at precedence 9.0, leaving null handling to Number.multiply.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Numeric multiplication.
 * 
 */
final class Multiply extends NumericBinaryExpression {

	@Override
	public double getPrecendence() {
		return 9.0;
	}

	@Override
	public Number getNumericValue() {
		return Number.multiply(leftValue(), rightValue());
	}
}
