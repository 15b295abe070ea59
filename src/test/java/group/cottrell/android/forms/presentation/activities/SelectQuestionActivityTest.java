package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.FormTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Select one and select many, inline and on the select screen, with search and option filters. */
public class SelectQuestionActivityTest extends FormTest {

    private static final String HAZARDS = "Hazards found";
    private static final String WORST = "Worst hazard";

    @Test
    public void selectsInlineAndOnTheirScreen() throws Exception {
        openForm("Site inspection");
        // Three short options from the resource table: chosen in the form itself.
        assertTrue(question("Site").findViewById(R.id.inline_select_list).isShown());
        tapText("East quay");
        assertEquals("Chen Li", this.<TextView>in("Site manager", R.id.input).getText().toString());

        // Ten options from the form: their own screen, with a search.
        tapText("No");
        tap(in(HAZARDS, R.id.select_clickable_layout));
        top(SelectQuestionActivity.class);
        assertEquals(10, options().size());
        search("fl");
        assertEquals(Arrays.asList("Flooding", "Slippery floor"), options());
        tapText("Flooding");
        search("");
        tapText("Gas leak");
        tap(R.id.submit);
        assertEquals("Flooding, Gas leak", field(HAZARDS));

        // The filter offers only the hazards found; one choice closes the screen.
        tap(in(WORST, R.id.select_clickable_layout));
        assertEquals(Arrays.asList("Flooding", "Gas leak"), options());
        choose("Gas leak");
        top(FormCompletionActivity.class);
        assertEquals("Gas leak", field(WORST));

        // A choice the filter no longer allows is dropped.
        tap(in(HAZARDS, R.id.select_clickable_layout));
        tapText("Gas leak");
        tap(R.id.submit);
        assertEquals("Flooding", field(HAZARDS));
        assertEquals(string(R.string.multi_select_item), field(WORST));
    }

    private String field(String title) {
        return this.<TextView>in(title, R.id.input).getText().toString();
    }

    /** The labels of the select screen's list, the rows shown and those further down. */
    private List<String> options() {
        ListView list = top().findViewById(R.id.SelectList);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(row.findViewById(R.id.checked).getVisibility() == View.VISIBLE
                    ? R.id.checked_select_label : R.id.unchecked_select_label);
            labels.add(label.getText().toString());
        }
        return labels;
    }

    /** Taps a row of a single-choice list (the list takes the tap). */
    private void choose(String label) {
        ListView list = top().findViewById(R.id.SelectList);
        int position = options().indexOf(label);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        assertTrue(row.isShown());
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        settle();
    }

    /** Types the text into the toolbar's search (opened first). */
    private void search(String text) {
        SearchView search = searchView(top().findViewById(R.id.toolbar));
        if (search == null) {
            tap(R.id.action_search_item); // the search icon opens the field
            search = searchView(top().findViewById(R.id.toolbar));
        }
        assertNotNull("no search", search);
        search.setQuery(text, false);
        settle();
    }

    private static SearchView searchView(View v) {
        if (v instanceof SearchView) {
            return (SearchView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SearchView s = searchView(((ViewGroup) v).getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }
}
