/*
 * Exposes an expression's result as a Boolean, which may be null.
 */
package group.cottrell.android.forms.data.expressions;

public interface BooleanValue extends Value {
    public Boolean getBooleanValue();
}
