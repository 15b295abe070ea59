package group.cottrell.android.forms;

import android.content.Context;
import android.util.Log;

import group.cottrell.android.forms.data.XmlWriter;
import group.cottrell.android.forms.net.ReportEventTask;
import group.cottrell.android.forms.net.ServerConnector;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The app's log. Every entry goes to logcat and to the diagnostics log (Diagnostics, which writes
 * only while diagnostics logging is on). logError also writes the error as an event file in the
 * app's files directory and queues a ReportEventTask, which posts the files one at a time, oldest
 * first (firstErrorFile), and deletes each one the server accepts; the diagnostics log goes up
 * with it (Diagnostics.submitToServer, only while diagnostics logging is on). logErrorLocally
 * reports nothing.
 * <p>
 * An event file is one XML element:
 * {@code <event><type>error</type><fatal>false</fatal><time>2024-01-31T12:00:00.000+0000</time>
 * <category>..</category><method>..</method><exception>java.io.IOException</exception>
 * <message>..</message><stack_trace>..</stack_trace></event>}; exception and stack_trace are only
 * written for a Throwable.
 */
public final class FormsLog {

    private static final String TAG = "Forms";

    private static final String ERROR_FILE_PREFIX = "ErrorEvent-";
    private static final String ERROR_FILE_SUFFIX = ".xml";
    private static final String TEMP_FILE_SUFFIX = ".tmp";

    private static final String EVENT_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Orders files written in the same millisecond.
     */
    private static final AtomicInteger sequence = new AtomicInteger();

    /**
     * Set while this thread queues a report, so an error logged by the queueing itself does not
     * queue again.
     */
    private static final ThreadLocal<Boolean> queueing = new ThreadLocal<>();

    private FormsLog() {
    }

    public static void logInfo(String category, String message) {
        Log.i(TAG, category + ": " + message);
        try {
            Diagnostics.info(category, message);
        } catch (RuntimeException e) {
            diagnosticsUnavailable(e);
        }
    }

    public static void logWarning(String category, String method, String message) {
        Log.w(TAG, category + "." + method + ": " + message);
        try {
            Diagnostics.warning(category, method, message);
        } catch (RuntimeException e) {
            diagnosticsUnavailable(e);
        }
    }

    public static void logErrorLocally(String category, String method, String message) {
        Log.e(TAG, category + "." + method + ": " + message);
        try {
            Diagnostics.error(category, method, message);
        } catch (RuntimeException e) {
            diagnosticsUnavailable(e);
        }
    }

    public static void logErrorLocally(String category, String method, Throwable t) {
        Log.e(TAG, category + "." + method, t);
        try {
            Diagnostics.throwable(category, method, t.getClass().getName(), t.getMessage(),
                    stackTraceLines(t));
        } catch (RuntimeException e) {
            diagnosticsUnavailable(e);
        }
    }

    public static void logError(Context context, String category, String method, Throwable t) {
        logError(context, category, method, t, false);
    }

    public static void logError(Context context, String category, String method, String message) {
        logError(context, category, method, message, false);
    }

    public static void logError(Context context, String category, String method, Throwable t,
                                boolean isFatal) {
        logErrorLocally(category, method, t);
        Vector<String> stack = stackTraceLines(t);
        StringBuilder trace = new StringBuilder();
        for (String line : stack) {
            trace.append(line).append('\n');
        }
        reportEvent(context, category, method, t.getClass().getName(), t.getMessage(),
                trace.toString(), isFatal);
    }

    public static void logError(Context context, String category, String method, String message,
                                boolean isFatal) {
        logErrorLocally(category, method, message);
        reportEvent(context, category, method, null, message, null, isFatal);
    }

    /**
     * @return the oldest error event file that has not been sent yet, or null when there is none.
     */
    public static File firstErrorFile(Context context) {
        File[] files = context.getFilesDir().listFiles();
        File first = null;
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (name.startsWith(ERROR_FILE_PREFIX) && name.endsWith(ERROR_FILE_SUFFIX)) {
                    first = file;
                    break;
                }
            }
        }
        return first;
    }

    /**
     * Writes the event file, then queues the task that sends it and submits the diagnostics log.
     * Errors of the report task itself are written but queue nothing, so a server that keeps
     * rejecting reports does not start an endless chain of tasks; their files go with the next
     * report. Nor does an error logged while queueing.
     */
    private static void reportEvent(Context context, String category, String method,
                                    String exceptionClass, String message, String stackTrace,
                                    boolean isFatal) {
        Context appContext = context != null ? context.getApplicationContext() : null;
        if (appContext == null) {
            appContext = context != null ? context : FormsApplication.getAppContext();
        }
        if (appContext == null) {
            return;
        }

        try {
            writeEventFile(appContext, category, method, exceptionClass, message, stackTrace,
                    isFatal);
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "FormsLog.reportEvent: writing the error event file failed", e);
            return;
        }

        if (!ReportEventTask.class.getName().equals(category) && queueing.get() == null) {
            queueing.set(Boolean.TRUE);
            try {
                ServerConnector.queueTask(appContext, new ReportEventTask());
                try {
                    Diagnostics.submitToServer(appContext);
                } catch (RuntimeException e) {
                    diagnosticsUnavailable(e);
                }
            } finally {
                queueing.remove();
            }
        }
    }

    /**
     * The file is written under a temporary name and renamed when complete, so firstErrorFile
     * never hands out a file that is still being written.
     */
    private static void writeEventFile(Context context, String category, String method,
                                       String exceptionClass, String message, String stackTrace,
                                       boolean isFatal) throws IOException {
        Date now = new Date();
        String name = ERROR_FILE_PREFIX + String.format(Locale.US, "%013d-%06d",
                now.getTime(), sequence.incrementAndGet() % 1000000);
        File dir = context.getFilesDir();
        File temp = new File(dir, name + TEMP_FILE_SUFFIX);
        File file = new File(dir, name + ERROR_FILE_SUFFIX);

        XmlWriter writer = new XmlWriter(temp);
        try {
            writer.startElement("event");
            writer.writeElement("type", null, "error");
            writer.writeElement("fatal", null, Boolean.toString(isFatal));
            writer.writeElement("time", null,
                    new SimpleDateFormat(EVENT_TIME_FORMAT, Locale.US).format(now));
            writer.writeElement("category", null, category);
            writer.writeElement("method", null, method);
            if (exceptionClass != null) {
                writer.writeElement("exception", null, exceptionClass);
            }
            writer.writeElement("message", null, message);
            if (stackTrace != null) {
                writer.writeElement("stack_trace", null, stackTrace);
            }
            writer.endElement();
        } finally {
            writer.close();
        }

        if (!temp.renameTo(file)) {
            temp.delete();
            throw new IOException("unable to rename " + temp.getName());
        }
    }

    /**
     * The stack trace as printed, causes included, without its first line (the exception's class
     * and message, which the callers record separately).
     */
    private static Vector<String> stackTraceLines(Throwable t) {
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        t.printStackTrace(writer);
        writer.flush();
        Vector<String> lines = new Vector<>();
        String[] printed = out.toString().split("\r?\n");
        for (int i = 1; i < printed.length; i++) {
            lines.add(printed[i].trim());
        }
        return lines;
    }

    /**
     * Diagnostics reads the application's settings, which do not exist before
     * FormsApplication.onCreate has run; logging never fails its caller for that.
     */
    private static void diagnosticsUnavailable(RuntimeException e) {
        Log.w(TAG, "diagnostics log unavailable: " + e);
    }
}
