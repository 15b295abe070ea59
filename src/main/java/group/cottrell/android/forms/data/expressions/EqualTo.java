package group.cottrell.android.forms.data.expressions;

/**
 * The boolean "equal to" comparison, the counterpart of NotEqualTo.
 */
final class EqualTo extends UnorderedComparison {

	@Override
	public double getPrecendence() {
		return 6.0;
	}

	@Override
	public Boolean getBooleanValue() {
		return Boolean.valueOf(operandsMatch());
	}
}
