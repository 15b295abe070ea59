/*
 * Unary minus at precedence 16.0, computed as zero minus the operand, so 5 becomes -5.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Additive inverse of a numeric value.
 * 
 */
final class Negate extends NumericUnaryExpression {

	@Override
	public double getPrecendence() {
		return 16.0;
	}

	@Override
	public Number getNumericValue() {
		return Number.subtract(new Number(0L), operandValue());
	}
}
