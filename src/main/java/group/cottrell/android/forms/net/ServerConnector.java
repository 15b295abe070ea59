/*
 * Runs ServerTasks one at a time on a JobIntentService worker thread. queueTask places a
 * Parcelable task into an intent and enqueues it. onHandleWork unparcels the task, which builds a
 * fresh instance through its CREATOR, and calls run with the service as the context used for
 * broadcasts. While the service exists it also installs itself as the process's default uncaught
 * exception handler, logging the exception before passing it on.
 */
package group.cottrell.android.forms.net;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

import group.cottrell.android.forms.FormsLog;

public class ServerConnector extends JobIntentService implements Thread.UncaughtExceptionHandler {

    /**
     * Every enqueue uses this single job ID for this service.
     */
    static final int JOB_ID = 1000;

    private final static String QUEUE_TASK_INTENT_NAME = "group.cottrell.android.forms.ServerConnector.queueTask";

    private Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler;

    public static void reset(Context context) {
        context.stopService(new Intent(context, ServerConnector.class));
    }

    /**
     * Returns false for a null task or when enqueueing fails. The task is written to the intent as
     * a Parcelable, so only what its writeToParcel and CREATOR carry survives the hand-off.
     */
    public static boolean queueTask(Context context, ServerTask task) {
        if (task == null) {
            return false;
        } else {
            Intent intent = new Intent(context, ServerConnector.class);
            intent.putExtra(QUEUE_TASK_INTENT_NAME, task);
            return enqueueWork(context, intent);
        }
    }

    /**
     * Exceptions from enqueueing are logged and turned into a false return value instead of
     * propagating.
     */
    static boolean enqueueWork(Context context, Intent work) {
        try {
            enqueueWork(context, ServerConnector.class, JOB_ID, work);
            return true;
        } catch (Exception e) {
            FormsLog.logError(context, "ServerConnector", "enqueueWork", e);
        }

        return false;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        FormsLog.logError(this, "ServerConnector", "uncaughtException", ex, false);
        // After logging, the exception is passed to the handler that was in place when the service
        // was created.
        defaultUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The previous default handler is saved before this service replaces it, and onDestroy
        // puts it back.
        defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        FormsLog.logInfo("ServerConnector", "service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FormsLog.logInfo("ServerConnector", "service destroyed");

        Thread.setDefaultUncaughtExceptionHandler(defaultUncaughtExceptionHandler);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        if (intent != null) {
            // The extra is rebuilt through the task class's CREATOR, so this is a new object, not
            // the instance that was queued.
            final ServerTask task = intent.getParcelableExtra(QUEUE_TASK_INTENT_NAME);
            if (task != null) {
                try {
                    task.run(this);
                } catch (Exception e) {
                    // An exception escaping run is reported through the Exception overload of
                    // failed, which sends the generic failure broadcast and logs the exception.
                    task.failed(this, e);
                }
            }
        }
    }
}
