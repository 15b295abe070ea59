package group.cottrell.android.forms.data.expressions;

import group.cottrell.android.forms.data.answers.DateAnswer;
import group.cottrell.android.forms.data.answers.DateTimeAnswer;
import group.cottrell.android.forms.data.answers.TimeAnswer;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Base for date/time-valued expressions, each acting as its own date/time view. The text form
 * is the write format of the answer type with the same parts, so a calculated answer parses it
 * back.
 */
abstract class DateTimeExpression extends Expression implements DateTimeValue {
	@Override
	public boolean isDateTime() {
		return true;
	}

	@Override
	public DateTimeValue asDateTime() {
		return this;
	}

	@Override
	public String getValue() {
		Date value = getDateTimeValue();
		if (value == null) {
			return null;
		}
		String format = !hasTimePart() ? DateAnswer.WRITE_FORMAT : hasDatePart() ? DateTimeAnswer.WRITE_FORMAT : TimeAnswer.WRITE_FORMAT;
		return new SimpleDateFormat(format).format(value);
	}

	@Override
	public boolean hasValue() {
		return getDateTimeValue() != null;
	}
}
