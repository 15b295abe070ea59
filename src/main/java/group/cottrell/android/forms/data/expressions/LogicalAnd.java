/*
 * Boolean conjunction at precedence 5.0; if either operand is null the result is null, even when
 * the other is false.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * The "and" logical operator.
 * 
 */
final class LogicalAnd extends BooleanBinaryExpression {

	@Override
	public double getPrecendence() {
		return 5.0;
	}

	@Override
	public Boolean getBooleanValue() {
		Boolean left = leftValue();
		Boolean right = rightValue();
		return left == null || right == null ? null : Boolean.valueOf(left.booleanValue() && right.booleanValue());
	}
}
