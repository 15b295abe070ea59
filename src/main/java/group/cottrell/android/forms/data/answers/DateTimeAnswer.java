/*
 * Date-and-time answer built on DateTimeAnswerBase. It saves with a pattern that includes seconds
 * and a numeric zone offset, and accepts three patterns when reading.
 */
package group.cottrell.android.forms.data.answers;

import group.cottrell.android.forms.controllers.DateTimeQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.DateTimeQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.DateFormat;

public class DateTimeAnswer extends DateTimeAnswerBase {
	public final static String WRITE_FORMAT = "yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ";
	/**
	 * The base class tries these in order: the full form with zone first, then without zone, then
	 * without seconds. Text without a zone is read in the formatter's default time zone.
	 */
	public final static String[] PARSE_FORMATS = {"yyyy'-'MM'-'dd'T'HH':'mm':'ssZZZ", "yyyy'-'MM'-'dd'T'HH':'mm':'ss", "yyyy'-'MM'-'dd'T'HH':'mm"};

	private DateTimeQuestion question;

	public DateTimeAnswer(DateTimeQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public DateTimeQuestion getQuestion() {
		return question;
	}

	@Override
	public String getPreviewableAnswer() {
		// The preview joins the locale's medium date and short time with " at ", and is null when
		// unanswered.
		return getAnswer() == null ? null : (
				DateFormat.getDateInstance(DateFormat.MEDIUM).format(getAnswer()) + " at " +
						DateFormat.getTimeInstance(DateFormat.SHORT).format(getAnswer()));
	}

	@Override
	public DateTimeQuestionController createController() {
		return new DateTimeQuestionController(this);
	}

	@Override
	public boolean hasDatePart() {
		return true;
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
