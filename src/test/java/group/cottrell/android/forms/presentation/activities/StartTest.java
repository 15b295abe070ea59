package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.AppTest;
import group.cottrell.forms.server.FormsServer;

import java.util.Arrays;

import org.junit.Test;

/** The launcher's check and the start. */
public class StartTest extends AppTest {

    /** The launcher starts and runs the NO_STATE check; with the server down the check's alert offers Retry. */
    @Test
    public void launcherReachesTheNoStateCheck() throws Exception {
        int port = server.getPort();
        server.stop();
        launch();
        top(BaseActivity.class);
        assertEquals(ApplicationState.NO_STATE, FormsApplication.getState());
        String alert = dialogText();
        assertTrue(alert, alert.contains(string(R.string.no_state_dialog_failed_title)));
        assertTrue(alert, alert.contains(string(R.string.no_state_dialog_failed_message)));

        server = FormsServer.start(SERVER_DATA, folder.newFolder("server2"), port);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        top(UnassignedActivity.class);
    }

    /**
     * A new install runs the assignment check and lands on the intro slider; the exit extra, which Back on the pending
     * screen sends, ends the app.
     */
    @Test
    public void newInstallLandsOnTheSliderAndTheExitExtraEndsTheApp() {
        launch();
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertEquals(Arrays.asList(BaseActivity.class, UnassignedActivity.class), screens());

        tap(R.id.organization_id);
        submitJoinForm(OPERATOR, ORG_KEY);
        top(AssignmentPendingActivity.class);
        back();
        settle();
        assertTrue(screens().isEmpty());
    }
}
