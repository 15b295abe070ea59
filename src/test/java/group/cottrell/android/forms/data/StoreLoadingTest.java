package group.cottrell.android.forms.data;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daimajia.swipe.SwipeLayout.DragEdge;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.activities.MainActivity;
import group.cottrell.android.forms.support.HomeScreenTest;

import org.junit.Test;

/** The form store loads again after the app's process ended. */
public class StoreLoadingTest extends HomeScreenTest {

    /**
     * Forms, definitions, drafts and the outbox come back from the database; the upload that failed is queued and
     * sent again. (FormDataTest shows what the garbage collector removes and keeps.)
     */
    @Test
    public void theStoreComesBackAfterARestart() throws Exception {
        MainActivity home = joinOrganisation();
        saveDispatchedDrafts(home, true, "Job A", "Job B");
        server.stop();
        tap(R.id.drafts_tab);
        swipe(home, "Job B", DragEdge.Left, R.id.submit_draft_swipe_action);
        assertTrue(list(home).contains(string(R.string.adapter_commons_submission_upload_failed)));

        server.restart();
        int definitionPulls = count(requests(), "/forms/101 200");
        restartProcess();
        assertTrue(requests().contains("form=10002 201")); // Job B's upload, queued again by the loading store

        launch();
        home = top(MainActivity.class);
        assertEquals(asList("Forms", "Delivery", "Proof of delivery", "Site inspection", "Weekly check of a site"),
                list(home));
        assertEquals(definitionPulls, count(requests(), "/forms/101 200")); // the definitions came from the database
        assertEquals(1, count(requests(), "/submissions/"));

        tap(R.id.submissions_tab);
        assertTrue(list(home).contains("Job B"));
        tap(R.id.yours_tab);
        assertTrue(list(home).contains(string(R.string.dispatch_empty_text_line_two))); // Job A has its draft
        tap(R.id.drafts_tab);
        tap(row(home, "Job A"));
        FormCompletionActivity form = top(FormCompletionActivity.class);
        assertTrue(texts(form.getWindow().getDecorView()).contains("Ring at the side door"));
    }
}
