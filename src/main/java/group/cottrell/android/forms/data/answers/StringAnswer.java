/*
 * Holds a free-text answer as a String and fires answerChanged only when the value really changes,
 * with null and non-null told apart. The saved form is the raw string and parsing stores the input
 * as is; the preview flattens line breaks into spaces and trims the ends.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.controllers.StringQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.StringQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public class StringAnswer extends Answer {

	private StringQuestion question;
	private String answer;

	public StringAnswer(StringQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public StringQuestion getQuestion() {
		return question;
	}

	@Override
	public boolean hasAnswer() {
		// An empty string is stored but counts as no answer.
		return answer != null && answer.length() > 0;
	}

	@Override
	public String getPreviewableAnswer() {
		String displayed = getAnswer();
		if (displayed != null) {
			// Line breaks become spaces so the preview fits on one line; "a\nb " becomes "a b".
			displayed = displayed.replace('\n', ' ').replace('\r', ' ').trim();
		}
		return displayed;
	}

	@Override
	public void clearAnswer() {
		// Going through setAnswer fires a change only if a value was set.
		setAnswer(null);
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String value) {
		// Works with null: a change is seen when exactly one value is null, or when both are
		// non-null and differ.
		if (answer == null ? value != null : value == null || !answer.equals(value)) {
			answer = value;
			answerChanged();
		}
	}

	@Override
	public String getSavableAnswer() {
		return answer;
	}

	@Override
	public void parseAnswer(String value) throws ParseException {
		// No check is made: any string is taken, and null clears the answer.
		setAnswer(value);
	}

	@Override
	public void clone(Answer source, Context context) {
		setAnswer(((StringAnswer)source).answer);
		super.clone(source, context);
	}

	@Override
	public StringQuestionController createController() {
		return new StringQuestionController(this);
	}

}
