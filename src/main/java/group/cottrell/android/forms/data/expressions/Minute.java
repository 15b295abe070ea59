/*
 * Extracts the minute of the hour, from 0 to 59, from the calendar of a date/time value.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Minute in a date/time.
 * 
 */
final class Minute extends DateTimeElementFunction {

	@Override
	protected int getNumericValue(Calendar cal) {
		return cal.get(Calendar.MINUTE);
	}
}
