/*
 * Holds a function call's arguments in the order they were parsed; validate and substituteNode
 * pass through to each argument in turn.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Vector;

/**
 * The argument list of a function call.
 */
final class ExpressionList {
	private final Vector<Expression> items = new Vector<Expression>();

	void add(Expression item) {
		items.add(item);
	}

	Expression getItem(int index) {
		return items.elementAt(index);
	}

	int itemCount() {
		return items.size();
	}

	void validate() {
		for (Expression item : items) {
			// A null argument is reported as a clear IllegalStateException before any argument's
			// own validate runs.
			if (item == null) {
				throw new IllegalStateException("null argument");
			}
			item.validate();
		}
	}

	void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		for (Expression item : items) {
			item.substituteNode(oldNode, newNode);
		}
	}
}
