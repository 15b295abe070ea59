/*
 * Shifts its date argument by whole days using Calendar.add, always reporting a date part.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;

final class AddDays extends DateTimeAdditionFunction {
    public boolean hasDatePart() {
        return true;
    }

    protected void add(Calendar cal,int count) {
        cal.add(Calendar.DAY_OF_MONTH,count);
    }
}
