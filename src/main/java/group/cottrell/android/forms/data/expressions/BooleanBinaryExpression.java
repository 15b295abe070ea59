/*
 * Boolean binary operator whose operands must both be boolean; subclasses combine leftValue and
 * rightValue into the result.
 */
package group.cottrell.android.forms.data.expressions;

abstract class BooleanBinaryExpression extends BooleanBinaryBase {
    public BooleanBinaryExpression() {
    }

    /**
     * Converts the operand through asBoolean; the result is null when the operand has no value.
     */
    public Boolean leftValue() {
        return left.asBoolean().getBooleanValue();
    }

    public Boolean rightValue() {
        return right.asBoolean().getBooleanValue();
    }

    /**
     * Types are checked before recursing, so this node's operand error is reported ahead of any
     * error inside the operands.
     */
    public void validate() {
        if (left == null || !left.isBoolean()) {
            throw new IllegalStateException("left operand must be non-null boolean");
        }
        if (right == null || !right.isBoolean()) {
            throw new IllegalStateException("right operand must be non-null boolean");
        }
        left.validate();
        right.validate();
    }
}
