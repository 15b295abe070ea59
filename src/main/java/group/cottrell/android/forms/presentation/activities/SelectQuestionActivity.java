/*
 * Lets the user pick from the options of one select answer in the active submission, shown in a
 * ListView backed by SelectOptionsAdapter. onCreate resolves the answer from the intent path and
 * builds the adapter, restoring a saved BitSet of selections when the activity is recreated. It
 * then configures the buttons by mode. In single-select mode, a tap writes the chosen item to the
 * answer and finishes. In multiselect mode, taps only toggle adapter state until the done button
 * copies that state into the answer. When the adapter reports at least ten items, a search field
 * is added to the menu, and its text filters both the adapter and the list.
 */
package group.cottrell.android.forms.presentation.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.SelectAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.adapters.SelectOptionsAdapter;
import group.cottrell.android.forms.util.Utils;

import java.util.BitSet;

/**
 * SelectQuestionActivity
 *
 * Manages a list view that allows a single or multiple selection
 *
 * Accepted intent extras:  ANSWER_PATH_KEY
 */
public class SelectQuestionActivity extends BaseCompatActivity {
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
            "group.cottrell.android.forms.presentation.activities.SelectQuestionActivity.answerPath";

    /**
     * Bundle key for the adapter's BitSet of checked items, so multiselect choices that are not
     * yet committed survive recreation.
     */
    private static final String CURRENT_SELECTIONS = "SelectQuestionActivity.CurrentSelections";

    /**
     * Search appears when getMaxCount() reaches this value: 9 items gives a plain menu, while 10
     * adds the search field.
     */
    private static final int ITEM_COUNT_FOR_SEARCH_TO_BE_VISIBLE = 10;

    // Data

    private SelectAnswer answer;

    // UI

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    private View containerView;
    private ListView listView;

    @BindView(R.id.submit)
    FloatingActionButton doneButton;

    @BindView(R.id.clear)
    FloatingActionButton clearButton;

    private SelectOptionsAdapter adapter;

    /**
     * Non-null only while registered between onResume and onPause.
     */
    private ThemeChangeReceiver themeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parse all parameters required to work with the data model.
        if (parseIntentData() == false) {
            // Errors logged in parseIntentData.
            finish();
        } else {
            // Perform last-ditch validation of the data model.
            Utils.assertTrue(answer != null);

            // Use the answer's title.
            this.setTitle(answer.getTitle());

            // Create UI.
            setContentView(R.layout.select_list);
            // Binding has to come before setToolbar and createButtons, which use the bound toolbar
            // and both buttons.
            ButterKnife.bind(this);
            this.setToolbar(toolbar);

            containerView = findViewById(R.id.SelectListContainerView);

            // createAdapter also assigns listView, which updateTheme in onResume relies on.
            createAdapter(savedInstanceState);
            createButtons();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Theme is reapplied on each resume to catch theme broadcasts sent while the activity was
        // paused and unregistered.
        updateTheme();
    }

    @Override
    protected void onPause() {
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the adapter's current selections under CURRENT_SELECTIONS, where createAdapter
        // reads them back on recreation.
        outState.putSerializable(CURRENT_SELECTIONS, adapter.getSelections());

        super.onSaveInstanceState(outState);
    }

    void updateTheme() {
        Theme.configureBackground(this, containerView);
        Theme.configureList(this, listView);
    }

    private void createAdapter(Bundle savedInstanceState) {
        // NOTE:  This must be the first piece of instance state initialization, as other state handling may need access to the adapter.
        if (savedInstanceState != null) {
            // On recreation, the saved BitSet is passed to the adapter together with the answer; a
            // first launch passes only the answer.
            adapter = new SelectOptionsAdapter(this, answer, (BitSet)savedInstanceState.getSerializable(CURRENT_SELECTIONS),
                    findViewById(R.id.empty_view));
        } else {
            adapter = new SelectOptionsAdapter(this, answer, findViewById(R.id.empty_view));
        }

        listView = (ListView)findViewById(R.id.SelectList);
        listView.setAdapter(adapter);

        // A multiselect tap changes only adapter state, and the answer is written when done is
        // pressed. A single-select tap writes to the answer at once and closes the screen.
        listView.setOnItemClickListener((adapterView, view, position, id) -> {
            if (answer.getQuestion().isMultiselect()) {
                adapter.toggleItem(position);
            } else {
                // setAnswerItem receives the adapter's translation of the tapped position, not the
                // raw list position.
                answer.setAnswerItem(adapter.getIndexInAnswer(position), true);
                finish();
            }
        });
    }

