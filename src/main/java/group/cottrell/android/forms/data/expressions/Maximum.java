/*
 * Returns the largest non-null argument, skipping nulls; with no usable arguments it returns null,
 * and on a tie it keeps the earliest.
 */
package group.cottrell.android.forms.data.expressions;

/**
 * Maximum numeric value.
 * 
 */
final class Maximum extends NumericFunction {

	@Override
	public Number getNumericValue() {
		Number maxValue = null;
		for (int i = 0; i < argCount(); ++i) {
			Number next = argValue(i);
			if (next != null && (maxValue == null || next.greaterThan(maxValue))) {
				maxValue = next;
			}
		}
		return maxValue;
	}
}
