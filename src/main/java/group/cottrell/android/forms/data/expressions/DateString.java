/*
 * Formats a date-time argument as year-month-day text, giving null when the argument has no value.
 */
package group.cottrell.android.forms.data.expressions;

import java.text.SimpleDateFormat;
import java.util.Date;

final class DateString extends Expression implements Function {
    Expression date;

    public DateString() {
    }

    public String getValue() {
        Date d = date.asDateTime().getDateTimeValue();
        // The pattern zero-pads to a four-digit year, then a two-digit month and day, using the
        // default time zone.
        return (d == null) ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
    }

    public boolean hasValue() {
        return date.asDateTime().getDateTimeValue() != null;
    }

    /**
     * Checks the argument's type only; the argument's own validate is not called here.
     */
    public void validate() {
        if (date == null || !date.isDateTime()) {
            throw new IllegalStateException("DateString argument must be a non-null date");
        }
    }

    public void setArgs(ExpressionList args,DataModelNode context) {
        // A null or empty list leaves the date unset, so hasArgs is false and validate then
        // throws.
        if (args == null || args.itemCount() == 0) {
            date = null;
        } else if (args.itemCount() != 1) {
            throw new IllegalArgumentException("DateString accepts only 1 argument");
        } else {
            date = args.getItem(0);
        }
    }

    public boolean hasArgs() {
        return date != null;
    }

    public boolean deferArgumentParsing() {
        return false;
    }

    /**
     * Requires the argument to be set.
     */
    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        date.substituteNode(oldNode,newNode);
    }
}
