/*
 * Tests repeat questions and sub-forms by driving the form screen through the FormTest helpers.
 * addDefect adds one row and comes back to the form screen, so calls to it can follow one another.
 * rows reads each row's summary, and row returns the tappable part of one row. Both find a
 * question's row container by the question's title, and their indexes follow the container's child
 * order.
 */
package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.FormTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Repeat groups (added, edited, summarised, deleted; bound to reference data) and sub-forms. */
public class RepeatQuestionActivityTest extends FormTest {

    /**
     * Adds two defects, reopens the first to change High to Medium, then deletes it through the
     * confirm dialog, which leaves one row.
     */
    @Test
    public void defectRowsAreAddedEditedSummarisedAndDeleted() throws Exception {
        openForm("Site inspection");
        tapText("No");
        addDefect("Cracked wall", "High");
        addDefect("Loose rail", "Low");
        // A summary is the note followed by the severity in lower case in brackets, e.g. "Cracked
        // wall" with High gives "Cracked wall (high)".
        assertEquals(Arrays.asList("Cracked wall (high)", "Loose rail (low)"), rows("Defects"));

        // Index 0 is the first row added, so its screen opens with the note typed earlier.
        tap(row("Defects", 0));
        assertEquals("Cracked wall", this.<TextView>in("What is wrong", R.id.input).getText().toString());
        tapText("Medium");
        tap(R.id.submit);
        assertEquals(Arrays.asList("Cracked wall (medium)", "Loose rail (low)"), rows("Defects"));

        // The clear button is in the row's parent, not in the layout that row() returns, hence
        // getParent().
        tap(((View) row("Defects", 0).getParent()).findViewById(R.id.clear));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Loose rail (low)"), rows("Defects"));
    }

    /** A repeat bound to a resource table has a row for each of the table's rows. */
    @Test
    public void aBoundRepeatHasARowPerTableRow() throws Exception {
        joinOrganisation();
        admin("dispatch?device=" + FormsApplication.deviceId() + "&form=201");
        pullToRefresh();
        tap(R.id.yours_tab);
        tapText("Job");
        // The rows come from the table without any add taps, and each shows "site: state".
        assertEquals(Arrays.asList("N1: open", "S2: open", "E3: open"), rows("Sites to check"));

        // Index 1 is S2, so only the second summary turns to done.
        tap(row("Sites to check", 1));
        assertEquals("S2", this.<TextView>in("Site", R.id.input).getText().toString());
        tapText(string(R.string.label_yes));
        tap(R.id.submit);
        assertEquals(Arrays.asList("N1: open", "S2: done", "E3: open"), rows("Sites to check"));
    }

    /** A sub-form is one fixed group: it opens on its own screen, with nothing to add or delete. */
    @Test
    public void aSubformHoldsOneGroup() throws Exception {
        openForm("Delivery");
        assertNull(withText(question("Customer"), string(R.string.label_add_item)));
        tapText(string(R.string.subform_question_open));
        top(RepeatQuestionActivity.class);
        assertEquals(Arrays.asList("Name", "Email", "Phone"), shownTitles());
        typeInto("Name", "Ada Bell");
        tap(R.id.submit);
        top(FormCompletionActivity.class);
        tapText("Ada Bell"); // the sub-form's row sums up its answers
        assertEquals("Ada Bell", this.<TextView>in("Name", R.id.input).getText().toString());
    }

    /**
     * Each top() call asserts the screen that should be in front at that step.
     */
    private void addDefect(String note, String severity) {
        tap(in("Defects", R.id.add_item));
        advance(500); // the new row opens its screen after a moment
        top(RepeatQuestionActivity.class);
        typeInto("What is wrong", note);
        tapText(severity);
        tap(R.id.submit);
        top(FormCompletionActivity.class);
    }

    /** The summaries that the repeat question's rows show. */
    private List<String> rows(String title) {
        // Holds one child per row in display order.
        ViewGroup container = in(title, R.id.container);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < container.getChildCount(); i++) {
            rows.add(((TextView) container.getChildAt(i).findViewById(R.id.preview)).getText().toString());
        }
        return rows;
    }

    /**
     * An index past the last row fails, because getChildAt then gives null.
     */
    private View row(String title, int index) {
        ViewGroup container = in(title, R.id.container);
        return container.getChildAt(index).findViewById(R.id.layout);
    }
}
