/*
 * Drives the app's screens under Robolectric to fill in, save, submit and resume forms served by
 * the test server. Helpers from FormTest find a question's row by its title and read its input or
 * error text. They also advance the clock and inspect the screen stack and the files the server
 * received. Each test starts from a fresh app that has already joined, so forms are found by their
 * titles on the home screen.
 */
package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.FormProgressCircle;
import group.cottrell.android.forms.support.FormTest;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Fill in a form, save and submit it, and come back to an interrupted one. */
public class FormCompletionActivityTest extends FormTest {

    /**
     * Title of the question that only appears when the site is not in order, and that carries a 1
     * to 99 constraint.
     */
    private static final String DEFECTS = "Number of defects";

    /** Order, relevance, calculation, required and constraint errors on validation, the progress circle. */
    @Test
    public void fillingInTheInspectionUpdatesTheForm() throws Exception {
        FormCompletionActivity form = openForm("Site inspection");
        // The order of shown titles follows the definition; questions whose relevance is false are
        // absent here.
        assertEquals(Arrays.asList("Site", "Site manager", "Date of visit", "Time of arrival", "Everything in order?",
                "Temperature (°C)", "Where", "Photo", "Site plan"), shownTitles());
        FormProgressCircle circle = form.getProgressCircle();
        assertEquals(0, circle.getProgress());

        tapText("South depot");
        assertEquals("Ben Okafor", this.<TextView>in("Site manager", R.id.input).getText().toString());
        // Integer division gives 100 / 7 = 14. Site manager is calculated from the site, so it
        // does not count as an answer.
        assertEquals(100 / 7, circle.getProgress()); // 1 of the 7 questions the user answers

        tapText("No");
        assertEquals(Arrays.asList("Everything in order?", DEFECTS, "Defects", "Hazards found", "Worst hazard",
                "Temperature (°C)"), shownTitles().subList(4, 10));
        assertTrue(shownTitles().contains("Mark the defects on the plan"));
        typeInto(DEFECTS, "0");
        // Answering No makes four more questions relevant, so the total grows from 7 to 11. Three
        // are answered (site, in order and defects), and 3 * 100 / 11 = 27.
        assertEquals(3 * 100 / 11, circle.getProgress());
        assertEquals("", error(DEFECTS)); // no messages before the user asks for them

        tapText("Check");
        // The Check action validates the whole form. A required question left empty shows the
        // required message, while an answered one shows none.
        assertEquals(string(R.string.form_completion_required_answer_error), error("Date of visit"));
        // Zero breaks the defects constraint, whose message is shown as written in the definition.
        assertEquals("Between 1 and 99", error(DEFECTS));
        assertEquals("", error("Site"));
        advance(1000); // the scroll's animation
        // After validation, the scroll view moves to the first question with an error, the date,
        // once its animation has run.
        assertEquals(question("Date of visit").getTop(), form.findViewById(R.id.FormCompletionScrollView).getScrollY());

        typeInto(DEFECTS, "3");
        advance(100);
        // The error clears after a valid answer is typed and the short delay has passed.
        assertEquals("", error(DEFECTS));
        tapText("Yes");
        // Answering Yes hides the defects questions again.
        assertTrue(!shownTitles().contains(DEFECTS) && !shownTitles().contains("Defects"));
    }

    /** A draft is saved, opened again from the Drafts tab and submitted; the server keeps it and its photo. */
    @Test
    public void aSavedDraftIsSubmittedWithItsPhoto() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        openForm("Site inspection");
        tapText("North yard");
        pickDate("Date of visit", 2024, 2, 14);
        tapText("Yes");
        typeInto("Temperature (°C)", "21.5");
        takePhoto();
        tapText("Save draft");
        // Saving a draft closes the form, leaving only the base screen and home on the stack.
        assertEquals(Arrays.asList(BaseActivity.class, MainActivity.class), screens());

        tap(R.id.drafts_tab);
        tapText("Site inspection");
        top(FormCompletionActivity.class);
        // pickDate was given month 2 and the field shows March, so that argument is zero-based.
        assertEquals("Mar 14, 2024", this.<TextView>in("Date of visit", R.id.input).getText().toString());
        tap(R.id.submit);
        // Five of the seven user-answered questions are filled: site, date, in order, temperature
        // and photo.
        assertEquals("5 of 7", this.<TextView>find(R.id.completion_amount).getText().toString());
        tap(R.id.submit_progress_save_button);
        assertEquals(Arrays.asList(BaseActivity.class, MainActivity.class), screens());

