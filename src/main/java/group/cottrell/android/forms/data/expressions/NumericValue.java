package group.cottrell.android.forms.data.expressions;

/**
 * Numeric view of a value, where null means no value is available.
 */
public interface NumericValue extends Value {
	Number getNumericValue();
}
