/*
 * Base for one-operand numeric operators. setOperand makes this node the operand's parent,
 * validate requires a numeric operand, and operandValue reads its number, which is null when it
 * has none.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Operator with one numeric operand.
 */
abstract class NumericUnaryExpression extends NumericExpression implements Operator {
	protected Expression operand;

	public void setOperand(Expression operand) {
		this.operand = operand;
		if (operand != null) {
			operand.setParent(this);
		}
	}

	protected Number operandValue() {
		return operand.asNumeric().getNumericValue();
	}

	@Override
	public void validate() {
		if (operand == null || !operand.isNumeric()) {
			throw new IllegalStateException("operand must be non-null numeric");
		}
		operand.validate();
	}

	/**
	 * Expects the operand to be set.
	 */
	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		operand.substituteNode(oldNode, newNode);
	}
}
