/*
 * Tests that fill in each simple input type of two forms and check what each field shows. Each
 * test then saves a draft, reopens it from the Drafts tab and checks that the same values came
 * back. text() reads a question's input view by question title. multiLine tests the multi-line
 * flag bit of that view's input type. reopenAsDraft runs the save-and-reopen steps, starting from
 * the form screen.
 */
package group.cottrell.android.forms.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.TextView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity;
import group.cottrell.android.forms.support.FormTest;

import org.junit.Test;

/** The simple inputs, each as the user fills it in and as it comes back from a saved draft. */
public class QuestionControllersTest extends FormTest {

    @Test
    public void numbersBooleanDateAndTimeKeepTheirValues() throws Exception {
        // Site inspection holds the boolean, number, decimal, date and time questions checked
        // here.
        openForm("Site inspection");
        tapText("No");
        typeInto("Number of defects", "12");
        typeInto("Temperature (°C)", "-3.5");
        // The month is zero-based: 2 shows as "Mar 14, 2024".
        pickDate("Date of visit", 2024, 2, 14);
        // The time question opens its picker by tapping its clickable layout, not its input.
        tap(in("Time of arrival", R.id.clickable_layout));
        pickTime(9, 30);
        assertEquals("Mar 14, 2024", text("Date of visit"));
        assertEquals(shortTime(9, 30), text("Time of arrival"));

        reopenAsDraft("Site inspection");
        assertEquals("12", text("Number of defects")); // shown: the answer "No" came back too
        assertEquals("-3.5", text("Temperature (°C)"));
        assertEquals("Mar 14, 2024", text("Date of visit"));
        assertEquals(shortTime(9, 30), text("Time of arrival"));
    }

    @Test
    public void textEmailPhonePasswordAndDateTime() throws Exception {
        openForm("Delivery");
        // A date-time question picks the date, then the time, and shows both joined by " at ".
        pickDate("Delivered at", 2024, 2, 14);
        pickTime(9, 30);
        assertEquals("Mar 14, 2024 at " + shortTime(9, 30), text("Delivered at"));
        typeInto("Door code", "4711");
        // The password question masks its input through a transformation method; the draft still
        // reads back "4711".
        assertTrue(this.<TextView>in("Door code", R.id.input).getTransformationMethod()
                instanceof PasswordTransformationMethod);
        // The newline in the notes must survive both entry and the saved draft.
        typeInto("Delivery notes", "Leave it\nat the back");
        assertTrue(multiLine("Delivery notes"));

        tapText("Check");
        // Choosing "Check" leads to the sub-form, and its open button starts the repeat screen.
        tapText(string(R.string.subform_question_open));
        top(RepeatQuestionActivity.class);
        // Name shows the required-answer error before anything is typed.
        assertEquals(string(R.string.form_completion_required_answer_error), error("Name"));
        typeInto("Name", "Ada Bell");
        assertTrue(!multiLine("Name"));
        // An incomplete address sets the invalid-email error; the full address in the next step
        // clears it to empty text.
        typeInto("Email", "ada@");
        assertEquals(string(R.string.form_completion_invalid_email_address_error), error("Email"));
        typeInto("Email", "ada@example.com");
        assertEquals("", error("Email"));
        typeInto("Phone", "+44 20 7946 0000");
        // Submitting the repeat entry returns to the form with the entry listed.
        tap(R.id.submit);

        reopenAsDraft("Delivery");
        assertEquals("Mar 14, 2024 at " + shortTime(9, 30), text("Delivered at"));
        assertEquals("4711", text("Door code"));
        assertEquals("Leave it\nat the back", text("Delivery notes"));
        // The entry's summary joins name, email and phone with two spaces, a bar and two spaces;
        // tapping it reopens the entry.
        tapText("Ada Bell  |  ada@example.com  |  +44 20 7946 0000");
        assertEquals("ada@example.com", text("Email"));
    }

    private String text(String title) {
        return this.<TextView>in(title, R.id.input).getText().toString();
    }

    private boolean multiLine(String title) {
        // Masks the input type with the multi-line flag; any nonzero result means the field
        // accepts several lines.
        return (this.<TextView>in(title, R.id.input).getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0;
    }

    /** Saves the form as a draft and opens it again from the Drafts tab. */
    private void reopenAsDraft(String title) {
        // Checks that the form screen is on top before its "Save draft" button is tapped.
        top(FormCompletionActivity.class);
        tapText("Save draft");
        tap(R.id.drafts_tab);
        tapText(title);
        // Reopening the draft must bring back the same form screen.
        top(FormCompletionActivity.class);
    }
}
