/*
 * Converts the text of its single argument to lower case, passes null through, and counts an empty
 * result as having no value.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Lowercase of a string value.
 * 
 */
final class Lowercase extends Expression implements Function {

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
		// Only the argument count is enforced, since any argument can be read as text.
		if (args == null || args.itemCount() != 1) {
			throw new IllegalStateException("only accepts single argument");
		}
		args.validate();
	}

	@Override
	public String getValue() {
		String txt = args.getItem(0).getValue();
		// toLowerCase without a locale argument uses the default locale of the device.
		return txt == null ? null : txt.toLowerCase();
	}

	@Override
	public boolean hasValue() {
		String value = getValue();
		return value != null && value.length() > 0;
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
}
