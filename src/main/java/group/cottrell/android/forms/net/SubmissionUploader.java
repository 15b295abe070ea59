package group.cottrell.android.forms.net;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.data.Form;
import group.cottrell.android.forms.data.FormException;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one queued submission: first its binary answers, each sent and then verified by MD5,
 * then the submission document that names them. A form with its own submission URL gets the
 * document alone, with the binaries inline. The outcome goes back to the form store. The requests
 * are described in the README ("Submission upload").
 */
public class SubmissionUploader extends ServerTask {

	public static final String CATEGORY_UPLOAD_SUBMISSION = "group.cottrell.android.forms.CATEGORY_UPLOAD_SUBMISSION";

	private static final String BINARY_CONTENT_TYPE = "image/jpeg";

	private long submissionSqlKey;

	private SubmissionUploader(long submissionSqlKey) {
		this.submissionSqlKey = submissionSqlKey;
	}

	/**
	 * Queues the upload and returns at once. The submission must be in the upload queue, marked
	 * as uploading.
	 */
	public static void upload(Submission submission, Context context) {
		ServerConnector.queueTask(context, new SubmissionUploader(submission.getSqlKey()));
	}

	// Parcelable implementation ////////////////

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(submissionSqlKey);
	}

	public static final Parcelable.Creator<SubmissionUploader> CREATOR = new Parcelable.Creator<SubmissionUploader>() {

		public SubmissionUploader createFromParcel(Parcel in) {
			return new SubmissionUploader(in.readLong());
		}

		public SubmissionUploader[] newArray(int size) {
			return new SubmissionUploader[size];
		}
	};

	@Override
	public void run(ServerConnector connector) {
		Submission submission = null;
		File document = null;
		try {
			started(connector);

			FormStore store = FormStore.getInstance();
			submission = store.getUploadQueueSubmission(submissionSqlKey);
			store.submissionUploadStatusChanged(submission);

			Form form = submission.getForm();
			document = File.createTempFile("upload-", ".xml", connector.getCacheDir());
			Map<String, String> binaries = new HashMap<String, String>();
			String url;
			if (form.hasCustomSubmissionURL()) {
				submission.save(document, true);
				url = form.getCustomSubmissionURL();
			} else {
				submission.addFilePaths(binaries);
				uploadBinaries(submission, binaries, connector);
				submission.save(document, false);
				url = submissionUri(submission)
						.appendQueryParameter("form", Long.toString(form.getIdentifier())).build().toString();
			}

			ServerResponse response = ServerConnection.httpPost(url, document, ServerConnection.XML_CONTENT_TYPE, connector);
			if (response.failed()) {
				throw response.toException();
			}

			for (String binaryName : binaries.keySet()) {
				BinaryUploadTracker.stopTracking(binaryName);
			}
			store.submissionUploadSucceeded(submission);
			succeeded(connector);

		} catch (ServerResponseException sre) {
			uploadFailed(submission, sre.getMessage());
			failed(connector, sre);
		} catch (IOException ioe) {
			uploadFailed(submission, ioe.toString());
			failed(connector);
		} catch (Exception e) {
			uploadFailed(submission, e.getMessage() != null ? e.getMessage() : e.toString());
			failed(connector, e);
		} finally {
			if (document != null) {
				document.delete();
			}
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_UPLOAD_SUBMISSION;
	}

	/**
	 * Example: <base>/clients/<deviceId>/submissions/<idToServer>.
	 */
	private static Uri.Builder submissionUri(Submission submission) {
		return ServerConnection.deviceClientsUri().appendPath("submissions").appendPath(submission.getIdToServer());
	}

	/**
	 * Sends each binary that is not yet received, then asks the server to confirm each one that
	 * is not yet verified. A binary the server does not confirm is sent again next time.
	 */
	private static void uploadBinaries(Submission submission, Map<String, String> binaries, ServerConnector connector) throws Exception {
		for (Map.Entry<String, String> binary : binaries.entrySet()) {
			String binaryName = binary.getKey();
			File file = new File(binary.getValue());

			if (!BinaryUploadTracker.isUploaded(binaryName)) {
				String url = submissionUri(submission).appendPath("binaries").appendPath(binaryName).build().toString();
				ServerResponse response = ServerConnection.httpPost(url, file, BINARY_CONTENT_TYPE, connector);
				if (response.failed()) {
					throw response.toException();
				}
				BinaryUploadTracker.uploadCompleted(binaryName);
			}

			if (!BinaryUploadTracker.isUploadConfirmed(binaryName)) {
				String url = submissionUri(submission).appendPath("binaries").appendPath(binaryName).appendPath("verify")
						.appendQueryParameter("md5", Utils.md5ChecksumForFileContents(file)).build().toString();
				ServerResponse response = ServerConnection.httpPost(url, ServerConnection.FORM_URL_ENCODED_CONTENT_TYPE, connector);
				if (response.failed()) {
					BinaryUploadTracker.stopTracking(binaryName);
					throw response.toException();
				}
				BinaryUploadTracker.uploadVerified(binaryName);
			}
		}
	}

	/**
	 * Marks the submission as failed and stores that state. Nothing is marked when the submission
	 * was not found in the upload queue.
	 */
	private static void uploadFailed(Submission submission, String error) {
		if (submission != null) {
			FormStore store = FormStore.getInstance();
			store.submissionUploadFailed(submission, error);
			try {
				store.submissionUploadStatusChanged(submission);
			} catch (FormException e) {
				FormsLog.logErrorLocally("SubmissionUploader", "uploadFailed", e);
			}
		}
	}
}
