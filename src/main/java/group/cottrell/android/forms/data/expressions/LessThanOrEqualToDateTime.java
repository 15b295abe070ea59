package group.cottrell.android.forms.data.expressions;

/**
 * The boolean "less than or equal to" comparison for date/time values.
 * 
 */
final class LessThanOrEqualToDateTime extends OrderedDateTimeComparison {

	@Override
	public double getPrecendence() {
		return 6.0;
	}

	/**
	 * A zero comparison result counts as true, unlike the strict form.
	 */
	@Override
	protected boolean getBooleanValue(int comparison) {
		return comparison <= 0;
	}
}
