package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.controllers.ImageQuestionController;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.ImageQuestion;
import group.cottrell.android.forms.presentation.views.ImageCapture;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

/**
 * Image question answer, always stored as a JPEG file.
 */
public class ImageAnswer extends ExternalFileAnswer {

    /**
     * Size target passed to the image decoders when the question does not preserve the original
     * size.
     */
    private static final int SCALED_IMAGE_EDGE = 1024;

    private ImageQuestion question;

    public ImageAnswer(ImageQuestion question, DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
        Utils.assertTrue(question != null);
        this.question = question;
    }

    @Override
    public ImageQuestion getQuestion() {
        return question;
    }

    @Override
    public String getPreviewableAnswer() {
        return null; // do not preview answers for image questions
    }

    /**
     * Sets the answer from a camera picture, scaling it unless the question is flagged to preserve size
     */
    public void setAnswerFromCamera(Context context, File picture) {
        // Listeners get a started call, then exactly one succeeded or failed call. Every exception
        // is caught and reported as failed, never thrown.
        for ( AnswerListener l : listeners ) {
            if ( l instanceof ImageAnswerListener ) {
                ((ImageAnswerListener)l).imageFromCameraStarted();
            }
        }
        try {
            // A preserved picture is copied byte for byte and keeps its own metadata, so no
            // orientation is added.
            if ( question.preserveOriginalSize() ) {
                // just use the file as-is to set the answer
                setAnswer(context, picture);
            }
            else {
                // make the answer a scaled version of the orig camera file
                String path = picture.getAbsolutePath();
                Bitmap bitmap = ImageCapture.decodeBitmapToSize(path, SCALED_IMAGE_EDGE);
                // The re-encoded bitmap carries no EXIF, so the orientation is read from the
                // original file and written back onto the answer.
                setAnswer(context, bitmap, ImageCapture.getExifOrientation(path));
            }
            for ( AnswerListener l : listeners ) {
                if ( l instanceof ImageAnswerListener ) {
                    ((ImageAnswerListener)l).imageFromCameraSucceeded();
                }
            }
        }
        catch( Exception e ) {
            FormsLog.logError(context, "ImageAnswer", "setAnswerFromCamera", e);
            for ( AnswerListener l : listeners ) {
                if ( l instanceof ImageAnswerListener ) {
                    ((ImageAnswerListener)l).imageFromCameraFailed();
                }
            }
        }
    }

    /**
     * Sets the answer from a gallery picture, scaling it unless the question is flagged to preserve size
     */
    public void setAnswerFromGallery(Context context, Uri picture) {
        // Gallery input to a camera-only question is logged and ignored. The answer is unchanged
        // and no listener is notified.
        if ( question.cameraOnly() ) {
            FormsLog.logError(context, "ImageAnswer", "setAnswerFromGallery", "answering a camera-only image question from gallery");
        }
        else {
            for ( AnswerListener l : listeners ) {
                if ( l instanceof ImageAnswerListener ) {
                    ((ImageAnswerListener)l).imageFromGalleryStarted();
                }
            }
            try {
                if ( question.preserveOriginalSize() ) {
                    // just use the file as-is to set the answer
                    setAnswer(context, picture);
                }
                else {
                    // make the answer a scaled version of the gallery file
                    Bitmap bitmap = ImageCapture.getImageFromGallery(context, picture, SCALED_IMAGE_EDGE);
                    // Orientation comes from the gallery source for the same reason as with camera
                    // pictures.
                    setAnswer(context, bitmap, ImageCapture.getExifOrientation(context, picture));
                }
                for ( AnswerListener l : listeners ) {
                    if ( l instanceof ImageAnswerListener ) {
                        ((ImageAnswerListener)l).imageFromGallerySucceeded();
                    }
                }
            }
            catch( Exception e ) {
                FormsLog.logError(context, "ImageAnswer", "setAnswerFromGallery", e);
                for ( AnswerListener l : listeners ) {
                    if ( l instanceof ImageAnswerListener ) {
                        ((ImageAnswerListener)l).imageFromGalleryFailed();
                    }
                }
            }
        }
    }

    /**
     * Set from a bitmap input, compressing it as JPEG with a quality the question chooses for its size
     */
    public void setAnswer(Context context, Bitmap bitmap, int exifOrientation ) throws IOException {
        // Quality is chosen from the dimensions of the bitmap actually stored, after any scaling.
        int quality = question.qualityForSize(bitmap.getWidth(), bitmap.getHeight());
        setAnswer(context, bitmap, Bitmap.CompressFormat.JPEG, quality, exifOrientation);
    }

    /**
     * Parse an answer that was base64 encoded in the submission
     *
     * @param context context
     * @param data non-base64-encoded data
     * @throws FormException if input data is invalid
     */
    @Override
    public void parseAnswer(Context context, byte[] data) throws FormException, IOException {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if ( bitmap == null ) {
            throw new FormException("Failed to decode image answer data");
        }
        // Submission data is decoded and re-encoded as JPEG at quality 100 with no orientation
        // tag, whatever its original format.
        setAnswer(context, bitmap, Bitmap.CompressFormat.JPEG, 100, 0);
    }

    @Override
    public ImageQuestionController createController() {
        return new ImageQuestionController(this);
    }

    @Override
    protected String getFileExtension() {
        return "jpg";
    }
}
