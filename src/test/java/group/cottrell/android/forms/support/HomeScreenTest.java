package group.cottrell.android.forms.support;

import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.daimajia.swipe.SwipeLayout;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.activities.MainActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** AppTest with the home screen's helpers: the lists' texts and rows, drafts of dispatches. */
public abstract class HomeScreenTest extends AppTest {

    private static final List<Integer> SWIPE_ACTIONS = Arrays.asList(R.id.submit_draft_swipe_action,
            R.id.retry_swipe_action, R.id.delete_draft_swipe_action, R.id.delete_submission_swipe_action);

    /**
     * The server's admin dispatches the job form to this device under each title, the user refreshes, opens each on
     * the Yours tab and saves it as a draft, the job finished ("Yes", so it is complete) or not.
     */
    protected void saveDispatchedDrafts(MainActivity home, boolean finished, String... titles) throws Exception {
        for (String title : titles) {
            admin("dispatch?device=" + FormsApplication.deviceId() + "&form=201&title=" + title.replace(" ", "%20"));
        }
        pullToRefresh();
        tap(R.id.yours_tab);
        for (String title : titles) {
            tap(row(home, title));
            if (finished) {
                tap((View) withText(top().getWindow().getDecorView(), string(R.string.label_yes)).getParent());
            }
            menu(R.id.form_save_draft);
        }
    }

    /** Opens a row's edge as the user's drag does and taps the action that shows there. */
    protected void swipe(MainActivity home, String title, SwipeLayout.DragEdge edge, int actionId) {
        SwipeLayout layout = (SwipeLayout) row(home, title).getParent();
        layout.open(edge);
        tap(layout.findViewById(actionId));
    }

    /** Does the user's action while the server keeps its answers back, until the screen shows what is awaited. */
    protected boolean seenWhileServerWaits(Runnable action, BooleanSupplier onScreen) throws Exception {
        CountDownLatch held = new CountDownLatch(1);
        AtomicBoolean seen = new AtomicBoolean();
        Handler main = new Handler(Looper.getMainLooper());
        Thread slowServer = new Thread(() -> {
            synchronized (server) {
                held.countDown();
                long end = System.currentTimeMillis() + 10000;
                while (!seen.get() && System.currentTimeMillis() < end) {
                    main.post(() -> seen.compareAndSet(false, onScreen.getAsBoolean()));
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        slowServer.start();
        held.await();
        action.run();
        slowServer.join();
        return seen.get();
    }

    protected static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** The texts of the home screen's list (the shown tab). */
    protected static List<String> list(MainActivity home) {
        return texts(home.findViewById(R.id.main_content));
    }

    /** The clickable part of the list row that shows this title. */
    protected static View row(MainActivity home, String title) {
        View v = withText(home.findViewById(R.id.main_content), title);
        assertNotNull("no row " + title, v);
        while (v.getId() != R.id.form_item_layout) {
            v = (View) v.getParent();
        }
        return v;
    }

    /** The texts that show in a view, in order (a row's swipe actions only show while the user drags it open). */
    protected static List<String> texts(View v) {
        return shownTexts(v, SWIPE_ACTIONS);
    }
}
