/*
 * A Date result, plus flags that tell which of its date and time parts carry meaning.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Date;

public interface DateTimeValue extends Value {
    Date getDateTimeValue();
    boolean hasDatePart();

    boolean hasTimePart();
}
