/*
 * Builds a Date from six numeric arguments, year, month, day, hour, minute and second, with a
 * one-based month. validate must pass before evaluation, and a null from any argument makes the
 * result null. Every field down to milliseconds is overwritten, so equal inputs always give equal
 * Dates in the default time zone.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

final class CreateDateTime extends DateTimeExpression implements Function {
    protected ExpressionList args;
    public CreateDateTime() {
    }

    public void setArgs(ExpressionList args,DataModelNode context) {
        this.args = args;
    }

    public boolean hasArgs() {
        return args != null;
    }

    public boolean deferArgumentParsing() {
        return false;
    }

    public void validate() {
        boolean valid;
        valid = args != null && args.itemCount() == 6;
        if (valid) {
            // Items are validated before their types are checked, so an item's own error surfaces
            // first.
            args.validate();
            for (int i=0; i < args.itemCount(); i++) {
                if (!args.getItem(i).isNumeric()) {
                    valid = false;
                    break;
                }
            }
        }

        if (!valid) {
            throw new IllegalStateException("function requires 6 numeric arguments: datetime(year, month, day, hour, minute, second)");
        }
    }

    /**
     * Converts each item through asNumeric; validate ensures every item is numeric.
     */
    protected Number argValue(int i) { return args.getItem(i).asNumeric().getNumericValue(); }
    public Date getDateTimeValue() {
        Number year = argValue(0);
        Number month = argValue(1);
        Number day = argValue(2);
        Number hour = argValue(3);
        Number minute = argValue(4);
        Number second = argValue(5);
        Date date = null;

        // A single missing component leaves the whole result null rather than falling back to a
        // current-time value.
        if (year != null && month != null && day != null &&
                hour != null && minute != null && second != null) {
            Calendar cal = Calendar.getInstance();

            // Calendar is lenient by default, so out-of-range values roll over: hour 25 gives 1
            // a.m. on the next day, and minute 60 gives the next hour.
            cal.set(Calendar.YEAR,year.intValue());
            cal.set(Calendar.MONTH,month.intValue()-1);  // months start at 1 here, Calendar uses 0
            cal.set(Calendar.DAY_OF_MONTH,day.intValue());
            cal.set(Calendar.HOUR_OF_DAY,hour.intValue());
            cal.set(Calendar.MINUTE,minute.intValue());
            cal.set(Calendar.SECOND,second.intValue());
            // Zeroing milliseconds removes the last field that would otherwise come from the
            // current time.
            cal.set(Calendar.MILLISECOND,0);

            date = cal.getTime();
        }   // if (year != null && month != null && day != null && ...)

        return date;
    }   // public Date getDateTimeValue()

    public boolean hasDatePart() {
        return true;
    }

    public boolean hasTimePart() {
        return true;
    }

    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        args.substituteNode(oldNode,newNode);
    }
}
