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
import group.cottrell.forms.server.FormsServer;

import java.util.Arrays;

import org.junit.Test;

/** Join an organisation, wait for approval or cancel. */
public class JoinTest extends AppTest {

    /** Empty fields are refused; the request waits on the pending screen until the admin approves. */
    @Test
    public void joinWaitsForApprovalThenOpensHome() throws Exception {
        openJoinForm();
        submitJoinForm(OPERATOR, " ");
        top(AssignmentRequestActivity.class);
        assertEquals(string(R.string.form_completion_required_answer_error),
                String.valueOf(((EditText) find(R.id.organization_id)).getError()));
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());

        submitJoinForm(OPERATOR, ORG_KEY);
        top(AssignmentPendingActivity.class);
        assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
        String device = FormsApplication.deviceId();
        assertEquals(device + " 2 " + ORG_KEY + " " + OPERATOR, http("GET", "/admin/devices"));

        advance(PENDING_POLL_MS); // a poll before approval changes nothing
        top(AssignmentPendingActivity.class);

        admin("devices/" + device + "/approve");
        advance(PENDING_POLL_MS);
        top(MainActivity.class);
        assertEquals(ApplicationState.ASSIGNED, FormsApplication.getState());
        assertEquals("Cottrell Field Services", ((TextView) find(R.id.company)).getText().toString());
    }

    /** An unknown key: the bad-key dialog, then back on the form, not assigned. */
    @Test
    public void unknownKeyGetsTheBadKeyDialog() {
        openJoinForm();
        submitJoinForm(OPERATOR, "NO-SUCH-KEY");
        String text = dialogText();
        assertTrue(text, text.contains(string(R.string.assignment_pending_dialog_bad_org_key_title)));
        assertTrue(text, text.contains(string(R.string.assignment_pending_dialog_bad_org_key_message)));
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        top(AssignmentRequestActivity.class);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
    }

    /** The organisation moved: the first server redirects, the app asks the other server and is approved there. */
    @Test
    public void redirectMovesTheAppToTheOtherServer() throws Exception {
        FormsServer other = FormsServer.start(SERVER_DATA, folder.newFolder("other"), 0);
        try {
            admin("move?org=" + ORG_KEY + "&server=" + other.getBaseUrl());
            openJoinForm();
            submitJoinForm(OPERATOR, ORG_KEY);
            top(AssignmentPendingActivity.class);
            assertEquals(other.getBaseUrl(), FormsApplication.getPrivateServerUrl());
            assertEquals(ApplicationState.ASSIGNMENT_PENDING, FormsApplication.getState());
            assertEquals("", http("GET", "/admin/devices"));

            FormsServer first = server;
            server = other; // the admin of the other server approves
            try {
                admin("devices/" + FormsApplication.deviceId() + "/approve");
            } finally {
                server = first;
            }
            advance(PENDING_POLL_MS);
            top(MainActivity.class);
            assertEquals(ORG_KEY, FormsApplication.getOrgKey());
        } finally {
            other.stop();
        }
    }

    /** Approval seen by a push and by the poll at once: the second check changes nothing, so one home screen. */
    @Test
    public void approvalSeenTwiceOpensOneHomeScreen() throws Exception {
        openJoinForm();
        submitJoinForm(OPERATOR, ORG_KEY);
        admin("devices/" + FormsApplication.deviceId() + "/approve");
        push();
        advance(PENDING_POLL_MS);
        assertEquals(Arrays.asList(BaseActivity.class, MainActivity.class), screens());
    }

    /** Cancel while pending: the server forgets the request; the pending screen closes onto the form, Back the slider. */
    @Test
    public void cancelWithdrawsTheRequest() throws Exception {
        openJoinForm();
        submitJoinForm(OPERATOR, ORG_KEY);
        top(AssignmentPendingActivity.class);
        tap(R.id.cancel);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertEquals("", http("GET", "/admin/devices"));
        top(AssignmentRequestActivity.class);
        back();
        assertEquals(Arrays.asList(BaseActivity.class, UnassignedActivity.class), screens());
    }
}
