/*
 * Stores a sketch as a JPEG file through ExternalFileAnswer. When the bitmap comes from the
 * drawing surface, the question picks the JPEG quality from its width and height. Imported byte
 * data is decoded into a bitmap and written again as JPEG at full quality, and data that can't be
 * decoded is rejected. Like other image answers, it has no text preview.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import group.cottrell.android.forms.controllers.SketchQuestionController;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.questions.SketchQuestion;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;

public class SketchAnswer extends ExternalFileAnswer {

	private SketchQuestion question;

	public SketchAnswer(SketchQuestion question, DataModelNode parent, AnswerListener listener) {
		super(parent, listener);
		Utils.assertTrue(question != null);
		this.question = question;
	}

	@Override
	public SketchQuestion getQuestion() {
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
		// decodeByteArray returns null for data it can't read, which becomes the FormException
		// below.
		Bitmap bitmap = BitmapFactory.decodeByteArray(answer, 0, answer.length);
		if(bitmap != null) {
			// Imported sketches are saved at fixed quality 100 rather than the question's
			// size-based quality.
			setAnswer(context, bitmap, Bitmap.CompressFormat.JPEG, 100, 0);
		}
		else {
			throw new FormException("Failed to decode sketch answer data");
		}
	}

	@Override
	public SketchQuestionController createController() {
		return new SketchQuestionController(this);
	}

	@Override
	protected String getFileExtension() {
		// Must match the JPEG format used in both save paths.
		return "jpg";
	}

}
