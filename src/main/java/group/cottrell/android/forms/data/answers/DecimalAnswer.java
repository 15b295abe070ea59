/*
 * Numeric answer held as a BigDecimal, with null meaning unanswered, and also exposed to
 * expressions as a Number through getNumericValue. Text is parsed with the BigDecimal constructor
 * and saved with toString, while previews use plain notation.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.controllers.DecimalQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.Number;
import group.cottrell.android.forms.data.expressions.NumericValue;
import group.cottrell.android.forms.data.questions.DecimalQuestion;
import group.cottrell.android.forms.util.Utils;

import java.math.BigDecimal;
import java.text.ParseException;

public class DecimalAnswer extends Answer implements NumericValue {

	private DecimalQuestion question;
	private BigDecimal answer;

	public DecimalAnswer(DecimalQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public DecimalQuestion getQuestion() {
		return question;
	}

	@Override
	public boolean hasAnswer() {
		return answer != null;
	}

	@Override
	public String getPreviewableAnswer() {
		return getAnswer() == null ? null : getAnswer().toPlainString();
	}

	@Override
	public void clearAnswer() {
		setAnswer(null);
	}


	public BigDecimal getAnswer() {
		return answer;
	}

	public void setAnswer(BigDecimal answer) {
		// compareTo ignores scale, so setting 1.00 over 1.0 is treated as no change, and the
		// stored scale stays as it was.
		if (this.answer == null ? answer != null : answer == null || this.answer.compareTo(answer) != 0) {
			this.answer = answer;
			answerChanged();
		}
	}

	public Number getNumericValue() {
		// Whole numbers (scale zero or below) become longs, for example 1E+3 gives 1000. Others
		// become doubles, for example 12.50 gives 12.5. longValueExact throws ArithmeticException
		// when the value is beyond long range.
		return answer == null ? null : answer.scale() <= 0 ? new Number(answer.longValueExact()) : new Number(answer.doubleValue());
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
			ext = ext.trim();
			// A lone minus sign counts as empty and clears the answer rather than failing to
			// parse.
			if (ext.length() == 0 || ext.equals("-")) {
				setAnswer(null);
			} else try {
				setAnswer(new BigDecimal(ext));
			} catch (NumberFormatException e) {
				// A NumberFormatException from the constructor is turned into a ParseException
				// with offset 0.
				throw new ParseException("DecimalAnswer: '" + ext + "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
			}
		}
	}

	@Override
	public void clone(Answer that, Context context) {
		DecimalAnswer thatAnswer = (DecimalAnswer) that;
		setAnswer(thatAnswer.answer);
		super.clone(that, context);
	}

	@Override
	public DecimalQuestionController createController() {
		return new DecimalQuestionController(this);
	}

}
