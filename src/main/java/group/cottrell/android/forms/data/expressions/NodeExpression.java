/*
 * Wraps one data model node as an expression. Each type query tests which value interface the node
 * implements, and each asX method casts to that interface, so callers must check the matching isX
 * first. It also acts as a list over same-named siblings under the node's parent, reached through
 * getItem. substituteNode swaps the wrapped node for another.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Wraps just a data model node.
 * 
 */
final class NodeExpression extends Expression implements ValueList {

	private DataModelNode node;

	/**
	 * Returns an expression which evaluates to the given data model node.
	 * 
	 * @param node
	 *            the data model node to evaluate
	 */
	NodeExpression(DataModelNode node) {
		this.node = node;
	}

	@Override
	public void validate() {
		if (node == null) {
			throw new IllegalStateException("null data model node");
		}
	}

	public DataModelNode getDataModelNode() {
		return node;
	}

	@Override
	public boolean isBoolean() {
		return node instanceof BooleanValue;
	}

	@Override
	public BooleanValue asBoolean() {
		return (BooleanValue) node;
	}

	@Override
	public boolean isDateTime() {
		return node instanceof DateTimeValue;
	}

	@Override
	public DateTimeValue asDateTime() {
		return (DateTimeValue) node;
	}

	@Override
	public boolean isNumeric() {
		return node instanceof NumericValue;
	}

	@Override
	public NumericValue asNumeric() {
		return (NumericValue) node;
	}

	@Override
	public boolean isList() {
		return true;
	}

	@Override
	public ValueList asList() {
		return this;
	}

	@Override
	public boolean isLocation() {
		return node instanceof LocationValue;
	}

	@Override
	public LocationValue asLocation() {
		return (LocationValue) node;
	}
	@Override
	public String getValue() {
		// A node that is not a Value has no text and no value.
		return node instanceof Value ? ((Value) node).getValue() : null;
	}

	@Override
	public boolean hasValue() {
		return node instanceof Value ? ((Value) node).hasValue() : false;
	}

	@Override
	public Expression getItem(int index) {
		// Index 0 always returns this wrapper, even when the node is not the first of its
		// siblings.
		if (index != 0) {
			String nodeName = node.getNodeName();
			DataModelNode parent = node.getParent();
			if (nodeName != null && parent != null) {
				// The count starts at -1 so the first matching sibling becomes index 0; with
				// children a, b, a, a, index 2 returns the fourth child.
				int count = -1;
				for (int i = 0; i < parent.childCount(); ++i) {
					DataModelNode sibling = parent.getChild(i);
					if (nodeName.equals(sibling.getNodeName())) {
						++count;
						if (count == index) {
							return new NodeExpression(sibling);
						}
					}
				}
			}
			throw new IndexOutOfBoundsException("No node at index " + index);
		}
		return this;
	}

	@Override
	public int itemCount() {
		// Reports 1 even when there are several siblings, so callers that iterate up to itemCount
		// see only this node.
		return 1; // regardless of siblings
	}

	@Override
	public void substituteNode(DataModelNode oldNode, DataModelNode newNode) {
		if (oldNode == null || newNode == null) {
			throw new IllegalStateException("null data model substitution node");
		}
		// Matches by identity, so an equal but distinct node is not replaced.
		if (node == oldNode) {
			node = newNode;
		}
	}
}
