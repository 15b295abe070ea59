package group.cottrell.android.forms.presentation.fragments;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.daimajia.swipe.SwipeLayout.DragEdge;
import com.roughike.bottombar.BottomBar;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.activities.MainActivity;
import group.cottrell.android.forms.support.HomeScreenTest;

import java.util.List;

import org.junit.Test;

/** The Drafts and Uploads tabs. */
public class DraftsAndUploadsTest extends HomeScreenTest {

    /** Drafts are listed with their completion, reopen with their answers, submit (or offer to open) and delete. */
    @Test
    public void draftsReopenSubmitAndDelete() throws Exception {
        MainActivity home = joinOrganisation();
        saveDispatchedDrafts(home, true, "Job A");
        saveDispatchedDrafts(home, false, "Job B");
        tap(R.id.drafts_tab);
        advance(100);
        List<String> drafts = list(home);
        assertEquals("Job A", drafts.get(0));
        assertTrue(drafts.get(1), drafts.get(1).startsWith(string(R.string.last_saved) + " "));
        assertEquals("Job B", drafts.get(2));
        int done = progressWidth(home, "Job A");
        int partly = progressWidth(home, "Job B");
        assertTrue(done + " > " + partly, done > partly && partly > 0);

        tap(row(home, "Job A"));
        EditText notes = (EditText) withText(top().getWindow().getDecorView(), "Ring at the side door"); // given with the job
        notes.requestFocus();
        notes.setText("Gate locked");
        back();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // save the draft
        tap(row(home, "Job A"));
        assertTrue(texts(top(FormCompletionActivity.class).getWindow().getDecorView()).contains("Gate locked"));
        back();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE); // discard the changes (none)

        swipe(home, "Job B", DragEdge.Left, R.id.submit_draft_swipe_action);
        assertTrue(dialogText().contains(string(R.string.form_completion_validation_error_title)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE); // open the form
        assertEquals("Job B", top(FormCompletionActivity.class).getTitle().toString());
        back();
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);

        swipe(home, "Job A", DragEdge.Left, R.id.submit_draft_swipe_action);
        advance(100);
        assertEquals(3, ((BottomBar) home.findViewById(R.id.bottomBar)).getCurrentTabPosition()); // the Uploads tab
        assertTrue(list(home).contains("Job A"));
        assertTrue(requests().contains("/submissions/"));

        tap(R.id.drafts_tab);
        swipe(home, "Job B", DragEdge.Right, R.id.delete_draft_swipe_action);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        advance(100);
        assertTrue(list(home).contains(string(R.string.drafts_empty_text_line_two)));
        tap(R.id.yours_tab);
        assertEquals(asList("Job B", "A job for one device"), list(home)); // the dispatch is open again
    }

    /**
     * Failed uploads are listed and can be removed (back to drafts) or retried, which shows its progress;
     * uploaded ones stay in the history for the configured days; the uploads badge shows and clears.
     */
    @Test
    public void uploadsRetryRemoveAndHistory() throws Exception {
        MainActivity home = joinOrganisation();
        saveDispatchedDrafts(home, true, "Job A", "Job B");
        server.stop();
        tap(R.id.drafts_tab);
        swipe(home, "Job A", DragEdge.Left, R.id.submit_draft_swipe_action);
        tap(R.id.drafts_tab);
        swipe(home, "Job B", DragEdge.Left, R.id.submit_draft_swipe_action);
        advance(100);
        String failed = string(R.string.adapter_commons_submission_upload_failed);
        assertEquals(asList("Job A", "A job for one device", failed, "Job B", "A job for one device", failed),
                list(home));
        // A retry while the server is still away: the row moves below Job B, and every row shows its
        // own upload.
        swipe(home, "Job A", DragEdge.Left, R.id.retry_swipe_action);
        advance(100);
        assertEquals(asList("Job B", "A job for one device", failed, "Job A", "A job for one device", failed),
                list(home));
        assertFalse(row(home, "Job B").findViewById(R.id.progress_app_compat).isShown());

        swipe(home, "Job B", DragEdge.Right, R.id.delete_submission_swipe_action);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        advance(100);
        assertFalse(list(home).contains("Job B"));
        tap(R.id.drafts_tab);
        assertTrue(list(home).contains("Job B"));

        tap(R.id.submissions_tab);
        server.restart();
        assertTrue(seenWhileServerWaits(() -> swipe(home, "Job A", DragEdge.Left, R.id.retry_swipe_action),
                () -> row(home, "Job A").findViewById(R.id.progress_app_compat).isShown()));
        advance(100);
        View uploaded = row(home, "Job A");
        assertTrue(texts(uploaded).get(2).startsWith(string(R.string.submitted_at) + " "));
        assertFalse(uploaded.findViewById(R.id.progress_app_compat).isShown());
        BottomBar bar = home.findViewById(R.id.bottomBar);
        assertEquals(asList(string(R.string.label_uploads), "1"), texts(bar.getTabAtPosition(3)));
        tap(R.id.all_tab);
        assertEquals(asList(string(R.string.label_uploads)), texts(bar.getTabAtPosition(3)));

        tap(R.id.settings_icon);
        type(R.id.submission_limit, "0"); // days the history keeps uploads
        tap(R.id.save);
        tap(R.id.submissions_tab);
        assertTrue(list(home).contains(string(R.string.submission_empty_text_line_two)));
    }

    /** The width of a draft row's completion bar. */
    private static int progressWidth(MainActivity home, String title) {
        return row(home, title).findViewById(R.id.progress_bar).getLayoutParams().width;
    }
}
