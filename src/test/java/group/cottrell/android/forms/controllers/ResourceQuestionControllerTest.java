package group.cottrell.android.forms.controllers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.FormTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** An attached document opens in a viewer app with its type, or the app says none can. */
public class ResourceQuestionControllerTest extends FormTest {

    @Test
    public void theAttachmentOpensInAViewerOrTheAppSaysNoneCan() throws Exception {
        // A device with a picture viewer; intents that nothing resolves fail as on a device.
        ComponentName viewer = new ComponentName("home.viewer", "home.viewer.Pictures");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(viewer);
        IntentFilter pictures = new IntentFilter(Intent.ACTION_VIEW);
        pictures.addCategory(Intent.CATEGORY_DEFAULT);
        pictures.addDataType("image/*");
        packages.addIntentFilterForActivity(viewer, pictures);
        shadowOf(app).checkActivities(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        joinOrganisation(); // the sync pulls the forms, then the plan
        // The user comes back to the app later: its new process builds the form from its database with the plan at
        // hand, which makes the plan's public copy.
        restartProcess();
        launch();
        tapText("Site inspection");
        View attachment = (View) in("Site plan", R.id.file_name).getParent();

        tap(attachment);
        Intent view = otherApps.get(otherApps.size() - 1).intent;
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/png", view.getType());
        assertArrayEquals(Files.readAllBytes(new File(SERVER_DATA, "resources/plan.png").toPath()),
                Files.readAllBytes(new File(view.getData().getPath()).toPath()));

        packages.removeActivity(viewer);
        int opened = otherApps.size();
        tap(attachment);
        assertEquals(opened, otherApps.size());
        assertEquals(string(R.string.resource_question_no_viewer_toast), toast());
    }
}
