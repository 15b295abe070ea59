/*
 * Password question kind: it reports Type.PASSWORD and builds a PasswordAnswer tied to itself, the
 * given data model parent and the listener, leaving all reading of the proto data to Question.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.PasswordAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class PasswordQuestion extends Question {

    PasswordQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.PASSWORD;
    }

    @Override
    public PasswordAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new PasswordAnswer(this, parent, listener);
    }

}
