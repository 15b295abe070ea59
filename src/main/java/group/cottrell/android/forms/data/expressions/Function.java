package group.cottrell.android.forms.data.expressions;

/**
 * A function called by name with a list of arguments. The parser creates it, then hands over
 * the parsed arguments and the node the expression belongs to.
 */
interface Function {
	void setArgs(ExpressionList args, DataModelNode context);

	boolean hasArgs();

	boolean deferArgumentParsing();
}
