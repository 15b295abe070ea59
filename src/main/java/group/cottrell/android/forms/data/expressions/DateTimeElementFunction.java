/*
 * Numeric function that pulls one Calendar field out of a single date-time argument; each subclass
 * chooses the field through the Calendar overload of getNumericValue. validate must pass first,
 * and a date-time argument with no value yields null.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

abstract class DateTimeElementFunction extends NumericExpression implements Function {
    protected ExpressionList args;

    public DateTimeElementFunction() {
    }

    /**
     * Receives a Calendar already set to the argument's date in the default time zone.
     */
    protected abstract int getNumericValue(Calendar cal);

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
        // The null item check comes before isDateTime, so a missing item raises the same error
        // instead of a NullPointerException.
        if (args == null || args.itemCount() != 1 || args.getItem(0) == null || !args.getItem(0).isDateTime()) {
            throw new IllegalStateException("function requires exactly one date-time argument");
        }
        args.validate();
    }

    /**
     * Requires the argument list to be set with at least one item.
     */
    public DateTimeValue getArg() { return args.getItem(0).asDateTime(); }
    public Number getNumericValue() {
        Number value = null;
        DateTimeValue arg = getArg();
        if (arg != null) {
            Date date = arg.getDateTimeValue();
            if (date != null) {
                // Fields are read in the default time zone, so the same Date can yield different
                // values on devices in other zones.
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                value = new Number(getNumericValue(cal));
            }
        }

        return value;
    }

    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        args.substituteNode(oldNode,newNode);
    }
}
