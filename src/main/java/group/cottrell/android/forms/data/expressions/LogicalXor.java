/*
 * Exclusive or at precedence 4.5, between or at 4.0 and and at 5.0; a null on either side gives
 * null.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * The "xor" (exclusive or) logical operator.
 * 
 */
final class LogicalXor extends BooleanBinaryExpression {

	@Override
	public double getPrecendence() {
		return 4.5;
	}

	@Override
	public Boolean getBooleanValue() {
		Boolean left = leftValue();
		Boolean right = rightValue();
		return left == null || right == null ? null : Boolean.valueOf(left.booleanValue() ^ right.booleanValue());
	}
}
