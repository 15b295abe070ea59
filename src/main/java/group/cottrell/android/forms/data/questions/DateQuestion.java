/*
 * Date question kind: it reports Type.DATE and builds a DateAnswer tied to itself, the given data
 * model parent and the listener, leaving all reading of the proto data to Question.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.DateAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class DateQuestion extends Question {

    DateQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.DATE;
    }

    @Override
    public DateAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new DateAnswer(this, parent, listener);
    }

}
