package group.cottrell.android.forms.data.expressions;

/**
 * A value in its text form. hasValue is false when no value is available.
 */
public interface Value {
	String getValue();

	boolean hasValue();
}
