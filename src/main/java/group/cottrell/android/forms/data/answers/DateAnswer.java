/*
 * Date-only answer that reuses DateTimeAnswerBase for storage, change detection and parsing. It
 * supplies one hyphenated year-month-day pattern for both writing and reading, so saved text
 * parses back with the same pattern.
 */
package group.cottrell.android.forms.data.answers;

import group.cottrell.android.forms.controllers.DateQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.DateQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.DateFormat;

public class DateAnswer extends DateTimeAnswerBase {
	public final static String WRITE_FORMAT = "yyyy'-'MM'-'dd";
	public final static String[] PARSE_FORMATS = {WRITE_FORMAT};

	private DateQuestion question;

	public DateAnswer(DateQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public DateQuestion getQuestion() {
		return question;
	}

	@Override
	public String getPreviewableAnswer() {
		// The preview uses the locale's medium date style rather than the fixed saving pattern,
		// and is null when unanswered.
		return getAnswer() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(getAnswer()) : null;
	}

	@Override
	public DateQuestionController createController() {
		return new DateQuestionController(this);
	}

	@Override
	public boolean hasDatePart() {
		// Reports a date part but no time part, unlike DateTimeAnswer.
		return true;
	}

	@Override
	public boolean hasTimePart() {
		return false;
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
