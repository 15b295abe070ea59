/*
 * Rounds a single numeric argument up to a whole number.
 */
package group.cottrell.android.forms.data.expressions;

final class Ceil extends NumericFunction {
    protected Ceil() {
    }

    public void validate() {
        if (args == null || args.itemCount() != 1 || !args.getItem(0).isNumeric()) {
            throw new IllegalStateException("ceil() requires exactly one numeric argument");
        }
        args.validate();
    }

    public Number getNumericValue() {
        Number arg = argValue(0);
        // The result is a long, so 2.1 becomes 3 and -2.9 becomes -2; a null argument yields null.
        return arg == null ? null : new Number((long) Math.ceil(arg.doubleValue()));
    }
}
