/*
 * Packs the app's private files and databases into one timestamped zip archive on external
 * storage, reporting each stage to an optional listener. start runs the steps in order: readFiles
 * and readDatabases collect the eligible files and add their sizes to a shared byte total.
 * zipFiles then copies each file into the archive and reports a percentage of that total after
 * every entry. Every step runs on the caller's thread, and the outcome reaches the listener
 * through exportSuccessful or exportFailed.
 */
package group.cottrell.android.forms.data;

import android.content.Context;
import android.text.TextUtils;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.util.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class DataExporter {

    private Context context;
    private Listener listener;

    private Vector<File> files;
    private Vector<File> databases;
    /**
     * Sum of the sizes of all collected files and databases, taken while listing them; it is the
     * denominator for the progress percentages.
     */
    private long bytesToWrite;

    public interface Listener {
        void exportProgressed(String status);
        void exportSuccessful(File exportFile);
        void exportFailed(String errorReason);
    }

    /**
     * Any exception from listing or writing lands in exportFailed instead of propagating, and
     * exportSuccessful is called only after the zip has been fully written and closed.
     */
    public static void start(Context context, Listener listener) {
        try {
            DataExporter exporter = new DataExporter(context, listener);
            exporter.readFiles();
            exporter.readDatabases();
            File zipFile = exporter.zipFiles();
            tellListenerExportSucceeded(listener, zipFile);

        } catch (Exception ex) {
            tellListenerExportFailed(listener, ex);
        }
    }

    private DataExporter(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
    }

    private void readFiles() {
        CharSequence s = context.getResources().getText(
                R.string.settings_export_data_reading_files_list_description);
        updateListenerOfProgress(listener, s.toString());

        files = new Vector<File>();
        for (String filename : context.fileList()) {
            File file = context.getFileStreamPath(filename);
            // Only existing, regular, non-hidden files are included; directories are skipped.
            if (file.exists() && file.isFile() && !file.isHidden()) {
                files.add(file);
                bytesToWrite += file.length();
            }
        }
    }

    private void readDatabases() {
        CharSequence s = context.getResources().getText(
                R.string.settings_export_data_reading_databases_list_description);
        updateListenerOfProgress(listener, s.toString());

        databases = new Vector<File>();
        for (String filename : context.databaseList()) {
            File file = context.getDatabasePath(filename);
            // Databases are filtered by the same rule as plain files, and their sizes add to the
            // same total.
            if (file.exists() && file.isFile() && !file.isHidden()) {
                databases.add(file);
                bytesToWrite += file.length();
            }
        }
    }

    private File zipFiles() throws IOException {
        CharSequence s = context.getResources().getText(
                R.string.settings_export_data_writing_export_description);
        updateListenerOfProgress(listener, s.toString());

        File destinationFile = exportZipFile();
        // Closing the zip stream in finally also closes the buffered and file streams beneath it,
        // even when a copy fails partway through.
        OutputStream output = new BufferedOutputStream(new FileOutputStream(destinationFile));
        ZipOutputStream zipOutput = new ZipOutputStream(output);
        long bytesWritten = 0;
        try {
            for (int i = 0; i < files.size(); i++) {
                // Entries are placed under files/ and databases/ folders in the archive, and
                // progress is reported after each entry.
                bytesWritten += writeZipEntry(files.get(i), "files", zipOutput);
                updateListenerOfWriteProgress(bytesWritten);
            }

            for (int i = 0; i < databases.size(); i++) {
                bytesWritten += writeZipEntry(databases.get(i), "databases", zipOutput);
                updateListenerOfWriteProgress(bytesWritten);
            }
        } finally {
            zipOutput.close();
        }

        return destinationFile;
    }

    private void updateListenerOfWriteProgress(long bytesWritten) {
        CharSequence s = context.getResources().getText(
                R.string.settings_export_data_zipping_files_description);
        // Example: with a 300-byte file and a 700-byte database, the first update reports 30 and
        // the second 100. If the total is zero, 100 is reported instead of dividing by zero.
        long percent = (bytesToWrite != 0) ? (100 * bytesWritten / bytesToWrite) : 100;
        updateListenerOfProgress(listener, String.format(s.toString(), percent));
    }

    private long writeZipEntry(File file, String path, ZipOutputStream zipOutput)
            throws IOException {
        String name = TextUtils.isEmpty(path) ? file.getName() : path + "/" + file.getName();
        zipOutput.putNextEntry(new ZipEntry(name));
        writeFileToStream(file, zipOutput);
        zipOutput.closeEntry();
        // Returns the file's length, which the caller adds to its running byte count.
        return file.length();
    }

    private void writeFileToStream(File file, OutputStream writeTo) throws IOException {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        try {
            // Copies in 10 KiB chunks until read returns -1. Only the input is closed, so the zip
            // stream stays open for the next entry.
            byte[] buffer = new byte[10 * 1024];
            for (int bytesRead = input.read(buffer); bytesRead != -1; bytesRead = input.read(buffer)) {
                writeTo.write(buffer, 0, bytesRead);
            }
        } finally {
            input.close();
        }
    }

    private File exportZipFile() throws IOException {
        // A timestamp down to milliseconds makes name clashes between exports unlikely; Locale.US
        // keeps the digits ASCII whatever the device locale.
        String dateString = "yyyy-MM-dd-HH-mm-ss-SSS";
        SimpleDateFormat dateFormat = new SimpleDateFormat(dateString, Locale.US);
        String unique = dateFormat.format(new Date());

        String filename = "DeviceMagicExport-" + unique + ".data";
        File externalDirectory = Utils.getDeviceMagicExternalStorageDirectory();
        // A null storage directory aborts the export through the failure path in start.
        if (externalDirectory == null) {
            throw new IOException("Unable to access external storage.");
        }

        return new File(externalDirectory, filename);
    }

    private static void updateListenerOfProgress(Listener listener, String status) {
        if (listener != null) {
            listener.exportProgressed(status);
        }
    }

    private static void tellListenerExportSucceeded(Listener listener, File exportFile) {
        if (listener != null) {
            listener.exportSuccessful(exportFile);
        }
    }

    private static void tellListenerExportFailed(Listener listener, Exception ex) {
        if (listener != null) {
            // The reason is the exception's class name, followed by ": " and the message when
            // there is one, for example java.io.IOException: Unable to access external storage.
            String errorReason = ex.getClass().getName();
            if (!TextUtils.isEmpty(ex.getMessage())) {
                errorReason += ": " + ex.getMessage();
            }
            listener.exportFailed(errorReason);
        }
    }

}
