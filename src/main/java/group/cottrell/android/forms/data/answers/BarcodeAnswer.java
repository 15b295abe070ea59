/*
 * Holds the text read from a barcode as the answer to a barcode question, and saves and restores
 * it unchanged. Every change goes through setAnswer, which calls answerChanged() only when the
 * value really differs. clearAnswer, parseAnswer and clone all route through it.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;

import group.cottrell.android.forms.controllers.BarcodeQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.BarcodeQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public class BarcodeAnswer extends Answer {
	private String answer;
	private BarcodeQuestion question;

	public BarcodeAnswer(BarcodeQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public BarcodeQuestion getQuestion() {
		return question;
	}

	@Override
	public boolean hasAnswer() {
		return !TextUtils.isEmpty(answer);
	}

	@Override
	public String getPreviewableAnswer() {
		return null;
	}

	@Override
	public void clearAnswer() {
		setAnswer(null);
	}


	@Override
	public String getSavableAnswer() {
		return answer;
	}

	@Override
	public void parseAnswer(String ext) throws ParseException {
		// Stores the text as given, with no trimming or checks, so this never throws.
		setAnswer(ext);
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		// Null-safe inequality test: null over null, or an equal string, makes no change. An empty
		// string still counts as a change from null, even though hasAnswer is false for both.
		if (this.answer == null ? answer != null : answer == null || !this.answer.equals(answer)) {
			this.answer = answer;
			answerChanged();
		}
	}


	@Override
	public void clone(Answer that, Context context) {
		BarcodeAnswer thatAnswer = (BarcodeAnswer) that;
		setAnswer(thatAnswer.answer);
		super.clone(that, context);
	}

	@Override
	public BarcodeQuestionController createController() {
		return new BarcodeQuestionController(this);
	}
}
