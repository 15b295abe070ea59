package group.cottrell.android.forms.data.expressions;

import java.math.BigDecimal;

/**
 * The number type of expressions: a whole number kept exactly as a long, or a decimal as a
 * double. Operations on two whole numbers stay whole where the result is; the static operations
 * give null when either operand is null.
 */
public final class Number extends java.lang.Number {
	private final boolean whole;
	private final long longValue;
	private final double doubleValue;

	public Number(long value) {
		this.whole = true;
		this.longValue = value;
		this.doubleValue = value;
	}

	public Number(double value) {
		this.whole = false;
		this.longValue = (long) value;
		this.doubleValue = value;
	}

	public static Number add(Number a, Number b) {
		if (a == null || b == null) {
			return null;
		}
		return a.whole && b.whole ? new Number(a.longValue + b.longValue) : new Number(a.doubleValue + b.doubleValue);
	}

	public static Number subtract(Number a, Number b) {
		if (a == null || b == null) {
			return null;
		}
		return a.whole && b.whole ? new Number(a.longValue - b.longValue) : new Number(a.doubleValue - b.doubleValue);
	}

	public static Number multiply(Number a, Number b) {
		if (a == null || b == null) {
			return null;
		}
		return a.whole && b.whole ? new Number(a.longValue * b.longValue) : new Number(a.doubleValue * b.doubleValue);
	}

	/**
	 * Division by zero gives null. Two whole numbers give a whole number only when they divide
	 * exactly, so 6 / 3 is 2 and 7 / 2 is 3.5.
	 */
	public static Number divide(Number a, Number b) {
		if (a == null || b == null || b.doubleValue == 0) {
			return null;
		}
		if (a.whole && b.whole && a.longValue % b.longValue == 0) {
			return new Number(a.longValue / b.longValue);
		}
		return new Number(a.doubleValue / b.doubleValue);
	}

	/**
	 * Remainder with the sign of the dividend, so -7 mod 3 is -1. Zero divisor gives null.
	 */
	public static Number modulus(Number a, Number b) {
		if (a == null || b == null || b.doubleValue == 0) {
			return null;
		}
		return a.whole && b.whole ? new Number(a.longValue % b.longValue) : new Number(a.doubleValue % b.doubleValue);
	}

	public boolean lessThan(Number other) {
		return whole && other.whole ? longValue < other.longValue : doubleValue < other.doubleValue;
	}

	public boolean lessThanOrEqualTo(Number other) {
		return whole && other.whole ? longValue <= other.longValue : doubleValue <= other.doubleValue;
	}

	public boolean greaterThan(Number other) {
		return other.lessThan(this);
	}

	@Override
	public int intValue() {
		return whole ? (int) longValue : (int) doubleValue;
	}

	@Override
	public long longValue() {
		return longValue;
	}

	@Override
	public float floatValue() {
		return (float) doubleValue;
	}

	@Override
	public double doubleValue() {
		return doubleValue;
	}

	/**
	 * Numbers are equal by value, so 2 equals 2.0.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Number)) {
			return false;
		}
		Number other = (Number) o;
		return whole && other.whole ? longValue == other.longValue : doubleValue == other.doubleValue;
	}

	@Override
	public int hashCode() {
		return Double.valueOf(doubleValue).hashCode();
	}

	/**
	 * Plain decimal text that BigDecimal parses back, without exponent or trailing zeros: 7, 2.5.
	 */
	@Override
	public String toString() {
		if (whole) {
			return Long.toString(longValue);
		}
		if (Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)) {
			return Double.toString(doubleValue);
		}
		BigDecimal decimal = BigDecimal.valueOf(doubleValue);
		return decimal.signum() == 0 ? "0" : decimal.stripTrailingZeros().toPlainString();
	}
}
