/*
 * Base for boolean-valued expressions that renders the Boolean result as the strings true or
 * false, and as null when there is no value.
 */
package group.cottrell.android.forms.data.expressions;

public abstract class BooleanExpression extends Expression implements BooleanValue {
    public static final String FALSE = "false";
    public static final String TRUE = "true";

    public boolean isBoolean() {
        return true;
    }

    public BooleanValue asBoolean() {
        return this;
    }

    public String getValue() {
        Boolean value = getBooleanValue();
        return value == null ? null : value.booleanValue() ? TRUE : FALSE;
    }

    /**
     * Evaluates the expression afresh on each call; nothing is cached between calls.
     */
    public boolean hasValue() {
        return getBooleanValue() != null;
    }
}   // public abstract class BooleanExpression
