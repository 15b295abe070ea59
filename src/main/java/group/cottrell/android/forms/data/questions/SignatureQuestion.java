/*
 * Builds on ImageQuestionBase, adding only the SIGNATURE type and a factory that wraps this
 * question, the data-model parent and the listener in a SignatureAnswer.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.SignatureAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class SignatureQuestion extends ImageQuestionBase {

    SignatureQuestion( ProtoQuestion proto ) {
        super( proto );
    }

    @Override
    public Type getType() { return Type.SIGNATURE; }

    @Override
    public SignatureAnswer createAnswer(
            DataModelNode               dataModelParent,
            AnswerListener     answerListener ) {

        return new SignatureAnswer( this, dataModelParent, answerListener );
    }
}
