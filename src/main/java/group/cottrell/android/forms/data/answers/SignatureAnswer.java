/*
 * Stores a signature as a JPEG file through ExternalFileAnswer. The JPEG quality is picked by the
 * question from the bitmap's width and height, the answer has no text preview, and every attempt
 * to load it from outside byte data is refused with an error.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;

import group.cottrell.android.forms.controllers.SignatureQuestionController;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.SignatureQuestion;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class SignatureAnswer extends ExternalFileAnswer {

	private SignatureQuestion question;

	public SignatureAnswer(SignatureQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public SignatureQuestion getQuestion() {
		return question;
	}

	@Override
	public String getPreviewableAnswer() {
		// An image has no text form, so previews always get null.
		return null;
	}

	public void setAnswer(Context context, Bitmap bitmap) throws IOException {
		if (bitmap == null) {
			// The File cast picks the overload that clears the stored file.
			setAnswer(context, (File)null);
		}
		else {
			int quality = question.qualityForSize(bitmap.getWidth(), bitmap.getHeight());
			setAnswer(context, bitmap, Bitmap.CompressFormat.JPEG, quality, 0);
		}
	}

	@Override
	public void parseAnswer(Context context, byte[] answer) throws FormException, IOException {
		// Always throws: a signature can only come from a bitmap given to setAnswer, never from
		// imported bytes.
		throw new FormException("Setting signature answers externally is not allowed");
	}

	@Override
	public SignatureQuestionController createController() {
		return new SignatureQuestionController(this);
	}

	@Override
	protected String getFileExtension() {
		// Must match the JPEG format used when saving.
		return "jpg";
	}
}
