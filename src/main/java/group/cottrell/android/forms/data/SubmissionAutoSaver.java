package group.cottrell.android.forms.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.AnswerListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Keeps the active submission (the one being filled in) in a file while it is active, so that it
 * survives the app being stopped: saved when it becomes active and again shortly after each change,
 * until it is abandoned.
 */
public final class SubmissionAutoSaver {

	private static final String FILE_NAME = "ActiveSubmission.json";
	private static final long SAVE_DELAY_MILLIS = 1000;

	/**
	 * The stored form of the active submission.
	 */
	private static final class Snapshot {
		long formKey;
		long sqlKey;
		String idToServer;
		String state;
		Long lastUpdate;
		Long submittedAt;
		String description;
		String lastError;
		List<Submission.AnswerRecord> answers;
	}

	private static Submission current;
	private static Context appContext;
	private static Handler handler;
	private static boolean savePending;

	private static final AnswerListener CHANGE_LISTENER = new AnswerListener() {
		@Override
		public void answerChanged(Answer answer) {
			scheduleSave();
		}
	};

	private static final Runnable SAVE = new Runnable() {
		@Override
		public void run() {
			synchronized (SubmissionAutoSaver.class) {
				savePending = false;
				if (current != null) {
					save();
				}
			}
		}
	};

	private SubmissionAutoSaver() {
	}

	/**
	 * @return true if an active submission is saved (not synchronized: FormStore asks while holding its
	 * own lock)
	 */
	public static boolean hasActiveSubmission(Context context) {
		return context.getFileStreamPath(FILE_NAME).exists();
	}

	/**
	 * Saves the submission now and after each later change.
	 */
	public static synchronized void autoSave(Submission submission, Context context) {
		attach(submission, context);
		save();
	}

	/**
	 * Reads the saved active submission back and keeps saving it.
	 *
	 * @return the submission, or null if none is saved, its form is still loading, or it cannot be read
	 * (then it is dropped and the app is told that the active submission is missing)
	 */
	public static synchronized Submission restore(Context context) {
		File file = context.getFileStreamPath(FILE_NAME);
		if (!file.exists()) {
			return null;
		}
		try {
			Snapshot snapshot = read(file);
			Form form = FormStore.getInstance().getForm(snapshot.formKey);
			if (form.getState() == Form.State.LOADING) {
				return null;
			}
			Submission submission = Submission.load(form, context, snapshot.sqlKey, snapshot.idToServer,
					Submission.State.valueOf(snapshot.state), date(snapshot.lastUpdate), date(snapshot.submittedAt),
					snapshot.description, snapshot.lastError, snapshot.answers);
			attach(submission, context);
			return submission;
		} catch (Exception e) {
			FormsLog.logError(context, "SubmissionAutoSaver", "restore", e);
			abandon(context);
			FormsApplication.setActiveSubmissionMissingStatus(true);
			return null;
		}
	}

	/**
	 * Stops saving and deletes the saved submission.
	 */
	public static synchronized void abandon(Context context) {
		if (current != null) {
			current.setChangeListener(null);
			current = null;
		}
		if (handler != null) {
			handler.removeCallbacks(SAVE);
		}
		savePending = false;
		if (!context.getFileStreamPath(FILE_NAME).delete() && hasActiveSubmission(context)) {
			FormsLog.logErrorLocally("SubmissionAutoSaver", "abandon", "failed to delete the saved active submission");
		}
	}

	/**
	 * Adds the stored values of the saved active submission, among them the paths of its answer files.
	 */
	static synchronized void addStoredValues(Context context, Collection<String> values) {
		File file = context.getFileStreamPath(FILE_NAME);
		if (file.exists()) {
			try {
				for (Submission.AnswerRecord record : read(file).answers) {
					if (record.value != null) {
						values.add(record.value);
					}
				}
			} catch (Exception e) {
				FormsLog.logErrorLocally("SubmissionAutoSaver", "addStoredValues", e);
			}
		}
	}

	private static void attach(Submission submission, Context context) {
		if (current != null && current != submission) {
			current.setChangeListener(null);
		}
		current = submission;
		appContext = (context.getApplicationContext() != null) ? context.getApplicationContext() : context;
		submission.setChangeListener(CHANGE_LISTENER);
	}

	private static synchronized void scheduleSave() {
		if (!savePending && current != null) {
			if (handler == null) {
				handler = new Handler(Looper.getMainLooper());
			}
			savePending = handler.postDelayed(SAVE, SAVE_DELAY_MILLIS);
		}
	}

	/**
	 * Writes the current submission to a new file, then puts it in place of the old one.
	 */
	private static void save() {
		Submission submission = current;
		Snapshot snapshot = new Snapshot();
		snapshot.formKey = submission.getForm().getSqlKey();
		snapshot.sqlKey = submission.hasSqlKey() ? submission.getSqlKey() : -1;
		snapshot.idToServer = submission.getIdToServer();
		snapshot.state = submission.getState().name();
		snapshot.lastUpdate = time(submission.getLastUpdate());
		snapshot.submittedAt = time(submission.getSubmittedAt());
		snapshot.description = submission.getDescription();
		snapshot.lastError = submission.getLastError();
		snapshot.answers = submission.getAnswerRecords();
		File file = appContext.getFileStreamPath(FILE_NAME);
		File newFile = appContext.getFileStreamPath(FILE_NAME + ".new");
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8");
			try {
				new Gson().toJson(snapshot, writer);
			} finally {
				writer.close();
			}
			if (!newFile.renameTo(file)) {
				throw new IOException("Failed to replace " + file.getAbsolutePath());
			}
		} catch (IOException e) {
			FormsLog.logError(appContext, "SubmissionAutoSaver", "save", e);
		}
	}

	private static Snapshot read(File file) throws IOException {
		Reader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			Snapshot snapshot = new Gson().fromJson(reader, Snapshot.class);
			if (snapshot == null || snapshot.answers == null || snapshot.state == null) {
				throw new IOException("Saved active submission is incomplete");
			}
			return snapshot;
		} finally {
			reader.close();
		}
	}

	private static Long time(Date date) {
		return (date == null) ? null : date.getTime();
	}

	private static Date date(Long time) {
		return (time == null) ? null : new Date(time);
	}
}
