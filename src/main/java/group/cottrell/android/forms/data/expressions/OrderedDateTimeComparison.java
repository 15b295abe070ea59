package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

/**
 * Ordering comparison of two date/time operands. Subclasses turn the comparison result (negative,
 * zero or positive) into the boolean value.
 */
abstract class OrderedDateTimeComparison extends BooleanBinaryBase {
	private static final int[] DATE_FIELDS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH};
	private static final int[] TIME_FIELDS = {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND};

	protected abstract boolean getBooleanValue(int comparison);

	/**
	 * Null when either side has no date.
	 */
	@Override
	public Boolean getBooleanValue() {
		DateTimeValue l = left.asDateTime();
		DateTimeValue r = right.asDateTime();
		if (l.getDateTimeValue() == null || r.getDateTimeValue() == null) {
			return null;
		}
		return Boolean.valueOf(getBooleanValue(compare(l, r)));
	}

	/**
	 * Compares two non-null date/times. When neither has a time part only the days are compared,
	 * when neither has a date part only the times of day (both in the default time zone);
	 * otherwise the instants.
	 */
	static int compare(DateTimeValue a, DateTimeValue b) {
		Date da = a.getDateTimeValue();
		Date db = b.getDateTimeValue();
		int[] fields = !a.hasTimePart() && !b.hasTimePart() ? DATE_FIELDS
				: !a.hasDatePart() && !b.hasDatePart() ? TIME_FIELDS : null;
		if (fields == null) {
			return da.compareTo(db);
		}
		Calendar ca = Calendar.getInstance();
		ca.setTime(da);
		Calendar cb = Calendar.getInstance();
		cb.setTime(db);
		for (int field : fields) {
			int c = Integer.compare(ca.get(field), cb.get(field));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	@Override
	public void validate() {
		if (left == null || !left.isDateTime()) {
			throw new IllegalStateException("left operand must be non-null date/time");
		}
		if (right == null || !right.isDateTime()) {
			throw new IllegalStateException("right operand must be non-null date/time");
		}
		left.validate();
		right.validate();
	}
}
