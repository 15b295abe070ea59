package group.cottrell.android.forms.data.expressions;

/**
 * The boolean "not equal to" comparison.
 * 
 */
final class NotEqualTo extends UnorderedComparison {

	@Override
	public double getPrecendence() {
		return 6.0;
	}

	/**
	 * Exact opposite of operandsMatch, so never null.
	 */
	@Override
	public Boolean getBooleanValue() {
		return Boolean.valueOf(!operandsMatch());
	}
}
