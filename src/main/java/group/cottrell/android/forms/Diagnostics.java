/*
 * Collects timestamped info, warning, error and exception entries in an app-private log file and
 * uploads that file to the server on request. Each public entry point first checks the
 * diagnostics-logging preference held by FormsApplication and does nothing when it is off. Entries
 * are formatted on the caller's thread and then appended by a pool task through writeToLogFile.
 * submitToServer queues submitLogFileToServer, which POSTs the whole file and empties it only
 * after a 2xx response. Both file methods are static synchronized, so they share the class lock
 * and a write never lands in the middle of an upload.
 */
package group.cottrell.android.forms;

import android.content.Context;

import group.cottrell.android.forms.net.ServerConnection;
import group.cottrell.android.forms.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

/**
 * Simple but crude logging mechanism used to capture info, warning error and exception messages that
 * can be submitted to the server as diagnostics.
 */
@SuppressWarnings("SpellCheckingInspection")
public final class Diagnostics {

    /**
     * Date, a literal 'T', time to milliseconds and a numeric zone offset such as +0100; only the
     * first line of each entry carries it.
     */
    private static final String DIAGNOSTICS_LOG_TIMESTAMP_FORMAT =
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Unlike warning and error, the method name is omitted, giving "INFO: Class : msg".
     */
    public static void info(String class_, String msg) {
        if (FormsApplication.isDiagnosticsLoggingOn()) {
            log("INFO: " + class_ + " : " + msg);
        }
    }

    public static void warning(String class_, String method, String msg) {
        if (FormsApplication.isDiagnosticsLoggingOn()) {
            log("WARNING: " + class_ + "." + method + " : " + msg);
        }
    }

    public static void error(String class_, String method, String msg) {
        if (FormsApplication.isDiagnosticsLoggingOn()) {
            log("ERROR: " + class_ + "." + method + " : " + msg);
        }
    }

    /**
     * All lines go into one entry with one timestamp: a header, the message, then each stack frame
     * indented four spaces; a null stackTrace leaves just the two header lines.
     */
    public static void throwable(String class_, String method, String exceptionClass,
                                 String exceptionMsg,
                                 Vector<String> stackTrace) {
        if (FormsApplication.isDiagnosticsLoggingOn()) {
            Vector<String> log = new Vector<>();
            log.add("EXCEPTION: " + exceptionClass + " thrown in " + class_ + "." + method);
            log.add("  " + exceptionMsg + " at ");
            if (stackTrace != null) {
                for (String line : stackTrace) {
                    log.add("    " + line);
                }
            }
            log(log);
        }
    }

    /**
     * Returns at once; the upload runs later on a pool thread, and the logging preference is
     * checked only at call time.
     */
    public static void submitToServer(final Context context) {
        if (FormsApplication.isDiagnosticsLoggingOn()) {
            FormsApplication.runInThreadPool(() -> submitLogFileToServer(context));
        }
    }

    private static void log(String message) {
        Vector<String> messages = new Vector<>();
        messages.add(message);
        log(messages);
    }

    /**
     * A new formatter is built per call because SimpleDateFormat is not thread-safe and callers
     * may be on any thread. A null or empty list still writes a timestamped "(no log data)" line.
     */
    private static void log(Vector<String> messages) {
        SimpleDateFormat dateFormatter = new SimpleDateFormat(
                DIAGNOSTICS_LOG_TIMESTAMP_FORMAT, Locale.US);

        final StringBuilder message = new StringBuilder(dateFormatter.format(new Date()) + " ");

        if (messages == null || messages.isEmpty()) {
            message.append("(no log data)").append('\n');
        } else {
            for (String string : messages) {
                message.append(string).append('\n');
            }
        }

        // The text is fixed here, so the queued task only performs the file write and the caller
        // never blocks on I/O.
        FormsApplication.runInThreadPool(new Runnable() {
            @Override
            public void run() {
                writeToLogFile(message.toString());
            }
        });
    }

    /**
     * Null or empty text writes nothing. Each call opens the file in append mode and closes it
     * again. Failures go only to stderr and are not rethrown, so they never reach the thread
     * pool's error logging.
     */
    private static synchronized void writeToLogFile(String text) {
        if (text != null && text.length() != 0) {
            try {
                System.out.println("Writing " + text.length() + " characters to diagnostics log.");
                OutputStream out = FormsApplication.getDiagnosticsOutputStream();
                try {
                    Writer writer = new OutputStreamWriter(out, "UTF-8");
                    writer.write(text);
                    // Closing the writer flushes the UTF-8 bytes; the finally below still closes
                    // the raw stream if the writer throws.
                    writer.close();
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                System.err.println("Writing to diagnostics log file failed with " +
                        "" + e.getClass().getName() + " : " + e.getMessage());
            }
        }
    }

    private static synchronized void submitLogFileToServer(Context context) {
        try {
            System.out.println("Starting upload of diagnostics log to server.");

            File logFile = FormsApplication.getDiagnosticsFileStreamPath();
            // A missing or empty log sends no request at all.
            if (!logFile.exists() || logFile.length() == 0) {
                System.out.println("Diagnostics log is empty - not " + "uploading.");
                return;
            }

            System.out.println("Uploading " + logFile.length() + " byte diagnostic log.");
            String logUri = ServerConnection.appendToDiagnosticsLogUrl();
            HttpURLConnection connection = (HttpURLConnection) new URL(logUri).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "text/plain");
                connection.setDoOutput(true);
                // The body length is fixed from the file size. Because writeToLogFile waits on the
                // same class lock, the size stays equal to the bytes copied.
                connection.setFixedLengthStreamingMode((int) logFile.length());
                FileInputStream inStream = new FileInputStream(logFile);
                try {
                    Utils.copyIO(inStream, connection.getOutputStream());
                } finally {
                    inStream.close();
                }

                int responseCode = connection.getResponseCode();
                // A non-2xx status throws, which skips the truncation below, so the log is kept
                // for the next attempt.
                if (responseCode < 200 || responseCode >= 300) {
                    throw new IOException(
                            Integer.toString(responseCode) + ": " + connection.getResponseMessage());
                }
            } finally {
                connection.disconnect();
            }

            // The log is emptied only after a successful upload, so entries are not sent twice.
            FileOutputStream fileOut = new FileOutputStream(logFile);
            try {
                FileChannel channel = fileOut.getChannel();
                channel.truncate(0);
            } finally {
                fileOut.close();
            }
        } catch (Exception e) {
            System.err.println("Posting diagnostics log to server failed with " +
                    e.getClass().getName() + " : " + e.getMessage());
        }
    }
}
