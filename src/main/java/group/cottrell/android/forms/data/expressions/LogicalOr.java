/*
 * Boolean disjunction at precedence 4.0 that treats a null operand as false, so null or null gives
 * false, never null.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * The "or" logical operator.
 * 
 */
final class LogicalOr extends BooleanBinaryExpression {

	@Override
	public double getPrecendence() {
		return 4.0;
	}

	@Override
	public Boolean getBooleanValue() {
		Boolean left = leftValue();
		Boolean right = rightValue();
		return left != null && left.booleanValue() || right != null && right.booleanValue();
	}
}
