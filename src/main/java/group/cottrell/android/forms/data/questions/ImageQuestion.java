/*
 * Image question kind: it reports Type.IMAGE and builds an ImageAnswer tied to itself, the parent
 * and the listener, taking its two image flags from ImageQuestionBase.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.ImageAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

public class ImageQuestion extends ImageQuestionBase {

    ImageQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);
    }

    @Override
    public Type getType() {
        return Type.IMAGE;
    }

    @Override
    public ImageAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new ImageAnswer(this, parent, listener);
    }

}
