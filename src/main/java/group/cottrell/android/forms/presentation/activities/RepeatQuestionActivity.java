/*
 * Shows every child of one repeating-group node in the active submission as its own question,
 * stacked in the scroll view inherited from QuestionsActivity. onCreate resolves the intent's path
 * into an array of Answers, builds one QuestionController and view per answer, and registers this
 * activity as a listener on each answer. Any answer change then refreshes the appearance of all
 * controllers, and their validation too when validating is set. A theme-change receiver exists
 * only between onResume and onPause and reapplies the button, action-bar and logo styling.
 * onDestroy detaches the listeners and destroys the controllers.
 */
package group.cottrell.android.forms.presentation.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.data.expressions.DataModelNode;
import group.cottrell.android.forms.data.expressions.PathResolver;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.util.KeyboardUtil;
import group.cottrell.android.forms.util.Utils;

import java.util.Vector;

/**
 * RepeatQuestionActivity
 *
 * Manages a repeating-group question.
 *
 * Accepted intent extras:
 *  ANSWER_PATH_KEY: required.  a String representing a data model path to an answer.
 *  ANSWER_TITLE_KEY: optional.  Used as the activity title.
 */
public class RepeatQuestionActivity extends QuestionsActivity implements AnswerListener {
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY = "group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.answerPath";
    /**
     * Read after the base onCreate has checked its own key, so this extra wins when both are
     * present.
     */
    public static final String INTENT_EXTRA_FIRST_VISIBLE_QUESTION_KEY = "group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.question";
    /**
     * When true, every controller's validation is refreshed at creation and after each answer
     * change; it defaults to false.
     */
    public static final String INTENT_EXTRA_VALIDATING_KEY = "group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.validating";
    public static final String INTENT_EXTRA_ANSWER_TITLE_KEY = "group.cottrell.android.forms.presentation.activities.RepeatQuestionActivity.answerTitle";

    // UI

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @BindView(R.id.footer_logo)
    ImageView footerLogo;

    @BindView(R.id.keyboard_close)
    ImageView keyboardClose;

    @BindView(R.id.submit)
    FloatingActionButton doneButton;

    private View containerView;

    // Data

    private Answer[] answers;
    private String answerTitle;
    private boolean validating;

    /**
     * Non-null only while registered: onResume creates and registers it, and onPause unregisters
     * it and clears the field.
     */
    private ThemeChangeReceiver themeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // If parsing fails, the finish() call inside onCreate sends Android straight to onDestroy
        // without onStart or onResume. As a result, hideKeyboardAndFocus never sees an unset
        // marker view, and onDestroy must handle null controllers.
        super.onCreate(savedInstanceState);

