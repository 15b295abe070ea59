/*
 * Keeps a yes/no answer as a nullable Boolean, where null means unanswered, and exposes it to
 * expressions through getBooleanValue. Saving writes "true" or "false", and parseAnswer reads the
 * same words back. Every change goes through setAnswer, so answerChanged() fires only on a real
 * change.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.controllers.BooleanQuestionController;
import group.cottrell.android.forms.data.expressions.BooleanValue;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.BooleanQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public class BooleanAnswer extends Answer implements BooleanValue {
	private BooleanQuestion question;
	private Boolean answer;

	public BooleanAnswer(BooleanQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public BooleanQuestion getQuestion() {
		return question;
	}

	@Override
	public boolean hasAnswer() {
		return answer != null;
	}

	@Override
	public String getPreviewableAnswer() {
		return null;
	}

	@Override
	public void clearAnswer() {
		setAnswer(null);
	}

	public Boolean getAnswer() {
		return answer;
	}

	public void setAnswer(Boolean answer) {
		// Compares by booleanValue, so a different Boolean instance holding the same value counts
		// as no change. Null on one side and a non-null value on the other always differ.
		if (this.answer == null ? answer != null : answer == null || this.answer.booleanValue() != answer.booleanValue()) {
			this.answer = answer;
			answerChanged();
		}
	}

	public Boolean getBooleanValue() {
		return answer;
	}

	@Override
	public String getSavableAnswer() {
		return answer != null ? answer.toString() : null;
	}

	@Override
	public void parseAnswer(String ext) throws ParseException {
		if (ext == null) {
			setAnswer(null);
		} else {
			// Trimming and case-insensitive matching accept " TRUE " as true, and blank text
			// clears the answer.
			ext = ext.trim();
			if (ext.length() == 0) {
				setAnswer(null);
			} else if ("true".equalsIgnoreCase(ext)) {
				setAnswer(true);
			} else if ("false".equalsIgnoreCase(ext)) {
				setAnswer(false);
			} else {
				// Any other word, such as "yes", is rejected with error offset 0 and the question
				// path in the message.
				throw new ParseException("BooleanAnswer.parseAnswer: '" + ext + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
			}
		}
	}

	@Override
	public void clone(Answer that, Context context) {
		BooleanAnswer thatAnswer = (BooleanAnswer) that;
		setAnswer(thatAnswer.answer);
		super.clone(that, context);
	}

	@Override
	public BooleanQuestionController createController() {
		return new BooleanQuestionController(this);
	}
}