    private void createButtons() {
        doneButton.setImageDrawable(
                new IconicsDrawable(this, CommunityMaterial.Icon.cmd_check).colorRes(android.R.color.white).sizeDp(18));
        clearButton.setImageDrawable(
                new IconicsDrawable(this, CommunityMaterial.Icon.cmd_close).colorRes(R.color.active_text).sizeDp(12));

        // Each mode shows exactly one of the two buttons: multiselect keeps done, and single
        // select keeps clear.
        if (answer.getQuestion().isMultiselect()) {
            clearButton.setVisibility(View.GONE);

            doneButton.setOnClickListener(v -> {
                // Copies the adapter's toggled selections into the answer before closing.
                adapter.updateSelectAnswer();
                finish();
            });
        } else {
            clearButton.setOnClickListener(v -> {
                // With no done button in single-select mode, clear is the only button, and it
                // leaves the answer emptied.
                answer.clearAnswer();
                finish();
            });

            doneButton.setVisibility(View.GONE);
        }
    }

    /**
     * parseIntentData
     *
     * Populate all internal variables from the arguments passed to an activity.
     *
     * @return true if all parsing was successful and the activity should continue, false if an error prevented creation.
     */
    private boolean parseIntentData() {
        // Fails when there is no path extra or no active submission. A lookup that throws is
        // logged and also returns false, including a ClassCastException when the answer at that
        // path is not a SelectAnswer.
        boolean result = true;
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);

        if (answerPath == null) {
            FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData", "missing answer path");
            result = false;
        } else {
            Submission submission = FormStore.getInstance().getActiveSubmission();

            if (submission == null) {
                FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData", "no active submission");
                result = false;
            } else {
                try {
                    answer = (SelectAnswer)submission.getAnswer(answerPath);
                } catch (Exception e) {
                    FormsLog.logError(this, "SelectQuestionActivity", "parseIntentData", e);

                    return false;
                }
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Short lists keep the default menu. At or above ITEM_COUNT_FOR_SEARCH_TO_BE_VISIBLE, the
        // search item is inflated first, and super runs in both branches.
        boolean result;

        // No need to add the search view unless the number of items makes it worthwhile.
        if (adapter.getMaxCount() < ITEM_COUNT_FOR_SEARCH_TO_BE_VISIBLE) {
            result = super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.search_view_menu_item, menu);

            // Search View

            MenuItem searchViewItem = menu.findItem(R.id.action_search_item);
            SearchView searchViewAndroidActionBar = (SearchView) MenuItemCompat.getActionView(searchViewItem);

            EditText editText = (EditText) searchViewAndroidActionBar.findViewById(R.id.search_src_text);
            editText.setTextColor(Color.WHITE);

            searchViewAndroidActionBar.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String s) {

                    // Submitting consumes the event and does nothing more; filtering happens as
                    // the text changes.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String filter) {
                    // A non-empty query filters both the adapter and the list view. Clearing the
                    // text to empty removes both filters, so the full option list returns.
                    if (filter != null && filter.length() != 0) {
                        adapter.setFilter(filter);
                        listView.setFilterText(filter);
                    }
                    else {
                        adapter.clearFilter();
                        listView.clearTextFilter();
                    }
                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }
            });

            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    /**
     * Forwards theme-changed broadcasts to updateTheme; it is registered in onResume and
     * unregistered in onPause.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        SelectQuestionActivity activity;

        ThemeChangeReceiver(SelectQuestionActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register() {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addCategory("group.cottrell.android.forms.CATEGORY_THEME");
            intentFilter.addAction("group.cottrell.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, intentFilter);
        }

        void unregister() {
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
