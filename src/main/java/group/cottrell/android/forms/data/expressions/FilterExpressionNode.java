package group.cottrell.android.forms.data.expressions;

import java.util.Vector;

/**
 * Put in place of a select answer inside its options filter expression. Its value is the option
 * value being tested; every structural query is passed on to the answer.
 */
public class FilterExpressionNode implements DataModelNode, Value {
	private final DataModelNode answer;
	private String optionValue;

	public FilterExpressionNode(DataModelNode answer) {
		this.answer = answer;
	}

	@Override
	public String getValue() {
		return optionValue;
	}

	/**
	 * An empty option value counts as no value.
	 */
	@Override
	public boolean hasValue() {
		return optionValue != null && optionValue.length() > 0;
	}

	public void setOptionValue(String optionValue) {
		this.optionValue = optionValue;
	}

	@Override
	public String getNodeName() {
		return answer.getNodeName();
	}

	@Override
	public String getPath() {
		return answer.getPath();
	}

	@Override
	public DataModelNode getParent() {
		return answer.getParent();
	}

	@Override
	public DataModelNode getRoot() {
		return answer.getRoot();
	}

	@Override
	public int childCount() {
		return answer.childCount();
	}

	@Override
	public DataModelNode getChild(int n) {
		return answer.getChild(n);
	}

	@Override
	public Vector<DataModelNode> getChildren(String name) {
		return answer.getChildren(name);
	}

	@Override
	public DataModelNode getChild(String name) {
		return answer.getChild(name);
	}
}
