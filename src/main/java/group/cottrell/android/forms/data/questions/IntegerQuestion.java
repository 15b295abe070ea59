/*
 * Integer question kind: it reports Type.INTEGER and builds an IntegerAnswer tied to itself, the
 * given data model parent and the listener, leaving all reading of the proto data to Question.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.IntegerAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class IntegerQuestion extends Question {

    IntegerQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.INTEGER;
    }

    @Override
    public IntegerAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new IntegerAnswer(this, parent, listener);
    }

}
