package group.cottrell.android.forms.data.expressions;

/**
 * An operator. A higher precedence binds more tightly.
 */
interface Operator {
	double getPrecendence();
}
