/*
 * Callbacks that extend AnswerListener with start, success and failure events for camera and
 * gallery images.
 */
package group.cottrell.android.forms.data.answers;

public interface ImageAnswerListener extends AnswerListener {
    void imageFromCameraStarted();
    void imageFromCameraSucceeded();
    void imageFromCameraFailed();

    void imageFromGalleryStarted();
    void imageFromGallerySucceeded();
    void imageFromGalleryFailed();
}
