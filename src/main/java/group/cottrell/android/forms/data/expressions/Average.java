/*
 * Averages its numeric arguments by summing the non-null values and dividing by the full argument
 * count.
 */
package group.cottrell.android.forms.data.expressions;

final class Average extends NumericFunction {
    public Number getNumericValue() {
        Number sum = argValue(0);
        if (sum == null) {
            sum = new Number(0L);
        }

        for (int i = 1; i < argCount(); i++) {
            Number arg = argValue(i);
            if (arg != null) {
                sum = Number.add(sum, arg);
            }
        }

        // Null arguments still count in the divisor, so values 4, null and 2 give 6 divided by 3.
        return Number.divide(sum, new Number(argCount()));
    }
}
