/*
 * Runs a caller's task only once the needed runtime permission is held: camera, external storage
 * write, or both. Each method first checks the grant with ContextCompat and, if it is already
 * held, runs the task at once on the calling thread. Otherwise it asks Dexter, shows the caller's
 * rationale text in a dialog when the system asks for an explanation, runs the task on grant, and
 * shows the same text as a short toast on denial. The three methods differ only in permissions,
 * dialog title and log text.
 */
package group.cottrell.android.forms.presentation.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.util.Utils;

import java.util.List;

public class PermissionsRequest {

    public static void withCameraAndExternalStorageAccess(Activity activity,String rationale, Runnable task) {
        // Both permissions must already be held to skip the request. Holding just one still goes
        // through Dexter, which asks for both together.
        if (hasCameraPermission(activity) && hasExternalStoragePermission(activity)) {
            task.run();
        } else {
            // onSameThread asks Dexter to deliver the listener callbacks on the thread that called
            // check, so the task runs on that thread whether the grant was already held or arrives
            // later.
            Dexter.withActivity(activity)
                    .withPermissions(
                            Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            // The task runs only when every requested permission is granted; a
                            // partial grant takes the denial path instead.
                            if (report.areAllPermissionsGranted()) {
                                FormsLog.logInfo("PermissionsRequest", "WRITE_EXTERNAL_STORAGE permission granted by user");
                                task.run();
                            } else {
                                FormsLog.logWarning("PermissionsRequest", "withCameraAndExternalStorageAccess","WRITE_EXTERNAL_STORAGE and/or CAMERA permissions denied by user");
                                // On denial the task never runs, and the rationale string doubles
                                // as the toast text.
                                BaseActivity.queueOnUiThread(() -> {
                                    Toast.makeText(activity, rationale, Toast.LENGTH_SHORT).show();
                                });
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // The dialog has only a Yes button, and it resumes the request through
                            // the token.
                            Utils.getBuilder(activity)
                                    .setTitle("Camera and Files Access")
                                    .setMessage(rationale)
                                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> token.continuePermissionRequest())
                                    .show();
                        }
                    }).onSameThread().check();
        }
    }

    public static void withCameraAccess(Activity activity, String rationale, Runnable task) {
        // Camera-only variant of the same flow. A single-permission listener replaces the
        // multi-permission report, with separate granted and denied callbacks.
        if (hasCameraPermission(activity)) {
            task.run();
        } else {
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.CAMERA)
                    .withListener(new PermissionListener() {

                        // Reached after the user grants access. If a rationale dialog was shown,
                        // its Yes button resumed the request that led here.
                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            FormsLog.logInfo("PermissionsRequest", "CAMERA permission granted by user");
                            task.run();
                        }

                        // Denial leaves the task unrun and shows the rationale text as a toast.
                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            FormsLog.logWarning("PermissionsRequest", "withCameraAccess", "CAMERA permission denied by user");
                            BaseActivity.queueOnUiThread(() -> {
                                Toast.makeText(activity, rationale, Toast.LENGTH_SHORT).show();
                            });
                        }

                        // Without a press on Yes, the token is never continued from this dialog.
                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            Utils.getBuilder(activity)
                                    .setTitle("Camera Access")
                                    .setMessage(rationale)
                                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> token.continuePermissionRequest())
                                    .show();
                        }
                    }).onSameThread().check();
        }
    }

    public static void withExternalStorageAccess(Activity activity,String rationale, Runnable task){
        // Storage-only variant. The permission checked and requested is write access; no separate
        // read permission is involved.
        if (hasExternalStoragePermission(activity)) {
            task.run();
        } else {
            // Same Dexter flow as the camera variant, with the storage permission and the "Files
            // Access" dialog title.
            Dexter.withActivity(activity)
                    .withPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .withListener(new PermissionListener() {

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            FormsLog.logInfo("PermissionsRequest", "WRITE_EXTERNAL_STORAGE permission granted by user");
                            task.run();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            FormsLog.logWarning("PermissionsRequest", "withExternalStorageAccess", "WRITE_EXTERNAL_STORAGE permission denied by user");
                            BaseActivity.queueOnUiThread(() -> {
                                Toast.makeText(activity, rationale, Toast.LENGTH_SHORT).show();
                            });
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            Utils.getBuilder(activity)
                                    .setTitle("Files Access")
                                    .setMessage(rationale)
                                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> token.continuePermissionRequest())
                                    .show();
                        }
                    }).onSameThread().check();
        }
    }

    /**
     * True only when the check returns PERMISSION_GRANTED; any other result sends the caller
     * through Dexter.
     */
    private static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Write access is the only storage permission checked, and both the combined request and the
     * storage-only request depend on it.
     */
    private static boolean hasExternalStoragePermission(Activity activity) {
        return ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED;
    }
}
