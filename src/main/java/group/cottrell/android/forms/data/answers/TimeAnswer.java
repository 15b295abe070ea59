/*
 * Keeps a time-of-day answer on top of DateTimeAnswerBase, which has a time part and no date part.
 * It writes times with a zone offset and accepts time strings with or without seconds and zone, as
 * well as full date-time strings. Previews use the short time style of the default locale.
 */
package group.cottrell.android.forms.data.answers;

import group.cottrell.android.forms.controllers.TimeQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.TimeQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.DateFormat;

public class TimeAnswer extends DateTimeAnswerBase {

	/**
	 * Writes hours, minutes and seconds followed by the zone offset.
	 */
	public static final String WRITE_FORMAT = "HH':'mm':'ssZZZ";
	public static final String[] PARSE_FORMATS = {
			"HH':'mm':'ssZZZ",
			"HH':'mm':'ss",
			"HH':'mm",
			
			// full date-time values are accepted as well
			"yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ",
			"yyyy'-'MM'-'dd'T'HH':'mm':'ss",
			"yyyy'-'MM'-'dd'T'HH':'mm",
	};

	private TimeQuestion question;

	public TimeAnswer(TimeQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public TimeQuestion getQuestion() {
		return question;
	}

	@Override
	public String getPreviewableAnswer() {
		// The short time style is used, and null is passed through when there is no answer.
		return getAnswer() != null ? DateFormat.getTimeInstance(DateFormat.SHORT).format(getAnswer()) : null;
	}

	@Override
	public TimeQuestionController createController() {
		return new TimeQuestionController(this);
	}

	@Override
	public boolean hasDatePart() {
		// These two flags tell the shared base class to treat the value as a time only.
		return false;
	}

	@Override
	public boolean hasTimePart() {
		return true;
	}

	@Override
	protected String[] getParseFormat() {
		return PARSE_FORMATS;
	}

	@Override
	protected String getWriteFormat() {
		return WRITE_FORMAT;
	}

}
