/*
 * Builds a Date from three numeric arguments, hour, minute and second, for use as a time-only
 * value. validate must pass before evaluation, and a null from any argument makes the result null.
 * Only the time fields are set, so the date portion is the date of evaluation in the default time
 * zone.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

final class CreateTime extends DateTimeExpression implements Function {
    protected ExpressionList args;
    public CreateTime() {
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
        // Items are validated before their types are checked, so an item's own error surfaces
        // first.
        if (valid) {
            args.validate();
            for (int i=0; i < args.itemCount(); i++) {
                if (!args.getItem(i).isNumeric()) {
                    valid = false;
                    break;
                }
            }
        }

        if (!valid) {
            throw new IllegalStateException("function requires 3 numeric arguments: time(hour, minute, second)");
        }
    }

    /**
     * Converts each item through asNumeric; validate ensures every item is numeric.
     */
    protected Number argValue(int i) { return args.getItem(i).asNumeric().getNumericValue(); }
    public Date getDateTimeValue() {
        Number hour = argValue(0);
        Number minute = argValue(1);
        Number second = argValue(2);
        Date date = null;

        if (hour != null && minute != null && second != null) {
            // The instance starts at the current instant, and its year, month and day are kept as
            // they are.
            Calendar cal = Calendar.getInstance();

            // Lenient rollover applies, so hour 24 moves the result to midnight of the following
            // day.
            cal.set(Calendar.HOUR_OF_DAY,hour.intValue());
            cal.set(Calendar.MINUTE,minute.intValue());
            cal.set(Calendar.SECOND,second.intValue());
            cal.set(Calendar.MILLISECOND,0);

            date = cal.getTime();
        }   // if (hour != null && minute != null && second != null)

        return date;
    }   // public Date getDateTimeValue()

    public boolean hasDatePart() {
        return false;
    }

    public boolean hasTimePart() {
        return true;
    }

    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        args.substituteNode(oldNode,newNode);
    }
}
