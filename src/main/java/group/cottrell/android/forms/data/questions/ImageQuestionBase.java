/*
 * Shared base for image question kinds that reads the PreserveOriginalSize and CameraOnly flags
 * from the proto's extra attributes, each false when missing or not "true". getExtraAttributes
 * always writes both flags back, and qualityForSize turns the first one into a quality value.
 */
package group.cottrell.android.forms.data.questions;

import java.util.HashMap;

abstract class ImageQuestionBase extends Question {

    public static final String PRESERVE_ORIGINAL_ATTRIBUTE_NAME = "PreserveOriginalSize";
    public static final String CAMERA_ONLY_ATTRIBUTE_NAME = "CameraOnly";

    private boolean preserveOriginalSize;
    private boolean cameraOnly;

    ImageQuestionBase(ProtoQuestion protoQuestion) {
        super(protoQuestion);
        preserveOriginalSize = getBooleanAttribute(protoQuestion, PRESERVE_ORIGINAL_ATTRIBUTE_NAME);
        cameraOnly = getBooleanAttribute(protoQuestion, CAMERA_ONLY_ATTRIBUTE_NAME);
    }

    public boolean preserveOriginalSize() {
        return preserveOriginalSize;
    }

    public boolean cameraOnly() {
        return cameraOnly;
    }

    public int qualityForSize(int width, int height) {
        // Preserved images get 100; otherwise images up to 1024*768 = 786432 pixels get 90, so
        // 1024x768 gives 90 and 1280x720, at 921600 pixels, gives 70.
        return preserveOriginalSize ? 100 : width * height <= 1024 * 768 ? 90 : 70;
    }

    @Override
    public HashMap<String, String> getExtraAttributes() {
        HashMap<String, String> attributes = getNonNullExtraAttributes();
        // Both flags are written even when false, so every image question carries the two keys.
        attributes.put(PRESERVE_ORIGINAL_ATTRIBUTE_NAME, Boolean.toString(preserveOriginalSize));
        attributes.put(CAMERA_ONLY_ATTRIBUTE_NAME, Boolean.toString(cameraOnly));

        return attributes;
    }

    private boolean getBooleanAttribute(ProtoQuestion protoQuestion, String attributeName) {
        String value = protoQuestion.getExtraAttribute(attributeName);
        return Boolean.parseBoolean(value);
    }

}
