/*
 * Base for number-valued functions. The parser hands over the argument list once, and argument
 * parsing is never deferred. validate demands at least one argument, each numeric, before running
 * the list's own validation.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Number-valued function of one or more numeric arguments.
 */
abstract class NumericFunction extends NumericExpression implements Function {
	protected ExpressionList args;

	@Override
	public void setArgs(ExpressionList args, DataModelNode context) {
		// The context node is not kept.
		this.args = args;
	}

	@Override
	public boolean hasArgs() {
		return args != null;
	}

	@Override
	public boolean deferArgumentParsing() {
		return false;
	}

	/**
	 * Zero both before setArgs is called and for an empty list.
	 */
	protected int argCount() {
		return args == null ? 0 : args.itemCount();
	}

	/**
	 * The value of argument i, or null when it has none.
	 */
	protected Number argValue(int i) {
		// Assumes validate has passed: the list is set and item i is numeric.
		return args.getItem(i).asNumeric().getNumericValue();
	}

	@Override
	public void validate() {
		if (argCount() == 0) {
			throw new IllegalStateException("function requires at least one numeric argument");
		}
		for (int i = 0; i < args.itemCount(); i++) {
			if (args.getItem(i) == null || !args.getItem(i).isNumeric()) {
				throw new IllegalStateException("function arguments must be numeric");
			}
		}
		args.validate();
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
}
