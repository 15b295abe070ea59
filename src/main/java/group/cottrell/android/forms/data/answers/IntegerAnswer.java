/*
 * Holds an optional whole-number answer as a Long, exposes it as a Number for expressions and
 * saves it as its decimal string. Every change goes through setAnswer, which notifies listeners
 * only when the value really differs, and parseAnswer turns text into that value.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;

import group.cottrell.android.forms.controllers.IntegerQuestionController;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.Number;
import group.cottrell.android.forms.data.expressions.NumericValue;
import group.cottrell.android.forms.data.questions.IntegerQuestion;
import group.cottrell.android.forms.util.Utils;

import java.math.BigDecimal;
import java.text.ParseException;

public class IntegerAnswer extends Answer implements NumericValue {

    private IntegerQuestion question;
    private Long answer; // null if no answer set

    public IntegerAnswer(IntegerQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public IntegerQuestion getQuestion() {
        return question;
    }

    @Override
    public boolean hasAnswer() {
        return answer != null;
    }

    @Override
    public String getPreviewableAnswer() {
        return (getAnswer() == null) ? null : getAnswer().toString();
    }

    @Override
    public void clearAnswer() {
        setAnswer(null);
    }

    public Long getAnswer() {
        return answer;
    }

    public void setAnswer(Long answer) {
        // Compares by value through unboxing, so setting 5 while 5 is held, or null while null is
        // held, does not call answerChanged.
        if ( (this.answer == null) ? (answer != null) :
                      (answer == null || this.answer != answer.longValue()) ) {
            this.answer = answer;
            answerChanged();
        }
    }

    @Override
    public Number getNumericValue() {
        return (answer == null) ? null : new Number(answer.longValue());
    }

    @Override
    public String getSavableAnswer() {
        return (answer == null) ? null : answer.toString();
    }

    @Override
    public void parseAnswer(String stringValue) throws ParseException {
        if ( stringValue == null ) {
            setAnswer(null);
        }
        else {
            stringValue = stringValue.trim();
            // An empty string or a lone minus sign counts as no answer rather than a parse error.
            if ( stringValue.length() == 0 || stringValue.equals("-") ) {
                setAnswer(null);
            }
            else {
                try {
                    // accept decimal values whose fraction is zero
                    BigDecimal bigDecimal = new BigDecimal(stringValue);
                    // longValueExact throws for any nonzero fraction or any value outside the long
                    // range: 12.0 gives 12 and 1e3 gives 1000, while 12.5 or 1e19 fails. Every
                    // such failure becomes a ParseException.
                    setAnswer(bigDecimal.longValueExact());
                }
                catch ( Exception e ) {
                    throw new ParseException("IntegerAnswer: '" + stringValue +
                            "' for question " + getQuestion().getPath() + " cannot be parsed.", 0);
                }
            }
        }
    }

    @Override
    public void clone(Answer other, Context context) {
        IntegerAnswer source = (IntegerAnswer)other;

        // Going through setAnswer means listeners hear of the copy only when it changes the value.
        this.setAnswer(source.answer);
        super.clone(other, context);
    }

    @Override
    public IntegerQuestionController createController() {
        return new IntegerQuestionController(this);
    }
}
