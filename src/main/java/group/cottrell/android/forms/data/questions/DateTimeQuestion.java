/*
 * Date-and-time question kind: it reports Type.DATE_TIME and builds a DateTimeAnswer tied to
 * itself, the given data model parent and the listener, leaving reading of the proto data to
 * Question.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.DateTimeAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class DateTimeQuestion extends Question {

    DateTimeQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.DATE_TIME;
    }

    @Override
    public DateTimeAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new DateTimeAnswer(this, parent, listener);
    }

}
