package group.cottrell.android.forms;

import static org.junit.Assert.assertTrue;

import com.daimajia.swipe.SwipeLayout.DragEdge;

import group.cottrell.android.forms.presentation.activities.MainActivity;
import group.cottrell.android.forms.support.HomeScreenTest;

import java.io.File;

import org.junit.Test;

/** Error and event reports, and the diagnostics log. */
public class EventReportTest extends HomeScreenTest {

    /** An error the app logs (an upload the server refuses) reaches the events endpoint, and the diagnostics log too. */
    @Test
    public void loggedErrorsAndTheDiagnosticsLogReachTheServer() throws Exception {
        MainActivity home = joinOrganisation();
        tap(R.id.settings_icon);
        toggle(R.id.detailed_logging);
        tap(R.id.save);
        saveDispatchedDrafts(home, true, "Job A");
        admin("devices/" + FormsApplication.deviceId() + "/remove"); // the server no longer takes this device's uploads

        tap(R.id.drafts_tab);
        swipe(home, "Job A", DragEdge.Left, R.id.submit_draft_swipe_action);
        File received = new File(folder.getRoot(), "server/devices/" + FormsApplication.deviceId());
        String events = read(new File(received, "events.log"));
        assertTrue(events, events.contains("<category>group.cottrell.android.forms.net.SubmissionUploader</category>"));
        assertTrue(events, events.contains("<message>404"));
        String diagnostics = read(new File(received, "diagnostics.log"));
        assertTrue(diagnostics, diagnostics.contains("INFO: group.cottrell.android.forms.net.SubmissionUploader : started"));
        assertTrue(requests(), requests().contains("/events 200"));
    }
}
