/*
 * Defines a free-text question that reads a multi-line flag from its extra attributes at
 * construction and creates StringAnswer instances. The flag is written back into the
 * extra-attribute map only when it is set.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.StringAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

/**
 * Implementation of a StringQuestion as an {@see Question}.
 * 
 *
 */
public class StringQuestion extends Question {
	
	public final static String MULTI_LINE_ATTRIBUTE_NAME = "MultiLine";

	private boolean isMultiLine;

	StringQuestion(ProtoQuestion protoQuestion) {
		super(protoQuestion);
		isMultiLine = protoQuestion.isExtraAttributeTrue(MULTI_LINE_ATTRIBUTE_NAME);
	}

	public Question.Type getType() {
		return Question.Type.STRING;
	}

	public StringAnswer createAnswer(DataModelNode modelNode, AnswerListener listener) {
		return new StringAnswer(this, modelNode, listener);
	}

	@Override
	public HashMap<String, String> getExtraAttributes()
	{
		final HashMap<String, String> result;
		// When the flag is off, the base attributes are returned unchanged, so the MultiLine key
		// is left out rather than stored as false.
		if (!isMultiLine) {
			result = super.getExtraAttributes();
		} else {
			result = getNonNullExtraAttributes();
			// Stored as the string "true", which is what Boolean.TRUE.toString() produces.
			result.put(MULTI_LINE_ATTRIBUTE_NAME, Boolean.TRUE.toString());
		}
		return result;
	}
	
	public boolean isMultiLine() {
		return isMultiLine;
	}

}
