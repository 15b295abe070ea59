/*
 * Yields the current instant truncated to whole seconds and takes no arguments. Each call reads
 * the clock again, so two evaluations can differ.
 */
package group.cottrell.android.forms.data.expressions;

import java.util.Calendar;
import java.util.Date;

final class CurrentDateTime extends DateTimeExpression implements Function {
    private boolean argsSet;
    public CurrentDateTime() {
    }

    public Date getDateTimeValue() {
        Calendar cal = Calendar.getInstance();
        // Dropping milliseconds matches the whole-second precision of the date and time
        // constructor functions.
        cal.set(Calendar.MILLISECOND,0);
        return cal.getTime();
    }

    public void validate() {   // nothing to validate; always ok
    }

    public void setArgs(ExpressionList args,DataModelNode context) {
        // A null list is accepted as well, so any accepted call turns hasArgs true.
        if (args != null && args.itemCount() != 0) {
            throw new IllegalArgumentException("function does not accept arguments");
        } else {
            argsSet = true;
        }
    }

    public boolean hasArgs() {
        return argsSet;
    }

    public boolean deferArgumentParsing() {
        return false;
    }

    public boolean hasDatePart() {
        return true;
    }

    public boolean hasTimePart() {
        return true;
    }

    /**
     * Has no operands, so there is nothing to substitute.
     */
    public void substituteNode(DataModelNode oldNode,DataModelNode newNode) {
        // do nothing
    }
}