        // Parse all parameters required to work with the data model.
        if (parseIntentData() == false) {
            // parseIntentData logs errors
            finish();
        } else {
            // Parse all parameters required to work the presentation of the data model.
            if (this.getIntent().hasExtra(INTENT_EXTRA_FIRST_VISIBLE_QUESTION_KEY)) {
                this.setQuestionToMakeVisible(this.getIntent().getStringExtra(INTENT_EXTRA_FIRST_VISIBLE_QUESTION_KEY));
            }

            // Perform last-ditch validation of the data model.
            Utils.assertTrue((answers != null) && (answers.length > 0));

            // Use the passed title.
            this.setTitle(answerTitle);

            // Create UI.
            setContentView(R.layout.repeat_question_activity);
            // Binding has to come before setToolbar and createButton, which use the bound toolbar
            // and done button.
            ButterKnife.bind(this);
            this.setToolbar(toolbar);
            toolbar.setTitleTextColor(getResources().getColor(android.R.color.black));
            // These three inherited fields drive focus, saving and scrolling in QuestionsActivity,
            // and they must be set before onStart calls hideKeyboardAndFocus.
            topOfQuestionsMarkerView = findViewById(R.id.TopOfRepeatMarkerView);
            containerView = findViewById(R.id.RepeatQuestionsContainerView);
            scrollView = (NestedScrollView)findViewById(R.id.RepeatQuestionsScrollView);

            // Controllers must be built before the validation loop below iterates over them.
            addQuestions();
            createButton();

            // Set validation.
            if (validating) {
                for (QuestionController toValidate : controllers) {
                    toValidate.updateValidation();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The null check guards against registering a second receiver.
        if (themeReceiver == null) {
            themeReceiver = new ThemeChangeReceiver(this);
            themeReceiver.register();
        }

        // Theme is reapplied on every resume, so a theme broadcast sent while the activity was
        // paused and unregistered still takes effect.
        updateTheme();

        KeyboardUtil.registerFormKeyboardIconObserver(this);
    }

    @Override
    protected void onPause() {
        // Unregistering before super.onPause and dropping the reference lets the next onResume
        // register a fresh receiver.
        if (themeReceiver != null) {
            themeReceiver.unregister();
            themeReceiver = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (controllers != null) {
            for (QuestionController controller : controllers) {
                // Each controller is cleaned up in its own try block, so one failure is logged and
                // the remaining controllers are still released.
                try {
                    controller.getAnswer().removeListener(this);
                    controller.destroy();
                } catch (Exception e) {
                    FormsLog.logErrorLocally("RepeatQuestionActivity", "onDestroy", e);
                }
            }
        }

        // With these fields cleared, any answerChanged refresh still queued finds controllers null
        // and does nothing.
        controllers = null;
        answers = null;
    }

    @Override
    public void answerChanged(final Answer provider) {
        // The refresh is queued through BaseActivity.queueOnUiThread instead of running inline, so
        // it may run after onDestroy; that is why the null check sits inside the queued code.
        BaseActivity.queueOnUiThread(() -> {
            // Refresh every question's appearance and, if validating, its validation.
            if (controllers != null) {
                for (QuestionController toUpdate : controllers) {
                    // Every controller is refreshed, not just the one whose answer changed,
                    // because provider is never consulted.
                    toUpdate.updateAppearance();

                    if (validating) {
                        toUpdate.updateValidation();
                    }
                }
            }
        });
    }

    /**
     * Called from onResume and from the theme receiver; it is package-private so
     * ThemeChangeReceiver can reach it.
     */
    void updateTheme() {
        Theme.configureFab(this, doneButton);
        Theme.setUpIndicatorColor(this, this.getSupportActionBar());
        Theme.configureLogo(this, footerLogo, false);
    }

    // Question views  --------------------------------------------------------------

    /**
     * addQuestions
     *
     * Add a UI element for each answer passed into the activity.
     */
    private void addQuestions() {
        // Controllers, views and listeners are created in answer order, so controllers.get(i)
        // belongs to answers[i] and the views appear in that same order.
        controllers = new Vector<QuestionController>(answers.length);
        LinearLayout layout = (LinearLayout)findViewById(R.id.RepeatQuestionsView);

        for (Answer toShow : answers) {
            controllers.add(toShow.createController());
            layout.addView(controllers.lastElement().createView(this));
            // onDestroy later removes this listener through controller.getAnswer().
            toShow.addListener(this);
        }
    }

    /**
     * createButton
     *
     * setup the button to allow the user to finish this repeat question.
     */
    private void createButton() {
        doneButton.setImageDrawable(
                new IconicsDrawable(this, CommunityMaterial.Icon.cmd_check).colorRes(android.R.color.white).sizeDp(18));
        // The button saves nothing itself; it only finishes the activity.
        doneButton.setOnClickListener(v -> finish());
    }

    /**
     * parseIntentData
     *
     * Populate all internal variables from the arguments passed to an activity (specifically, question path and view appearance configuration
     * arguments.)
     *
     * @return true if all parsing was successful and the activity should continue, false if an error prevented creation.
     */
    private boolean parseIntentData() {
        // Returns false after logging in three cases: no path extra, no active submission, or a
        // node that is missing or has no children.
        boolean result = true;
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);

        if (answerPath == null) {
            FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "missing answer path");
            result = false;
        } else {
            Submission submission = FormStore.getInstance().getActiveSubmission();

            if (submission == null) {
                FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "no active submission");
                result = false;
            } else {
                DataModelNode group = PathResolver.resolve(submission, answerPath);

                if ((group != null) && (group.childCount() != 0)) {
                    try {
                        // A node with 3 children yields a 3-element array. A child that is not an
                        // Answer throws ClassCastException, which is logged and aborts creation.
                        answers = new Answer[group.childCount()];

                        for (int i = 0; i < answers.length; ++i) {
                            answers[i] = (Answer)group.getChild(i);
                        }
                    } catch (Exception e) {
                        FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", e);

                        return false;
                    }

                    // The title and validating flag are read only on success; a missing title
                    // extra leaves answerTitle null.
                    answerTitle = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_TITLE_KEY);
                    validating = getIntent().getBooleanExtra(INTENT_EXTRA_VALIDATING_KEY, false);
                } else {
                    FormsLog.logError(this, "RepeatQuestionActivity", "parseIntentData", "no answers at path " + answerPath);

                    result = false;
                }
            }
        }

        return result;
    }

    @OnClick(R.id.keyboard_close)
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);

        // Uses the focused view's window token when a view has focus; otherwise it uses the token
        // of a newly created View.
        imm.hideSoftInputFromWindow(getCurrentFocus() == null ? (new View(this)).getWindowToken() : getCurrentFocus().getWindowToken(), 0);
    }

    /**
     * Forwards theme-changed broadcasts to the given activity's updateTheme.
     */
    class ThemeChangeReceiver extends BroadcastReceiver {
        RepeatQuestionActivity activity;

        ThemeChangeReceiver(RepeatQuestionActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            activity.updateTheme();
        }

        void register() {
            IntentFilter intentFilter = new IntentFilter();
            // Matches broadcasts by this theme category and theme-changed action.
            intentFilter.addCategory("group.cottrell.android.forms.CATEGORY_THEME");
            intentFilter.addAction("group.cottrell.android.forms.ACTION_THEME_CHANGED");
            activity.registerReceiver(this, intentFilter);
        }

        void unregister() {
            // Unregisters through BaseActivity.safelyUnregisterReceiver instead of calling
            // unregisterReceiver directly.
            BaseActivity.safelyUnregisterReceiver(activity, this);
        }
    }
}
