package group.cottrell.android.forms.presentation.activities;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.roughike.bottombar.BottomBar;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.support.HomeScreenTest;

import java.util.List;

import org.junit.Test;

/** The home screen's lists, its sync with the server, search, dispatches and push. */
public class HomeTest extends HomeScreenTest {

    /** The lists, states and theme follow the server; a dropped form goes, a new version is pulled again. */
    @Test
    public void syncFollowsTheServer() throws Exception {
        MainActivity home = joinOrganisation();
        assertEquals(asList("Forms", "Delivery", "Proof of delivery", "Site inspection", "Weekly check of a site"),
                list(home));
        assertTrue(requests().contains("/resources/1?generated=true 200")); // the reference data
        // The organisation's theme: its darker colour marks the chosen tab, and its (square) logo shows.
        assertEquals(0xFF1E6B52, withText(home.findViewById(R.id.bottomBar), "All").getCurrentTextColor());
        Bitmap logo = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.logo)).getDrawable()).getBitmap();
        assertEquals(logo.getWidth(), logo.getHeight());

        admin("forms/101/version?version=2");
        admin("forms/102/withdraw");
        pullToRefresh();
        assertEquals(asList("Forms", "Site inspection", "Weekly check of a site"), list(home));
        assertEquals(2, count(requests(), "/forms/101 200"));
    }

    /** The All tab lists the forms in their section; tapping one opens the form screen. */
    @Test
    public void tappingAFormOpensIt() throws Exception {
        MainActivity home = joinOrganisation();
        tap(row(home, "Delivery"));
        assertEquals("Delivery", top(FormCompletionActivity.class).getTitle().toString());
    }

    /** The search field filters every list (forms, dispatches, drafts) by title and description, with the chips. */
    @Test
    public void searchFiltersAllLists() throws Exception {
        MainActivity home = joinOrganisation();
        saveDispatchedDrafts(home, false, "Job A");
        admin("dispatch?device=" + FormsApplication.deviceId() + "&form=201&title=Job%20B");
        pullToRefresh();
        tap(R.id.all_tab);
        MenuItem search = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        assertTrue(search.expandActionView());
        settle();
        assertFalse(home.findViewById(R.id.bottomBar).isShown());
        View content = home.findViewById(R.id.main_content);

        ((SearchView) search.getActionView()).setQuery("JOB", false);
        waitUntil(() -> texts(content).contains("2 forms found"));
        advance(100); // the list's next frame
        assertTrue(texts(content).containsAll(asList("Job B", "A job for one device", "Job A")));
        tap(R.id.draft_forms);
        waitUntil(() -> texts(content).contains("1 forms found"));
        advance(100);
        assertTrue(texts(content).contains("Job A"));
        assertFalse(texts(content).contains("Job B"));

        ((SearchView) search.getActionView()).setQuery("check of", false); // a description
        tap(R.id.all_forms);
        waitUntil(() -> texts(content).contains("1 forms found"));
        advance(100);
        assertEquals(asList("1 forms found", "Site inspection", "Weekly check of a site"), texts(content));
        admin("forms/101/version?version=2"); // the shown form changes while others are filtered out
        push();
        settle();
        assertEquals(2, count(requests(), "/forms/101 200"));
        ((SearchView) search.getActionView()).setQuery("JOB", false);
        waitUntil(() -> texts(content).contains("2 forms found"));

        ((SearchView) search.getActionView()).setQuery("nothing like it", false);
        waitUntil(() -> texts(content).contains(string(R.string.all_forms_fragment_search_no_results_line_one)));

        search.collapseActionView();
        advance(100);
        assertTrue(home.findViewById(R.id.bottomBar).isShown());
        assertEquals(asList("Forms", "Delivery", "Proof of delivery", "Site inspection", "Weekly check of a site"),
                texts(content));
    }

    /** A dispatch shows on the Yours tab with a count on the tab and the launcher until a draft of it is saved. */
    @Test
    public void aDispatchIsCountedUntilItsDraftIsSaved() throws Exception {
        ComponentName launcher = new ComponentName("home.launcher", "home.launcher.Badges");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(launcher,
                new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
        MainActivity home = joinOrganisation();
        admin("dispatch?device=" + FormsApplication.deviceId() + "&form=201");
        pullToRefresh();
        BottomBar bar = home.findViewById(R.id.bottomBar);
        assertEquals(asList("Yours", "1"), texts(bar.getTabAtPosition(1)));
        assertEquals(1, launcherBadge());

        tap(R.id.yours_tab);
        assertEquals(asList("Job", "A job for one device"), list(home));
        tap(row(home, "Job"));
        menu(R.id.form_save_draft);
        top(MainActivity.class);
        assertEquals(asList("Yours"), texts(bar.getTabAtPosition(1)));
        assertEquals(0, launcherBadge());
        assertTrue(list(home).contains(string(R.string.dispatch_empty_text_line_two)));
    }

    /** The push service's message makes the app sync at once and again 2 s later. */
    @Test
    public void aPushMessageSyncs() throws Exception {
        MainActivity home = joinOrganisation();
        admin("dispatch?device=" + FormsApplication.deviceId() + "&form=201");
        int pulls = count(requests(), "/forms 200");
        push();
        settle();
        assertEquals(pulls + 1, count(requests(), "/forms 200"));
        assertTrue(texts(home.findViewById(R.id.coordinator)).contains(string(R.string.forms_list_server_sync_toast)));
        assertEquals(asList("Yours", "1"), texts(((BottomBar) home.findViewById(R.id.bottomBar)).getTabAtPosition(1)));
        advance(2000);
        assertEquals(pulls + 2, count(requests(), "/forms 200"));
    }

    /** The count of the latest badge broadcast the app sent to the launcher. */
    private int launcherBadge() {
        settle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.get(i).getAction())) {
                return sent.get(i).getIntExtra("badge_count", -1);
            }
        }
        throw new AssertionError("no badge sent to the launcher");
    }
}
