/*
 * Shared base for two-operand arithmetic. Each operand is set separately and takes this node as
 * its parent. validate checks that both operands are present and numeric before validating them,
 * and the value helpers then read their numbers.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Arithmetic operator with two numeric operands. Setting an operand makes this node its parent.
 */
abstract class NumericBinaryExpression extends NumericExpression implements BinaryOperator {
	protected Expression left;
	protected Expression right;

	@Override
	public Expression getLeft() {
		return left;
	}

	@Override
	public void setLeft(Expression left) {
		this.left = left;
		if (left != null) {
			left.setParent(this);
		}
	}

	@Override
	public Expression getRight() {
		return right;
	}

	@Override
	public void setRight(Expression right) {
		this.right = right;
		if (right != null) {
			right.setParent(this);
		}
	}

	/**
	 * Assumes left is set and numeric, as validate checks; the result is null when the operand has
	 * no value.
	 */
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

	/**
	 * Passes the replacement down to both operands, so both must already be set.
	 */
	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		left.substituteNode(oldNode, newNode);
		right.substituteNode(oldNode, newNode);
	}
}
