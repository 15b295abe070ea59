/*
 * Boolean question kind: it reports Type.BOOLEAN and builds a BooleanAnswer tied to itself, the
 * given data model parent and the listener, leaving all reading of the proto data to Question.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.BooleanAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class BooleanQuestion extends Question {

    BooleanQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.BOOLEAN;
    }

    @Override
    public BooleanAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new BooleanAnswer(this, parent, listener);
    }

}
