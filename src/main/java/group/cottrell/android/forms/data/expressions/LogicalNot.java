/*
 * Implements the not(...) function, negating its single boolean argument and passing a null
 * argument value through as null.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Logical negation.
 * 
 */
final class LogicalNot extends BooleanExpression implements Function {

	private ExpressionList args;

	@Override
	public void setArgs(ExpressionList expressions, DataModelNode targetNode) {
		args = expressions;
	}

	@Override
	public boolean hasArgs() {
		return args != null;
	}

	@Override
	public boolean deferArgumentParsing() {
		return false;
	}

	@Override
	public void validate() {
		// The count test short-circuits first, so getItem(0) is read only when there is exactly
		// one argument.
		if (args == null || args.itemCount() != 1 || !args.getItem(0).isBoolean()) {
			throw new IllegalStateException("not(...) requires a single boolean argument");
		}
		args.validate();
	}

	@Override
	public Boolean getBooleanValue() {
		// Reads the argument without guards, so validate must have succeeded before this is
		// called.
		Boolean b = args.getItem(0).asBoolean().getBooleanValue();
		return b == null ? null : Boolean.valueOf(!b.booleanValue());
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
}
