/*
 * Decimal question kind: it reports Type.DECIMAL and builds a DecimalAnswer tied to itself, the
 * given data model parent and the listener, leaving all reading of the proto data to Question.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.DecimalAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class DecimalQuestion extends Question {

    DecimalQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.DECIMAL;
    }

    @Override
    public DecimalAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new DecimalAnswer(this, parent, listener);
    }

}