        tap(R.id.submissions_tab);
        assertNotNull(withText(top().getWindow().getDecorView(), "Site inspection"));
        List<Path> received;
        try (Stream<Path> files = Files.walk(new File(folder.getRoot(), "server/submissions").toPath())) {
            received = files.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        // One file is the submission XML and the other is the photo's binary.
        assertEquals(2, received.size());
        String xml = new String(Files.readAllBytes(received.stream()
                .filter(p -> p.endsWith("submission.xml")).findFirst().get()), "UTF-8");
        assertTrue(xml, xml.contains("<site>N1</site>") && xml.contains("<temperature>21.5</temperature>"));
        // The photo answer names its image by an identifier, and the binary file is named after it
        // with a .jpg extension.
        Matcher photo = Pattern.compile("<photo [^>]*imageIdentifier=\"([^\"]+)\"").matcher(xml);
        assertTrue(xml, photo.find());
        Path binary = received.stream().filter(p -> !p.endsWith("submission.xml")).findFirst().get();
        assertEquals(photo.group(1) + ".jpg", binary.getFileName().toString());
        assertTrue(Files.size(binary) > 0);
    }

    /** An incomplete form is not sent; the sheet closes and the form shows what is missing. */
    @Test
    public void anIncompleteFormStaysOpenWithItsErrors() throws Exception {
        openForm("Site inspection");
        tapText("North yard");
        tap(R.id.submit);
        tap(R.id.submit_progress_save_button);
        top(FormCompletionActivity.class);
        // A failed submit closes the progress sheet, so its button no longer exists.
        assertNull(top().findViewById(R.id.submit_progress_save_button));
        assertEquals(string(R.string.form_completion_required_answer_error), error("Date of visit"));
        assertEquals("", error("Site"));
        // Nothing reached the server, so its submissions folder was never created.
        assertTrue(!new File(folder.getRoot(), "server/submissions").exists());
    }

    /** On a tablet: a sub-form opens as a card beside the form, and closes again. */
    @Test
    @Config(qualifiers = "sw720dp-land")
    public void onATabletTheSubformStacksBesideTheForm() throws Exception {
        FormCompletionActivity form = openForm("Delivery");
        tapText(string(R.string.subform_question_open));
        // The sub-form is stacked as a second card in the same activity rather than opened as a
        // new screen.
        assertEquals(2, form.getStackedLayout().getFormCount());
        View card = form.getStackedLayout().getChildAt(1);
        // A positive x places the card beside the form and not over it.
        assertTrue(card.getX() > 0);
        assertNotNull(withText(card, "Name"));
        assertNotNull(withText(card, "Email"));

        tap(card.findViewById(R.id.sub_forms_close_button));
        assertEquals(1, form.getStackedLayout().getFormCount());
        // Closing the card leaves the form open on top of the stack.
        assertEquals(Arrays.asList(BaseActivity.class, MainActivity.class, FormCompletionActivity.class), screens());
    }

    /** The process dies while a form is filled in; the next start opens it again with its answers. */
    @Test
    public void anInterruptedFormComesBackWithItsAnswers() throws Exception {
        openForm("Site inspection");
        tapText("East quay");
        tapText("No");
        typeInto(DEFECTS, "4");
        advance(1000); // the auto-save's delay

        restartProcess();
        launch();
        top(FormCompletionActivity.class);
        // The manager is shown again from East quay's reference data, so the restored answer still
        // drives the lookup.
        assertEquals("Chen Li", this.<TextView>in("Site manager", R.id.input).getText().toString());
        assertEquals("4", this.<TextView>in(DEFECTS, R.id.input).getText().toString());
    }

    /** The camera app writes its photo where the app asked (ACTION_IMAGE_CAPTURE, EXTRA_OUTPUT) and answers OK. */
    private void takePhoto() throws Exception {
        tapText("Camera");
        // The last intent handed to another app is the camera request, and EXTRA_OUTPUT holds the
        // URI to write to.
        Uri uri = otherApps.get(otherApps.size() - 1).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("forms", uri.getPathSegments().get(0)); // file_paths.xml: Forms/ on shared storage
        // The URI's last segment is the file name inside Forms on external storage, where the JPEG
        // is written before answering OK.
        File file = new File(new File(Environment.getExternalStorageDirectory(), "Forms"), uri.getLastPathSegment());
        Files.write(file.toPath(), jpeg(40, 30));
        answerOtherApp(Activity.RESULT_OK, null);
    }
}
