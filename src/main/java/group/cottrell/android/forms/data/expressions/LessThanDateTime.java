package group.cottrell.android.forms.data.expressions;

/**
 * The boolean "less than" comparison for date/time values.
 * 
 */
final class LessThanDateTime extends OrderedDateTimeComparison {

	@Override
	public double getPrecendence() {
		return 6.0;
	}

	/**
	 * True only for a negative comparison result; zero gives false.
	 */
	@Override
	protected boolean getBooleanValue(int comparison) {
		return comparison < 0;
	}
}
