package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Environment;
import android.widget.TextView;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.CameraFeedView;
import group.cottrell.android.forms.presentation.views.ImageCapture;
import group.cottrell.android.forms.support.AppTest;
import group.cottrell.android.forms.util.Utils;

import group.cottrell.forms.server.FormsServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, reached from the home screen's settings icon. */
public class SettingsTest extends AppTest {

    /** Leave, confirmed, sends the cancel request; the server forgets the device; the slider shows. */
    @Test
    public void leavingTheOrganisationCancelsOnTheServerAndReturnsToTheSlider() throws Exception {
        openSettings();
        tap(R.id.log_out);
        assertTrue(dialogText().contains(string(R.string.form_list_leave_org_confirm_title)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);

        top(UnassignedActivity.class);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertFalse(http("GET", "/admin/devices").contains(FormsApplication.deviceId()));
    }

    /** A new private server URL, saved, resets the app to the check against that server. */
    @Test
    public void savingANewServerUrlResetsTheAppToTheCheckAgainstThatServer() throws Exception {
        FormsServer other = FormsServer.start(SERVER_DATA, folder.newFolder("other"), 0);
        try {
            openSettings();
            type(R.id.private_url, other.getBaseUrl());
            tap(R.id.save);

            top(UnassignedActivity.class);
            assertEquals(other.getBaseUrl(), FormsApplication.getPrivateServerUrl());
            assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
            String requests = read(new File(folder.getRoot(), "other/requests.log"));
            assertTrue(requests, requests.contains("GET /clients/" + FormsApplication.deviceId() + " 200"));
        } finally {
            other.stop();
        }
    }

    /**
     * On a tablet, where the stacked-layout row shows: the switches, left with Back and saved from its dialog,
     * take effect where the app reads them. (DraftsAndUploadsTest shows the history days, EventReportTest detailed
     * logging.)
     */
    @Test
    @Config(qualifiers = "sw600dp")
    public void changedSettingsSavedFromTheBackDialogTakeEffect() throws Exception {
        openSettings();
        assertTrue(Utils.isStackedMode(app));

        toggle(R.id.save_image_gallery_switch);
        toggle(R.id.enable_stacked_layout_switch);
        back();
        assertTrue(dialogText().contains(string(R.string.settings_discard_confirm_title)));
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL); // Save
        top(MainActivity.class);

        assertFalse(Utils.isStackedMode(app));
        File photo = ImageCapture.createImageFile("photo", app);
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.getParentFile());
    }

    /** The dirty check: untouched settings leave at once; a discarded change is not kept. */
    @Test
    public void backLeavesUntouchedSettingsAtOnceAndDiscardKeepsNothing() throws Exception {
        openSettings();
        back();
        top(MainActivity.class);

        tap(R.id.settings_icon);
        toggle(R.id.detailed_logging);
        back();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Discard
        top(MainActivity.class);
        assertFalse(FormsApplication.isDiagnosticsLoggingOn());

        tap(R.id.settings_icon);
        type(R.id.submission_limit, "99999999999"); // too many digits for a number of days: nothing to save
        back();
        top(MainActivity.class);
    }

    /** The export zips the app's files and databases into Forms/ on external storage, with its messages. */
    @Test
    public void exportingAppDataWritesTheZipWithProgressAndResultMessages() throws Exception {
        openSettings();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE); // the user allowed it
        tap(R.id.forms_data_explorer);
        waitUntil(() -> find(R.id.forms_data_explorer).isEnabled()); // the row is off while the export runs

        File[] exports = new File(Environment.getExternalStorageDirectory(), "Forms").listFiles();
        assertEquals(1, exports.length);
        assertTrue(exports[0].getName().endsWith(".data"));
        List<String> entries = new ArrayList<>();
        try (ZipFile zip = new ZipFile(exports[0])) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                entries.add(e.getName());
            }
        }
        assertTrue(entries.toString(), entries.contains("databases/Forms.db"));
        for (int message : new int[] {R.string.settings_export_data_started_description,
                R.string.settings_export_data_reading_files_list_description,
                R.string.settings_export_data_writing_export_description}) {
            assertTrue(string(message), ShadowToast.showedToast(string(message)));
        }
        assertTrue(ShadowToast.showedToast(app.getString(R.string.settings_export_data_zipping_files_description, 100)));
        assertEquals(app.getString(R.string.settings_export_data_succeeded_description, "Forms/" + exports[0].getName()),
                toast());
    }

    /** The export's error path: without external storage the export fails with the reason shown, and can be retried. */
    @Test
    public void exportWithoutExternalStorageShowsTheReason() throws Exception {
        openSettings();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(R.id.forms_data_explorer);
        waitUntil(() -> find(R.id.forms_data_explorer).isEnabled());
        TextView snackbar = find(android.support.design.R.id.snackbar_text);
        assertEquals("java.io.IOException: Unable to access external storage.", snackbar.getText().toString());
    }

    /**
     * The camera sees a QR code; one the server's admin did not issue fails (scan again), one it issued signs
     * the web client in.
     */
    @Test
    public void webSignInByQrCodeSucceedsOnlyWithAnIssuedCode() throws Exception {
        openSettings();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA); // the user allowed it
        tap(R.id.authenticate_web_client);
        top(WebAuthActivity.class);
        CameraFeedView feed = cameraFeed();
        Camera camera = feed.getCamera();
        for (int frame = 0; frame < 4; frame++) { // out of focus: nothing in them decodes
            int given = shadowOf(camera).getAddedCallbackBuffers().size();
            shadowOf(camera).invokePreviewCallback(shadowOf(camera).getAddedCallbackBuffers().get(given - 1));
            waitUntil(() -> shadowOf(camera).getAddedCallbackBuffers().size() > given); // the frame was tried
        }
        assertTrue(shadowOf(camera).hasRequestedAutoFocus()); // the camera refocuses
        shadowOf(camera).invokeAutoFocusCallback(true, camera);

        scan(feed, "not-issued-by-the-admin");
        assertTrue(dialogText().contains(string(R.string.web_auth_failed_dialog_title)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // Scan again

        String code = admin("web-codes");
        scan(feed, code);
        assertTrue(dialogText().contains(string(R.string.web_auth_success_dialog_title)));
        assertTrue(read(new File(folder.getRoot(), "server/web-sign-ins.log")).contains(code));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        top(SettingsActivity.class);
    }

    private SettingsActivity openSettings() throws Exception {
        joinOrganisation();
        tap(R.id.settings_icon);
        return top(SettingsActivity.class);
    }

    /** The camera sees a QR code of the text; waits for the answer's dialog (decoded and sent on the app's threads). */
    private void scan(CameraFeedView feed, String text) throws Exception {
        cameraSees(feed, text);
        waitUntil(() -> dialog() != null && !(dialog() instanceof ProgressDialog));
    }
}
