/*
 * Extracts the day of the month, from 1 to 31, from a date-time argument.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;

final class Day extends DateTimeElementFunction {
    public Day() {
    }

    protected int getNumericValue(Calendar cal) { return cal.get(Calendar.DAY_OF_MONTH); }
}
