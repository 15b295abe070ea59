/*
 * Numeric addition node: combines both operand values with Number.add at precedence 8.
 */
package group.cottrell.android.forms.data.expressions;

final class Add extends NumericBinaryExpression {
    public double getPrecendence() {
        return 8;
    }

    public Number getNumericValue() {
        return Number.add(leftValue(), rightValue());
    }
}
