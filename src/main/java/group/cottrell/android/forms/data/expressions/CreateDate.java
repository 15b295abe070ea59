/*
 * Builds a Date from three numeric arguments, year, month and day, with a one-based month.
 * validate must pass before evaluation; if any argument evaluates to null, the result is null.
 * Only the year, month, day and millisecond fields are overwritten, so the hour, minute and second
 * come from the moment of evaluation, in the default time zone.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

final class CreateDate extends DateTimeExpression implements Function {
    protected ExpressionList args;
    public CreateDate() {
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
        valid = args != null && args.itemCount() == 3;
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
            throw new IllegalStateException("function requires 3 numeric arguments: date(year, month, day)");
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
        Date date = null;

        if (year != null && month != null && day != null) {
            // Starts from the current instant, so the time-of-day fields left unset keep their
            // current values.
            Calendar cal = Calendar.getInstance();

            // Calendar is lenient by default, so out-of-range values roll over: month 13 gives
            // January of the following year, and day 0 gives the last day of the previous month.
            cal.set(Calendar.YEAR,year.intValue());
            cal.set(Calendar.MONTH,month.intValue()-1);  // months start at 1 here, Calendar uses 0
            cal.set(Calendar.DAY_OF_MONTH,day.intValue());
            // Milliseconds are zeroed so the result has whole-second precision.
            cal.set(Calendar.MILLISECOND,0);

            date = cal.getTime();
        }   // if (year != null && month != null && day != null)

        return date;
    }   // public Date getDateTimeValue()

    public boolean hasDatePart() {
        return true;
    }

    public boolean hasTimePart() {
        return false;
    }

    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        args.substituteNode(oldNode,newNode);
    }
}
