/*
 * Keeps a form answer as a file in the app's private files directory, named with a fixed prefix, a
 * random UUID and an extension the subclass supplies. Each setAnswer overload points the field at
 * a newly named file and fills it from a bitmap, a file or a content Uri. If writing fails, it
 * removes that file and resets the field, and on success it notifies listeners through
 * answerChanged. An answer counts as present only while its file exists on disk. When saved, it
 * becomes an empty element, an element naming the UUID part of the file name, or base64 of the
 * whole file, and addFilePaths maps that same UUID to the file's path.
 */
package group.cottrell.android.forms.data.answers;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.XmlWriter;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class ExternalFileAnswer extends Answer {

    /**
     * Every generated answer file name starts with this, which lets deleteAllAnswerFiles find the
     * files and lets extractIdentifierFromAnswerFileName strip it off.
     */
    public static final String ANSWER_FILE_PREFIX = "FileAnswer-";

    /**
     * Set by createAnswerFile before the file is written, so for a moment it can name a file that
     * does not exist yet.
     */
    private File answer; // null if no answer set

    public ExternalFileAnswer(DataModelNode parent, AnswerListener listener) {
        super(parent, listener);
    }

    /**
     * Unconditionally delete all file answers from app-specific directory.
     */
    public static void deleteAllAnswerFiles(Context context) {
        Utils.deleteAllAppFilesWithPrefix(context, ANSWER_FILE_PREFIX);
    }

    private static void copy(FileDescriptor input, File destination) throws IOException {
        FileInputStream in = new FileInputStream(input);
        try {
            copy(in, destination);
        }
        finally {
            in.close();
        }
    }

    private static void copy(File input, File destination) throws IOException {
        FileInputStream in = new FileInputStream(input);
        try {
            copy(in, destination);
        }
        finally {
            in.close();
        }
    }

    /**
     * Copies in 10240-byte chunks until read returns -1, and opening the FileOutputStream creates
     * or truncates the destination, so the result holds exactly the input's bytes. Only the output
     * stream is closed here, and the overloads above close the input.
     */
    private static void copy(FileInputStream in, File destination) throws IOException {
        FileOutputStream out = new FileOutputStream(destination);
        try {
            byte[] buf = new byte[10240];
            int l = in.read(buf);
            while( l != -1 ) {
                out.write(buf, 0, l);
                l = in.read(buf);
            }
        }
        finally {
            out.close();
        }
    }

    @Override
    public boolean hasAnswer() {
        // A field that is set but whose file has been deleted on disk still counts as no answer.
        return answer != null && answer.exists();
    }

    @Override
    public void clearAnswer() {
        // Listeners are notified only when an existing file was actually removed.
        if ( hasAnswer() ) {
            answer.delete();
            answer = null;
            answerChanged();
        }
    }

    @Override
    public void discardFiles() {
        // Unlike clearAnswer, this drops the reference without calling answerChanged, and if the
        // delete fails it logs the failure instead of throwing.
        if ( answer != null ) {
            if ( answer.exists() ) {
                FormsLog.logInfo("ExternalFileAnswer", "discarding answer file " + answer.getAbsolutePath());
                if ( !answer.delete() ) {
                    FormsLog.logErrorLocally("ExternalFileAnswer", "discardFiles", "delete failed");
                }
            }
            answer = null;
        }
    }

    public void copyAnswer(File destination) throws IOException {
        if ( destination != null ) {
            // With no answer, an existing destination is emptied but an absent one is not created;
            // a null destination is ignored entirely.
            if ( ! hasAnswer() ) {
                if ( destination.exists() ) {
                    // truncate the destination file
                    FileOutputStream out = new FileOutputStream(destination);
                    out.close();
                }
            }
            else {
                copy(answer, destination);
            }
        }
    }

    @Override
    public String getSavableAnswer() {
        // The saved value is the absolute path, which parseAnswer(String) can later take over.
        return hasAnswer() ? answer.getAbsolutePath() : null;
    }

    public void setAnswer(Context context, Bitmap bitmap, Bitmap.CompressFormat format, int quality, int exifOrientationTag) throws IOException {
        // A null bitmap takes the same route as clearing through setAnswer(File).
        if ( bitmap == null ) {
            setAnswer(context, (File)null);
        }
        else {
            // The field points at the fresh file before writing, so the failure path below can
            // delete a partly written file.
            createAnswerFile(context);
            try {
                FileOutputStream stream = new FileOutputStream(answer);
                try {
                    // compress reports failure by returning false, which is turned into an
                    // IOException so the cleanup below runs.
                    if ( ! bitmap.compress(format, quality, stream) ) {
                        throw new IOException("Bitmap compression failed");
                    }
                }
                finally {
                    stream.close();
                }
            }
            catch ( IOException e ) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Bitmap)", e);
                answer.delete();
                answer = null;
                throw e;
            }
            // Orientation is written after the stream is closed, because ExifInterface reads and
            // rewrites the file on disk; listeners are notified after that, so they see the final
            // file.
            setAnswerOrientation(exifOrientationTag);
            answerChanged();
        }
    }

    public void setAnswer(Context context, File file) throws IOException {
        // A null or missing source clears any current answer and notifies listeners, but if there
        // was nothing to clear it returns without notifying.
        if ( file == null || ! file.exists() ) {
            if ( hasAnswer() ) {
                answer.delete();
                answer = null;
            }
            else {
                return;
            }
        }
        else {
            createAnswerFile(context);
            try {
                copy(file, answer);
            }
            catch ( IOException e ) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(File)", e);
                answer.delete();
                answer = null;
                throw e;
            }
        }
        answerChanged();
    }

    public void setAnswer(Context context, Uri uri) throws IOException {
        if ( uri == null ) {
            setAnswer(context, (File)null);
        }
        else {
            createAnswerFile(context);
            // Opens the content in read mode through the ContentResolver and copies from its
            // underlying descriptor.
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            try {
                copy(afd.getFileDescriptor(), answer);
            }
            catch ( IOException e ) {
                FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Uri)", e);
                answer.delete();
                answer = null;
                throw e;
            }
            finally {
                try {
                    afd.close();
                }
                catch ( IOException e) {
                    FormsLog.logError(context, "ExternalFileAnswer", "setAnswer(Uri)", e);
                    answer = null;
                    throw e;
                }
            }
            answerChanged();
        }
    }

    @Override
    public void parseAnswer(String stringValue) throws ParseException {
        if ( stringValue != null ) {
            stringValue = stringValue.trim();
        }
        // Blank or whitespace-only input clears the answer.
        if ( stringValue == null || stringValue.length() == 0 ) {
            clearAnswer();
        }
        else {
            // The existing file is taken over in place, not copied; a path that does not exist
            // clears the answer instead.
            File file = new File(stringValue);
            if ( ! file.exists() ) {
                clearAnswer();
            }
            else {
                answer = file;
                answerChanged();
            }
        }
    }

    @Override
    public void parseInitialAnswer(Context context, String stringValue) throws ParseException {
        if ( stringValue != null ) {
            stringValue = stringValue.trim();
        }
        if ( stringValue == null || stringValue.length() == 0 ) {
            clearAnswer();
        }
        else {
            try {
                File file = new File(stringValue);
                // Unlike parseAnswer(String), the path must resolve inside the app files
                // directory, and setAnswer copies it into a new answer file, leaving the source
                // file in place.
                if ( ! isInFilesDirectory(context, file) ) {
                    throw new ParseException("ExternalFileAnswer.parseInitialAnswer file is outside the app files directory", 0);
                }
                setAnswer(context, file);
            }
            catch ( IOException e ) {
                FormsLog.logErrorLocally("ExternalFileAnswer", "parseInitialAnswer", e);
                throw new ParseException("ExternalFileAnswer.parseInitialAnswer failed to set initial answer", 1);
            }
        }
    }

    /**
     * Subclasses turn raw bytes, already decoded from base64, into the answer file.
     */
    public abstract void parseAnswer(Context context, byte[] data) throws FormException, IOException;

    @Override
    public void saveAnswer(XmlWriter writer, boolean binaryValuesInline) throws IOException {
        String identifier = getQuestion().getIdentifier();
        if ( ! hasAnswer() ) {
            writer.writeEmptyElement(identifier);
        }
        else if ( ! binaryValuesInline ) {
            // Reference mode adds the UUID part of the file name as imageIdentifier to the
            // answer's attributes, or to a new map when there are none.
            HashMap<String,String> attributes = getAttributes();
            if ( attributes == null ) {
                attributes = new HashMap<String,String>();
            }
            attributes.put("imageIdentifier", extractIdentifierFromAnswerFileName());
            writer.writeEmptyElement(identifier, attributes);
        }
        else {
            // Inline mode reads the whole file into one array sized from its length and writes it
            // base64-encoded; reading fewer bytes than that length throws, and the exception is
            // also passed to logCrashlyticsException.
            byte[] data = new byte[(int)answer.length()];
            FileInputStream stream = new FileInputStream(answer);
            try {
                if ( stream.read(data) != data.length ) {
                    IOException ex = new IOException("Failed to read file data for question " + identifier);
                    FormsApplication.logCrashlyticsException(ex);
                    throw ex;
                }
            }
            finally {
                stream.close();
            }
            writer.writeBase64Element(identifier, getAttributes(), data);
        }
    }

    @Override
    public void clone(Answer other, Context context) {
        // Copies the source's file into a new file for this answer, so each keeps its own file,
        // and a source with no answer clears this one. super.clone runs only after the copy
        // succeeds, and a failed copy leaves this answer cleared.
        ExternalFileAnswer source = (ExternalFileAnswer)other;
        try {
            this.setAnswer(context, source.answer);
            super.clone(other, context);
        }
        catch ( IOException e ) {
            clearAnswer();
        }
    }

    @Override
    public void addFilePaths(Map<String,String> filePaths) {
        if ( hasAnswer() ) {
            String imageIdentifier = extractIdentifierFromAnswerFileName();
            // Keyed by the same identifier that saveAnswer writes as imageIdentifier, and mapped
            // to the file's absolute path.
            Utils.assertTrue(imageIdentifier != null);
            filePaths.put(imageIdentifier, answer.getAbsolutePath());
        }
    }

    private void createAnswerFile(Context context) {
        // getFileStreamPath resolves the name inside the app's private files directory without
        // creating the file.
        answer = context.getFileStreamPath(generateAnswerFileName());
    }

    private static boolean isInFilesDirectory(Context context, File file) throws IOException {
        // Both paths are made canonical, so ".." segments and symbolic links are resolved before
        // comparing. The added separator stops a sibling from matching: with base /x/files
        // becoming /x/files/, the path /x/files2/a is rejected.
        String base = context.getFilesDir().getCanonicalPath();
        if ( ! base.endsWith(File.separator) ) {
            base += File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private String generateAnswerFileName() {
        // For example, FileAnswer-<random UUID>.jpg for the extension jpg; a UUID string holds
        // only hex digits and hyphens, so the first dot after the prefix marks the extension.
        return (ANSWER_FILE_PREFIX + UUID.randomUUID().toString() + "." + getFileExtension());
    }

    private String extractIdentifierFromAnswerFileName() {
        String imageIdentifier = null;
        if ( answer != null && answer.exists() ) {
            String fileName = answer.getName();
            // For example, FileAnswer-abc.jpg gives prefixIndex 11, a dot at index 14 and the
            // identifier abc; without an existing file the result is null.
            int prefixIndex = ANSWER_FILE_PREFIX.length();
            int extensionIndex = fileName.indexOf(".", prefixIndex);
            imageIdentifier = fileName.substring(prefixIndex, extensionIndex);
        }
        return imageIdentifier;
    }

    private void setAnswerOrientation(int exifOrientationTag) {
        // A tag of 0 leaves the file's EXIF data as written; any failure is only logged, so the
        // answer is kept even when the orientation could not be saved.
        if ( exifOrientationTag != 0 ) {
            try {
                ExifInterface exifInterface = new ExifInterface(answer.getAbsolutePath());
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(exifOrientationTag));
                exifInterface.saveAttributes();
            }
            catch ( Exception e ) {
                String message = "Failed to set EXIF orientation of image file: " + e.getClass().getName() + " - " + e.getMessage();
                FormsLog.logErrorLocally(getClass().getName(), "setAnswerOrientation", message);
            }
        }
    }

    /**
     * The extension used in generated file names, without the leading dot.
     */
    protected abstract String getFileExtension();
}
