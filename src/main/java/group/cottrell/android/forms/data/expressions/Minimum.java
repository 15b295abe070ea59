/*
 * Returns the smallest non-null argument, skipping nulls; with no usable arguments it returns
 * null, and on a tie it keeps the earliest.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Minimum numeric value.
 * 
 */
final class Minimum extends NumericFunction {

	@Override
	public Number getNumericValue() {
		Number minValue = null;
		for (int i = 0; i < argCount(); ++i) {
			Number next = argValue(i);
			if (next != null && (minValue == null || next.lessThan(minValue))) {
				minValue = next;
			}
		}
		return minValue;
	}
}
