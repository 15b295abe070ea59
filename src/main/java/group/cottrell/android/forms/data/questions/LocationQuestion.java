/*
 * Location question kind that reads the AutoResolve and UserDraggable flags from the proto's extra
 * attributes at construction and exposes them through accessors. It reports Type.LOCATION, creates
 * LocationAnswer instances, and always writes both flags back into its extra attributes.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.LocationAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class LocationQuestion extends Question {

    public static final String AUTO_RESOLVE_ATTRIBUTE_NAME = "AutoResolve";
    public static final String USER_DRAGGABLE_ATTRIBUTE_NAME = "UserDraggable";

    private boolean autoResolve;
    private boolean isUserDraggable;

    LocationQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);

        String resolveAttribute = protoQuestion.getExtraAttribute(AUTO_RESOLVE_ATTRIBUTE_NAME);
        // parseBoolean accepts only "true" in any case; null, "yes" or "1" all give false.
        autoResolve = Boolean.parseBoolean(resolveAttribute);

        String draggable = protoQuestion.getExtraAttribute(USER_DRAGGABLE_ATTRIBUTE_NAME);
        isUserDraggable = Boolean.parseBoolean(draggable);
    }

    @Override
    public Type getType() {
        return Type.LOCATION;
    }

    @Override
    public LocationAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new LocationAnswer(this, parent, listener);
    }

    public boolean autoResolve() {
        return autoResolve;
    }

    public boolean isUserDraggable() {
        return isUserDraggable;
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        // Unlike the email and phone kinds, both flags are written even when false, so every
        // serialised location question carries the two keys.
        HashMap<String, String> attributes = getNonNullExtraAttributes();
        attributes.put(AUTO_RESOLVE_ATTRIBUTE_NAME, Boolean.toString(autoResolve));
        attributes.put(USER_DRAGGABLE_ATTRIBUTE_NAME, Boolean.toString(isUserDraggable));

        return attributes;
    }

}
