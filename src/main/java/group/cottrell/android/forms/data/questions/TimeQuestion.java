/*
 * Defines a question of type TIME with no settings of its own: it passes the proto question to the
 * base class and creates a TimeAnswer bound to the given data model node and listener.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.TimeAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

/**
 * Implementation of a TimeQuestion as an {@see group.cottrell.android.forms.data.questions.Question}.
 * 
 *
 */
public class TimeQuestion extends Question {

	TimeQuestion(ProtoQuestion protoQuestion) {
		super(protoQuestion);
	}

	@Override
	public Question.Type getType() {
		return Question.Type.TIME;
	}

    @Override
    public TimeAnswer createAnswer(DataModelNode modelNode, AnswerListener listener) {
	    return new TimeAnswer(this, modelNode, listener);
    }
}
