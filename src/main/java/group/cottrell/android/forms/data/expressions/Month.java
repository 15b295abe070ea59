/*
 * Gives the month as 1 to 12, because Calendar counts January as 0.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;

/**
 * Month in a date/time.
 * 
 */
final class Month extends DateTimeElementFunction {

	@Override
	protected int getNumericValue(Calendar cal) {
		return cal.get(Calendar.MONTH) + 1;
	}
}
