/*
 * Tests sign-up of a new organisation, starting from the unassigned screen. openSignUpForm must
 * run first, because signUp types into the fields of the sign-up screen and taps its button. Empty
 * fields are refused on the form itself, while the other errors come back as dialogs on the
 * signing-up screen. After each check the tests read the app state and the server's admin device
 * list to confirm what was or was not registered.
 */
package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.AppTest;

import org.junit.Test;

/** Sign up a new organisation. */
public class SignUpTest extends AppTest {

    /**
     * Launches the app, checks that the unassigned screen is in front, and taps the new-company
     * button.
     */
    private void openSignUpForm() {
        launch();
        top(UnassignedActivity.class);
        tap(R.id.new_company);
        top(SignUpRequestActivity.class);
    }

    /**
     * Only the email and organisation vary between calls, while the name and phone stay fixed.
     */
    private void signUp(String email, String organisation) {
        type(R.id.name, "Sam Founder");
        type(R.id.phone_number, "555 0100");
        type(R.id.email, email);
        type(R.id.organization_name, organisation);
        tap(R.id.sign_up);
    }

    /** A required field left empty is refused; a valid sign-up lands on the home screen of the new organisation. */
    @Test
    public void signUpLandsOnHome() throws Exception {
        openSignUpForm();
        // The empty organisation name is caught before any request, so the sign-up screen stays in
        // front.
        signUp("sam@new.example", "");
        top(SignUpRequestActivity.class);
        assertEquals(string(R.string.form_completion_required_answer_error),
                String.valueOf(((EditText) find(R.id.organization_name)).getError()));

        signUp("sam@new.example", "Sam's Surveys");
        top(MainActivity.class);
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        assertEquals("Sam's Surveys", ((TextView) find(R.id.company)).getText().toString());
        // The server now lists this device with the new organisation's key and the founder name
        // typed in signUp.
        assertEquals(FormsApplication.deviceId() + " 3 ORG-2001 Sam Founder", http("GET", "/admin/devices"));
    }

    /** The server's validation errors each show the app's message; OK returns to the form, not signed up. */
    @Test
    public void validationErrorsShowTheAppsMessages() throws Exception {
        openSignUpForm();
        // Each case holds the email, the organisation name and the message expected in the dialog.
        // "- -" is not empty, so it gets past the form's check.
        String[][] cases = {
            {"not-an-email", "Sam's Surveys", string(R.string.signing_up_bad_email_message)},
            {"admin@cottrell.example", "Sam's Surveys", string(R.string.signing_up_email_taken_message)},
            {"sam@new.example", "- -", string(R.string.signing_up_org_missing_message)},
        };
        // OK leads back to the same sign-up screen, so the next case types into it again.
        for (String[] c : cases) {
            signUp(c[0], c[1]);
            top(SigningUpActivity.class);
            String text = dialogText();
            assertTrue(text, text.contains(c[2]));
            clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            top(SignUpRequestActivity.class);
            assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        }
        // None of the three attempts left a device on the server.
        assertEquals("", http("GET", "/admin/devices"));
    }
}
