package group.cottrell.android.forms.net;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.FormsLog;

import java.io.File;
import java.io.IOException;

public class ReportEventTask extends ServerTask {
	
	public static final String CATEGORY_REPORT_ERROR = "group.cottrell.android.forms.CATEGORY_REPORT_ERROR";
	
	public ReportEventTask() {}
	
	public static final Parcelable.Creator<ReportEventTask> CREATOR
	        = new Parcelable.Creator<ReportEventTask>() {

	    public ReportEventTask createFromParcel(Parcel in) {
	        return new ReportEventTask();
	    }

	    public ReportEventTask[] newArray(int size) {
	        return new ReportEventTask[size];
	    }
	};
	
	/**
	 * Sends the device event file to the server.
	 * @param connector
	 * @return boolean indicating whether an event file was found.
	 * @throws IOException if the post fails to send.
	 * @throws ServerTaskException if the server rejects the post, or the file can't be deleted.
	 */
	private synchronized static boolean postEventFile(ServerConnector connector) throws IOException, ServerTaskException {
		
		Uri.Builder ub = ServerConnection.deviceClientsUri();
		ub.appendPath("events");
		String url = ub.build().toString();

		File file = FormsLog.firstErrorFile(connector);
		// No file means nothing left to send; returning false stops the re-queue chain in run.
		if (file == null || !file.exists()) { return false; }

		// An empty file is deleted without a post and still counts as found, so the task
		// re-queues.
		if (file.length() > 0) {
			
			// There are events to report, so post them to the server.
			ServerResponse response = ServerConnection.httpPost(url, file, "application/xml; charset=utf-8", connector);
		
			if (response.failed()) {
				throw new ServerTaskException("ReportEventTask.postEventFile unexpected HTTP response: " + response.getStatusLine());
			}
		}
		
		// The file is deleted only after a post that did not fail, or when it was empty.
		if (!file.delete()) {
			throw new ServerTaskException("ReportEventTask.postEventFile unable to delete event file");
		}
		
		return true;
	}
	
	
	// ServerTask implementation ///////////////////////
	
	@Override
	public void run(ServerConnector connector) {
		
		try {
			
			started(connector);

			// Each run sends one file, and this repeats until firstErrorFile has none left.
			if (postEventFile(connector)) {

				// An event file was sent, so queue up this task again to send any further ones.
				ServerConnector.queueTask(connector, new ReportEventTask());
			}
			
			succeeded(connector);
			
		} catch (IOException e) {
			
			// just report failure
			failed(connector);
			
		} catch (ServerTaskException e) {
			
			// unexpected error - report it with the exception
			failed(connector, e);
		}
	}

	@Override
	protected String getCategory() {
		return CATEGORY_REPORT_ERROR;
	}
}
