/*
 * Tests of a form's Photo question through its camera and gallery paths. Each test opens the form
 * with the camera feature and permissions in place and taps an icon. It then reads the intent the
 * app sent out and plays the other app's part by writing or handing back a JPEG, answering with
 * RESULT_OK. thumbnailShows then checks the question's preview. The camera test also opens the
 * full-size viewer and clears the answer from it.
 */
package group.cottrell.android.forms.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.activities.ImageViewActivity;
import group.cottrell.android.forms.support.FormTest;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;

import org.junit.Test;

/** A photo from the camera app or the gallery, its thumbnail, and the image viewer. */
public class ImageQuestionControllerTest extends FormTest {

    /**
     * Title of the image question, passed to in() to reach views inside that question.
     */
    private static final String PHOTO = "Photo";

    @Test
    public void aCameraPhotoShowsAsThumbnailAndTheViewerClearsIt() throws Exception {
        openInspection();
        tap(in(PHOTO, R.id.camera_icon_layout));

        // The camera app writes its picture where the app asked, through the app's FileProvider.
        Intent camera = otherApps.get(otherApps.size() - 1).intent;
        // The newest outgoing intent must be the capture request, and its output Uri must use the
        // content scheme.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Writes a 640x480 JPEG into the app-supplied Uri, as the camera app would, before the
        // result comes back.
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            out.write(jpeg(640, 480));
        }
        // The data intent is null, so the app has to load the picture from the Uri it chose
        // itself.
        answerOtherApp(Activity.RESULT_OK, null);

        assertTrue(thumbnailShows());
        tap(in(PHOTO, R.id.image_answer_preview));
        ImageViewActivity viewer = top(ImageViewActivity.class);
        ImageView full = viewer.findViewById(R.id.ImageViewActivityImageView);
        assertNotNull(((BitmapDrawable) full.getDrawable()).getBitmap());

        // Clearing from the viewer returns to the form, where the preview must no longer show.
        tap(R.id.clear_answer);
        top(FormCompletionActivity.class);
        assertFalse(in(PHOTO, R.id.image_answer_preview).isShown());
    }

    @Test
    public void aGalleryPictureShowsAsThumbnail() throws Exception {
        openInspection();
        tap(in(PHOTO, R.id.gallery_icon_layout));

        Intent gallery = otherApps.get(otherApps.size() - 1).intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        // The picked picture comes back as the result's data Uri, pointing at a file in the test's
        // temporary folder.
        File picture = folder.newFile("holiday.jpg");
        Files.write(picture.toPath(), jpeg(800, 600));
        answerOtherApp(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        assertTrue(thumbnailShows());
    }

    private void openInspection() throws Exception {
        // Set before the form opens, so the question finds a camera and both permissions already
        // granted.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openForm("Site inspection");
    }

    private boolean thumbnailShows() {
        ImageView thumbnail = in(PHOTO, R.id.image_answer_view);
        // A visible preview is not enough; the thumbnail must also hold a decoded BitmapDrawable.
        return in(PHOTO, R.id.image_answer_preview).isShown() && thumbnail.getDrawable() instanceof BitmapDrawable;
    }
}
