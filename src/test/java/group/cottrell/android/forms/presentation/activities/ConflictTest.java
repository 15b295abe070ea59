package group.cottrell.android.forms.presentation.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.support.AppTest;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/** Issue 7, job 6: the server no longer knows the device. */
public class ConflictTest extends AppTest {

    /** The user pulls the list down (the layout's refresh listener), as HomeTest does. */
    private void pullToRefresh(MainActivity home) throws Exception {
        SwipeRefreshLayout layout = home.findViewById(R.id.swipe_refresh);
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        settle();
    }

    /** Removed by the admin: the next sync puts the app in conflict, the re-check finds it unassigned: the slider. */
    @Test
    public void removedDeviceLandsOnTheSliderAfterTheRecheck() throws Exception {
        MainActivity home = joinOrganisation();
        assertFalse(FormStore.getInstance().getForms(null).isEmpty());
        String device = FormsApplication.deviceId();
        admin("devices/" + device + "/remove");

        pullToRefresh(home);
        top(UnassignedActivity.class);
        assertEquals(ApplicationState.NOT_ASSIGNED, FormsApplication.getState());
        assertTrue(FormStore.getInstance().getForms(null).isEmpty());
        String log = new String(Files.readAllBytes(new File(folder.getRoot(), "server/requests.log").toPath()),
                StandardCharsets.UTF_8);
        int conflict = log.lastIndexOf("GET /clients/" + device + "/forms 404");
        assertTrue(log, conflict > 0 && log.indexOf("GET /clients/" + device + " 200", conflict) > 0);
    }
}
