/*
 * Returns the longitude, in degrees, of its single location argument as a number, and null when
 * the argument holds no location.
 */
package group.cottrell.android.forms.data.expressions;

import android.location.Location;

/**
 * Longitude of a location value.
 * 
 */
final class Longitude extends NumericExpression implements Function {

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
		// The tests run in this order, so getItem(0) is read only when exactly one argument
		// exists, and isLocation is called only on a non-null one.
		if (args == null || args.itemCount() != 1 || args.getItem(0) == null || !args.getItem(0).isLocation()) {
			throw new IllegalStateException("function requires exactly one location argument");
		}
		args.validate();
	}

	@Override
	public Number getNumericValue() {
		Number result = null;
		// Any failure while reading the argument, such as arguments never being set, leaves the
		// result null instead of propagating.
		try {
			LocationValue value = args.getItem(0).asLocation();
			Location location = value == null ? null : value.getLocationValue();
			if (location != null) {
				result = new Number(location.getLongitude());
			}
		} catch (Exception e) {
			// Ignore -- result is already null
		}
		return result;
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		args.substituteNode(oldNode, newNode);
	}
}
