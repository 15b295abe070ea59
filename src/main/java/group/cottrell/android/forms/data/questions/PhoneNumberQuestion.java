/*
 * Phone number question kind that reads one optional flag, DisableFormatting, from the proto's
 * extra attributes at construction and exposes it through disableFormatting(). It reports
 * Type.PHONE_NUMBER, creates PhoneNumberAnswer instances, and adds the flag to its serialised
 * attributes only when set.
 */
package group.cottrell.android.forms.data.questions;

import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.answers.PhoneNumberAnswer;
import group.cottrell.android.forms.data.expressions.DataModelNode;

import java.util.HashMap;

public class PhoneNumberQuestion extends Question {

    public static final String PHONE_NUMBER_DISABLE_FORMATTING_ATTRIBUTE_NAME = "DisableFormatting";

    private boolean disableFormatting;

    PhoneNumberQuestion(ProtoQuestion protoQuestion) {
        super(protoQuestion);

        String mustDisableFormatting = protoQuestion.getExtraAttribute(PHONE_NUMBER_DISABLE_FORMATTING_ATTRIBUTE_NAME);
        // Only "true", ignoring case, disables formatting; a missing attribute keeps formatting
        // on.
        disableFormatting = Boolean.parseBoolean(mustDisableFormatting);
    }

    @Override
    public Type getType() {
        return Type.PHONE_NUMBER;
    }

    @Override
    public PhoneNumberAnswer createAnswer(DataModelNode parent, AnswerListener listener) {
        return new PhoneNumberAnswer(this, parent, listener);
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> attributes;

        // A false flag is omitted instead of written as "false", which parses back to the same
        // false value.
        if (!disableFormatting) {
            attributes = super.getExtraAttributes();
        } else {
            attributes = getNonNullExtraAttributes();
            attributes.put(PHONE_NUMBER_DISABLE_FORMATTING_ATTRIBUTE_NAME, Boolean.toString(disableFormatting));
        }

        return attributes;
    }

    public boolean disableFormatting() {
        return disableFormatting;
    }

}
