/*
 * Stores an email address as a string answer and adds an optional format check on top of the base
 * validation. validate and getValidationError both run the base checks first. Only after that, and
 * only if the question asks for it, is the text matched against Android's email address pattern.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.controllers.EmailQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.EmailQuestion;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public class EmailAnswer extends Answer {

	private EmailQuestion question;
	private String answer;

	public EmailAnswer(EmailQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public EmailQuestion getQuestion() {
		return question;
	}

	@Override
	public boolean hasAnswer() {
		return answer != null && answer.length() > 0;
	}

	@Override
	public String getPreviewableAnswer() {
		return getAnswer();
	}

	@Override
	public void clearAnswer() {
		setAnswer(null);
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		if (this.answer == null ? answer != null : answer == null || !this.answer.equals(answer)) {
			this.answer = answer;
			answerChanged();
		}
	}

	@Override
	public String getSavableAnswer() {
		return answer;
	}

	@Override
	public void parseAnswer(String ext) throws ParseException {
		// Stored as given with no trimming, so format checks see the exact saved text.
		setAnswer(ext);
	}

	@Override
	public void clone(Answer that, Context context) {
		EmailAnswer thatAnswer = (EmailAnswer) that;
		setAnswer(thatAnswer.answer);
		super.clone(that, context);
	}

	@Override
	public EmailQuestionController createController() {
		return new EmailQuestionController(this);
	}

	@Override
	public boolean validate() {
		if (!super.validate()) {
			return false;
		}
		// When format checking is off, the base result alone decides.
		return !question.validateFormat() || isValidEmailFormat();
	}

	@Override
	public String getValidationError(Context context) {
		String validationError = super.getValidationError(context);
		// A non-empty base error is returned unchanged. Otherwise the result is the email message
		// or null, so an empty base string becomes null.
		if (TextUtils.isEmpty(validationError)) {
			if (question.validateFormat() && !isValidEmailFormat()) {
				validationError = context.getString(R.string.form_completion_invalid_email_address_error);
			} else {
				validationError = null;
			}
		}
		return validationError;
	}

	private boolean isValidEmailFormat() {
		// Empty or null text counts as well-formed, which leaves missing answers to the base
		// rules.
		return TextUtils.isEmpty(answer) || Patterns.EMAIL_ADDRESS.matcher(answer).matches();
	}
}
