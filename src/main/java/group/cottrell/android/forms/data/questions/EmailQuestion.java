/*
 * Email question kind that reads one optional flag, ValidateFormat, from the proto's extra
 * attributes at construction and exposes it through validateFormat(). It reports Type.EMAIL,
 * creates EmailAnswer instances, and adds the flag to its serialised attributes only when it is
 * true.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.EmailAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class EmailQuestion extends Question {

    public static final String EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME = "ValidateFormat";

    private boolean validateFormat;

    EmailQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);

        String mustValidateFormat = protoQuestion.getExtraAttribute(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME);
        // Only "true", ignoring case, turns validation on; null or any other text leaves it off.
        validateFormat = Boolean.parseBoolean(mustValidateFormat);
    }

    @Override
    public Type getType() {
        return Type.EMAIL;
    }

    @Override
    public EmailAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new EmailAnswer(this, parent, listener);
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> attributes;

        // A false flag is left out rather than written as "false", which reads back as the same
        // false through parseBoolean.
        if (!validateFormat) {
            attributes = super.getExtraAttributes();
        } else {
            attributes = getNonNullExtraAttributes();
            attributes.put(EMAIL_VALIDATE_FORMAT_ATTRIBUTE_NAME, Boolean.toString(validateFormat));
        }

        return attributes;
    }

    public boolean validateFormat() {
        return validateFormat;
    }

}
