/*
 * Shifts its date-time argument by whole hours using Calendar.add, always reporting a time part.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;

final class AddHours extends DateTimeAdditionFunction {
    public boolean hasTimePart() {
        return true;
    }

    protected void add(Calendar cal,int count) {
        cal.add(Calendar.HOUR_OF_DAY,count);
    }
}
