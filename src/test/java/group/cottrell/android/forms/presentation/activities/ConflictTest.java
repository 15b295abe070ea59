package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.support.AppTest;

import org.junit.Test;

/** The server no longer knows the device. */
public class ConflictTest extends AppTest {

    /** Removed by the admin: the next sync puts the app in conflict, the re-check finds it unassigned: the slider. */
    @Test
    public void removedDeviceLandsOnTheSliderAfterTheRecheck() throws Exception {
        joinOrganisation();
        assertFalse(FormStore.getInstance().getForms(null).isEmpty());
        String device = FormsApplication.deviceId();
        admin("devices/" + device + "/remove");

        pullToRefresh();
        top(UnassignedActivity.class);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertTrue(FormStore.getInstance().getForms(null).isEmpty());
        String log = requests();
        int conflict = log.lastIndexOf("GET /clients/" + device + "/forms 404");
        assertTrue(log, conflict > 0 && log.indexOf("GET /clients/" + device + " 200", conflict) > 0);
    }
}
