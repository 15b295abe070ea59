/*
 * Defines a sketch question whose background image is named by an extra attribute, read once when
 * the question is built. The stored identifier is resolved through the shared ResourceStore on
 * each call. It is also written back into the extra-attribute map, so the setting is kept when
 * attributes are saved.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.Resource;
import group.cottrell.android.forms.data.ResourceStore;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.SketchAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

/**
 * Extension of the ImageQuestionBase which attaches
 * custom functionality needed - a pre-defined background.
 *
 */



public class SketchQuestion extends ImageQuestionBase {

	public static final String BACKGROUND_RESOURCE_ATTRIBUTE_NAME = "backgroundResource";

    private String backgroundResourceIdentifier;

	SketchQuestion(ProtoQuestion protoQuestion) {
		super( protoQuestion );
        backgroundResourceIdentifier = protoQuestion.getExtraAttribute(BACKGROUND_RESOURCE_ATTRIBUTE_NAME);
	}

	public Question.Type getType() {
		return Question.Type.SKETCH;
	}

	@Override
	public SketchAnswer createAnswer(DataModelNode modelNode, AnswerListener listener) {
		return new SketchAnswer(this, modelNode, listener);
	}


    public Resource getBackgroundResource() {
        // The lookup runs on every call, so a resource added to the store after construction can
        // still be found.
        return ResourceStore.getInstance().getResource(backgroundResourceIdentifier);
    }

    @Override
    public HashMap<String,String> getExtraAttributes() {
        final HashMap<String, String> result = getNonNullExtraAttributes();
        // Put runs even when the identifier is null, so the key is always present in the returned
        // HashMap, possibly with a null value.
        result.put(BACKGROUND_RESOURCE_ATTRIBUTE_NAME, backgroundResourceIdentifier);
        return result;
    }

}
