/*
 * Base for functions that shift a date-time argument by a numeric count. setArgs stores the two
 * operands, validate checks their types, and getDateTimeValue copies the date into a Calendar,
 * lets the subclass's add move one field, and returns a new Date. The date and time part flags
 * follow the first argument unless a subclass overrides them.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

abstract class DateTimeAdditionFunction extends DateTimeExpression implements Function {
    private Expression date;
    private Expression addition;
    public DateTimeAdditionFunction() {
    }

    public void setArgs(ExpressionList args,DataModelNode context) {
        // A null or empty list clears both operands, so hasArgs becomes false and validate will
        // throw.
        if (args == null || args.itemCount() == 0) {
            date = null;
            addition = null;
        } else if (args.itemCount() != 2) {
            throw new IllegalArgumentException("DateTime addition function accepts exactly 2 arguments");
        } else {
            date = args.getItem(0);
            addition = args.getItem(1);
        }
    }

    public boolean hasArgs() {
        return date != null && addition != null;
    }

    public boolean deferArgumentParsing() {
        return false;
    }

    public void validate() {
        if (date == null || !date.isDateTime()) {
            throw new IllegalStateException("DateTime addition function first argument must be a non-null date");
        }
        if (addition == null || !addition.isNumeric()) {
            throw new IllegalStateException("DateTime addition function second argument must be a non-null numeric");
        }
    }

    public Date getDateTimeValue() {
        Date dt = date.asDateTime().getDateTimeValue();
        Number n = addition.asNumeric().getNumericValue();
        Date result;

        // A null date or null count makes the result null instead of shifting.
        if (dt == null || n == null) {
            result = null;
        } else {
            // Calendar.add carries overflow into larger fields and clamps the day when needed, so
            // adding one month to January 31 gives the last day of February.
            Calendar cal = Calendar.getInstance();

            cal.setTime(dt);
            add(cal,n.intValue());
            result = cal.getTime();
        }

        return result;
    }

    public boolean hasDatePart() {
        return date.asDateTime().hasDatePart();
    }

    public boolean hasTimePart() {
        return date.asDateTime().hasTimePart();
    }

    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        date.substituteNode(oldNode,newNode);
        addition.substituteNode(oldNode,newNode);
    }

    /**
     * Subclasses move exactly one Calendar field by count; count may be negative.
     */
    protected abstract void add(Calendar cal,int count);
}
