/*
 * Takes the remainder of the left operand by the right, at the same 9.0 precedence as
 * multiplication.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * The modulus (or remainder) function.
 * 
 */
final class Modulus extends NumericBinaryExpression {

	@Override
	public double getPrecendence() {
		return 9.0;
	}

	@Override
	public Number getNumericValue() {
		return Number.modulus(leftValue(), rightValue());
	}
}
