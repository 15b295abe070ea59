/*
 * Tests of the location question, driven by fixes fed through Robolectric's LocationManager
 * shadow. The first test takes a fix and checks the formatted latitude, longitude and accuracy and
 * the small map's camera and marker. It then drags the pin on the full-screen map, checks the new
 * answer, and shows that the full map still opens on the answer once location permissions are
 * taken away. The second test dispatches a form through the admin endpoint, takes a fix, submits,
 * and searches the uploaded submission for a geostamp. map() turns getMapAsync into a plain return
 * value by capturing the callback's argument and settling.
 */
package group.cottrell.android.forms.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.activities.LocationViewActivity;
import group.cottrell.android.forms.support.FormTest;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** A GPS fix answers a location question and shows on the map; geostamped answers. */
public class LocationQuestionControllerTest extends FormTest {

    /**
     * Title of the location question, passed to in() to reach its views.
     */
    private static final String WHERE = "Where";

    @Test
    public void aGpsFixFillsTheAnswerAndTheMapAndTheMovedPinIsTheNewAnswer() throws Exception {
        joinOrganisation();
        tapText("Site inspection");
        // Its location question looks for a fix at once: Dexter asks the system, and the user allows it.
        allowRequestedPermissions();
        // Back on the form after the permission screen; before any fix the question shows the
        // fetching label.
        top(FormCompletionActivity.class);
        assertTrue(withText(question(WHERE), string(R.string.label_fetching_location)) != null);
        // With accuracy 8 the question is expected to show "8 m": whole metres with a unit.
        gpsFix(51.507351, -0.127758, 8);

        // Six decimals with a US decimal point, e.g. -0.127758 keeps its sign and all its digits.
        assertEquals("51.507351", text(R.id.latitude));
        assertEquals("-0.127758", text(R.id.longitude));
        assertEquals("8 m", text(R.id.accuracy));
        // getMapAsync is passed as the Consumer, so map() receives the GoogleMap once the view
        // delivers it.
        GoogleMap preview = map(((MapView) in(WHERE, R.id.map_view))::getMapAsync);
        assertAt(51.507351, -0.127758, preview.getCameraPosition().target);
        assertAt(51.507351, -0.127758, preview.getMarkers().get(0).getPosition());

        tap(in(WHERE, R.id.arrow));
        LocationViewActivity full = top(LocationViewActivity.class);
        GoogleMap map = map(((SupportMapFragment) full.getSupportFragmentManager().findFragmentById(R.id.map))::getMapAsync);
        Marker pin = map.getMarkers().get(0);
        assertAt(51.507351, -0.127758, pin.getPosition());
        // Opening the full map shows a toast telling the user the pin can be moved.
        assertEquals(string(R.string.location_question_pin_is_draggable_toast), toast());
        map.dragMarker(pin, new LatLng(51.5, -0.12)); // the question lets the user move the pin
        // Lets the drag's callbacks run before back() leaves the screen.
        settle();
        back();

        top(FormCompletionActivity.class);
        // The dragged point 51.5, -0.12 comes back padded to six decimals as 51.500000 and
        // -0.120000.
        assertEquals("51.500000", text(R.id.latitude));
        assertEquals("-0.120000", text(R.id.longitude));

        // Location access taken back in the system's settings: the map still opens on the answer.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        tap(in(WHERE, R.id.arrow));
        full = top(LocationViewActivity.class);
        map = map(((SupportMapFragment) full.getSupportFragmentManager().findFragmentById(R.id.map))::getMapAsync);
        // The marker sits on the dragged point, not on the earlier GPS fix.
        assertAt(51.5, -0.12, map.getMarkers().get(0).getPosition());
    }

    /** B7: a form whose questions ask for a geostamp stamps their answers with the device's location. */
    @Test
    public void aFormThatAsksForAGeostampStampsItsAnswers() throws Exception {
        // Granted up front, so this test never meets the permission screen that the first test has
        // to answer.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        joinOrganisation();
        // The admin call dispatches a form to this device; push and settle let the app receive it
        // before the Yours tab is opened.
        admin("dispatch?device=" + FormsApplication.deviceId() + "&form=202");
        push();
        settle();

        tap(R.id.yours_tab);
        tapText("Meter reading");
        // The fix arrives before any answer is typed, so a location is at hand when the answers
        // are stamped.
        gpsFix(48.858370, 2.294481, 12);
        typeInto("Reading", "4711");
        tap(R.id.submit);
        // Submit opens the progress screen, whose save button completes the upload.
        tap(R.id.submit_progress_save_button);

        String received = receivedSubmission();
        assertTrue(received, received.contains("<meter geostamp=\""));
        // Checked by the prefix 48.85837, so the test holds whether the submission writes the
        // trailing zero or not.
        assertTrue(received, received.contains("48.85837"));
    }

    /** The system's permission dialog that Dexter's screen asked for: the user allows all. */
    private void allowRequestedPermissions() {
        Activity dexter = top();
        // The last request recorded on the top activity holds the permissions and request code to
        // answer.
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        assertNotNull("no permission was asked for on " + dexter, asked);
        // Granting in the app's shadow as well keeps later permission checks in line with the
        // result delivered.
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[asked.requestedPermissions.length]); // all PERMISSION_GRANTED
        settle();
    }

    private static void assertAt(double latitude, double longitude, LatLng at) {
        // A tolerance of 1e-9 allows for floating-point rounding but not for a different position.
        assertEquals(latitude, at.latitude, 1e-9);
        assertEquals(longitude, at.longitude, 1e-9);
    }

    /** The GPS receiver gets a fix. */
    private void gpsFix(double latitude, double longitude, float accuracy) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        // Delivers the fix to the app's registered listeners; settle then runs the work they post.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        settle();
    }

    private String text(int id) {
        return ((TextView) in(WHERE, id)).getText().toString();
    }

    /** The map that a map view or fragment shows. */
    private GoogleMap map(Consumer<OnMapReadyCallback> view) {
        // A one-element array, because the lambda cannot assign a local; it stays null if the
        // callback has not fired by the time settle returns.
        GoogleMap[] map = new GoogleMap[1];
        view.accept(m -> map[0] = m);
        settle();
        return map[0];
    }

    private String receivedSubmission() throws Exception {
        // Walks every depth under the temporary folder; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(folder.getRoot().toPath())) {
            List<Path> found = files.filter(p -> p.endsWith("submission.xml")).collect(Collectors.toList());
            // Exactly one submission file must exist; otherwise the message lists every path
            // found.
            assertEquals(found.toString(), 1, found.size());
            return new String(Files.readAllBytes(found.get(0)), StandardCharsets.UTF_8);
        }
    }
}
