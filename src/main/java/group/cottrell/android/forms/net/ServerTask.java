/*
 * Base class for work queued to ServerConnector. Subclasses implement run and call started, then
 * either succeeded or one of the failed overloads. Each of these sends a lifecycle broadcast
 * tagged with getCategory() and logs the outcome. When started has run, the log also records the
 * elapsed time. The parcel form carries nothing, so each subclass rebuilds itself through its own
 * CREATOR.
 */
package group.cottrell.android.forms.net;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import group.cottrell.android.forms.FormsLog;

import java.util.Date;

/**
 * Represents a task that the server connector can execute
 *
 */
public abstract class ServerTask implements Parcelable {

    public static final String ACTION_TASK_STARTED = "group.cottrell.android.forms.ACTION_TASK_STARTED";

    public static final String ACTION_TASK_SUCCEEDED = "group.cottrell.android.forms.ACTION_TASK_SUCCEEDED";

    public static final String ACTION_TASK_FAILED = "group.cottrell.android.forms.ACTION_TASK_FAILED";

    /**
     * Set only by started(). If started was never called on this instance, the running time is
     * left out of the logs.
     */
    private Date startTime;

    public abstract void run(final ServerConnector connector);

    protected abstract String getCategory();

    public ServerTask() {
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Nothing is written, so startTime and any subclass fields are lost when a task is parcelled.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    protected void started(ServerConnector connector) {
        startTime = new Date();

        FormsLog.logInfo(getClass().getName(), "started");

        Intent intent = new Intent(ACTION_TASK_STARTED);
        // The category lets receivers tell which task type a start, success or failure broadcast
        // belongs to.
        intent.addCategory(getCategory());
        connector.sendBroadcast(intent);
    }

    protected void succeeded(ServerConnector connector) {
        FormsLog.logInfo(getClass().getName(), "succeeded" + getRunningTime());

        Intent intent = new Intent(ACTION_TASK_SUCCEEDED);
        intent.addCategory(getCategory());
        connector.sendBroadcast(intent);
    }

    protected void failed(ServerConnector connector) {
        Intent intent = new Intent(ACTION_TASK_FAILED);
        intent.addCategory(getCategory());
        connector.sendBroadcast(intent);

        FormsLog.logErrorLocally(getClass().getName(), "", "failed" + getRunningTime());
    }

    /**
     * Every failed overload first sends the generic failure broadcast. In this overload, statuses
     * of 500 and above are logged locally with their code and reason, while lower statuses go to
     * logError. The overload is chosen by static type, so a ServerResponseException held in an
     * Exception variable uses the Exception overload instead.
     */
    protected void failed(ServerConnector connector, ServerResponseException exception) {
        failed(connector);

        // if server error, just log locally
        if (exception.getStatusCode() >= 500) {
            FormsLog.logErrorLocally(getClass().getName(), "", "server error - " + exception.getStatusCode() + ": "
                    + exception.getReasonPhrase() + " - failed" + getRunningTime());
        } else {
            FormsLog.logError(connector, getClass().getName(), "", exception);
        }
    }

    protected void failed(ServerConnector connector, Exception exception) {
        failed(connector);

        FormsLog.logError(connector, getClass().getName(), "", exception);
    }

    protected void failed(ServerConnector connector, Error error) {
        failed(connector);

        FormsLog.logError(connector, getClass().getName(), "", error);
    }

    protected void failed(ServerConnector connector, String error) {
        failed(connector);

        FormsLog.logError(connector, getClass().getName(), "", error);
    }

    /**
     * For example, a task that started 1500 ms ago gives " in 1500ms". Without a start time it
     * gives an empty string.
     */
    private String getRunningTime() {
        String runningTime = "";
        if (startTime != null) {
            long ms = new Date().getTime() - startTime.getTime();
            runningTime = " in " + Long.toString(ms) + "ms";
        }
        return runningTime;
    }
}
