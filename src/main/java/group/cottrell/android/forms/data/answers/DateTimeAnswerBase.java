/*
 * Provides shared storage, change detection, saving and parsing for date and date-time answers.
 * Subclasses only supply the patterns, through getWriteFormat and getParseFormat. The value is a
 * nullable Date, with null meaning unanswered.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.DateTimeValue;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The {@link DateAnswer} and {@link DateTimeAnswer} classes share so much code - this enables that sharing.
 */
abstract class DateTimeAnswerBase extends Answer implements DateTimeValue {
	private Date answer;

	protected DateTimeAnswerBase(DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
	}

	@Override
	public boolean hasAnswer() {
		return answer != null;
	}

	@Override
	public void clearAnswer() {
		setAnswer(null);
	}


	public Date getAnswer() {
		return answer;
	}

	public void setAnswer(Date answer) {
		// compareTo compares millisecond instants, so two distinct Date objects for the same
		// moment make no change.
		if (this.answer == null ? answer != null : answer == null || this.answer.compareTo(answer) != 0) {
			this.answer = answer;
			answerChanged();
		}
	}

	public Date getDateTimeValue() {
		return answer;
	}

	@Override
	public String getSavableAnswer() {
		// A new SimpleDateFormat is built on each call, so no formatter instance is shared between
		// calls.
		return answer != null ? new SimpleDateFormat(getWriteFormat()).format(answer) : null;
	}

	@Override
	public void parseAnswer(String ext) throws ParseException {
		if (ext == null || ext.trim().length() == 0) {
			setAnswer(null);
		} else {
			// Patterns are tried in array order and the first that parses wins.
			// DateFormat.parse(String) need not consume all of its input, so longer patterns must
			// come before shorter ones, or a prefix would match and the rest would be dropped.
			for (String format : getParseFormat()) {
				try {
					DateFormat fmt = new SimpleDateFormat(format);
					setAnswer(fmt.parse(ext));
					return;
				} catch (ParseException e) {
					// continue around the loop
				}
			}
			throw new ParseException("DateTimeAnswerBase: '" + ext + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
		}
	}

	@Override
	public void clone(Answer that, Context context) {
		DateTimeAnswerBase thatAnswer = (DateTimeAnswerBase) that;
		setAnswer(thatAnswer.answer);
		super.clone(that, context);
	}

	abstract protected String[] getParseFormat();

	abstract protected String getWriteFormat();
}
