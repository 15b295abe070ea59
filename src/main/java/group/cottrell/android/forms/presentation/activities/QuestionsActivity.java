/*
 * Keeps the user's place in a scrolling list of question controllers across recreation and focus
 * changes. Subclasses fill in scrollView, controllers and topOfQuestionsMarkerView, and the logic
 * here acts only once they are set. onSaveInstanceState stores the identifier of the first
 * controller visible inside the scroll view. onRestoreInstanceState or an intent extra puts that
 * identifier into questionToMakeVisible. Each time the window regains focus, the keyboard is
 * hidden and that question is scrolled to the top, retrying on later posts until it is visible or
 * the target is dropped.
 */
package group.cottrell.android.forms.presentation.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.controllers.QuestionController;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.Vector;

/**
 * QuestionsActivity
 *
 * Base class for any activity that needs to manage input from a set of QuestionControllers.
 */
public class QuestionsActivity extends FormTrackingActivity {
    /**
     * Used both as a saved-state key and as an intent extra name, so a launching intent can
     * preselect the question to scroll to.
     */
    private static final String SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY = "QuestionsActivityFirstVisibleQuestionKey";

    protected NestedScrollView scrollView;
    protected Vector<QuestionController> controllers;
    protected View topOfQuestionsMarkerView;

    /**
     * Identifier of the question still waiting to be scrolled into view; null or empty means
     * nothing is pending. It is cleared once the question is confirmed visible, or when it has no
     * matching controller or has a negative offset.
     */
    private String questionToMakeVisible;

    @Override
    protected void onStart() {
        super.onStart();

        // Runs after the subclass's onCreate, which must already have set
        // topOfQuestionsMarkerView, because hideKeyboardAndFocus uses it without a null check.
        hideKeyboardAndFocus();
    }

    // Creation & Recreation
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY)) {
            questionToMakeVisible = getIntent().getStringExtra(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY);
        }
    }

    // Remember the topmost visible question.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // scrollView stays null until a subclass builds its layout, and without it there is no
        // scroll position worth saving.
        if ((scrollView != null) && (outState != null)) {
            QuestionController mostVisible = findTopmostVisibleQuestion();

            if (mostVisible != null) {
                outState.putString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY, mostVisible.getQuestionIdentifier());
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so a restored identifier replaces any identifier taken from the
        // intent.
        if ((scrollView != null) && (savedInstanceState != null)) {
            questionToMakeVisible = savedInstanceState.getString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // A pending scroll is attempted only when the window gains focus; losing focus does
        // nothing here.
        if (hasFocus && (scrollView != null)) {
            hideKeyboardAndFocus();
            scrollToPreviouslyVisibleQuestion();
        }
    }

    // Initial focus.
    protected void hideKeyboardAndFocus() {
        // Moving focus to the marker view at the top keeps any question's input field from holding
        // focus and raising the keyboard.
        topOfQuestionsMarkerView.requestFocus();

        // make sure keyboard is hidden
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(topOfQuestionsMarkerView.getWindowToken(), 0);
    }

    // Detect topmost visible widget.
    protected QuestionController findTopmostVisibleQuestion() {
        QuestionController mostVisible = null;

        if (scrollView != null) {
            Rect visibilityBounds = new Rect();
            scrollView.getHitRect(visibilityBounds);

            try {
                // Controllers are checked in list order, so the first one that overlaps the scroll
                // view's hit rectangle is returned. If the collection changes during the loop, the
                // error is logged and null is returned, because the loop breaks as soon as a match
                // is found.
                for (QuestionController check : controllers) {
                    if (check.isVisibleOnScreen(visibilityBounds)) {
                        mostVisible = check;
                        break;
                    }
                }
            } catch (ConcurrentModificationException e) {
                FormsLog.logErrorLocally(getClass().getName(), "findTopmostVisibleQuestion", e);
            }
        }

        return mostVisible;
    }

    // Support scrolling a particular question to the top.
    protected void scrollToPreviouslyVisibleQuestion() {
        // Three things must all be present: a scroll view, controllers to search, and a non-empty
        // identifier to look for.
        if ((scrollView != null) && (controllers != null) && (TextUtils.isEmpty(questionToMakeVisible) == false)) {
            QuestionController toMakeVisible = null;

            for (QuestionController check : controllers) {
                if (check.getQuestionIdentifier().equals(questionToMakeVisible)) {
                    toMakeVisible = check;
                    break;
                }
            }

            // An identifier with no matching controller is dropped, so later focus changes stop
            // trying to find it.
            if (toMakeVisible == null) {
                questionToMakeVisible = null;
            } else {
                int offsetToTop = toMakeVisible.getVerticalOffsetInContainer();

                // A negative offset also abandons the target instead of scrolling. For example, an
                // offset of 240 scrolls the view so that y = 240 sits at its top edge.
                if (offsetToTop < 0) {
                    questionToMakeVisible = null;
                } else {
                    scrollView.scrollTo(0, offsetToTop);

                    // The scroll is not trusted at once; the result is checked on a later pass of
                    // the scroll view's message queue.
                    confirmScrollingToQuestion(toMakeVisible);
                }
            }
        }
    }

    // May take more than one try to scroll to the saved location.
    protected void confirmScrollingToQuestion(final QuestionController controller) {
        // Each check that fails posts another full scrollToPreviouslyVisibleQuestion, so attempts
        // repeat until the controller is visible or the lookup clears questionToMakeVisible.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                Rect visibilityBounds = new Rect();
                scrollView.getHitRect(visibilityBounds);

                if (controller.isVisibleOnScreen(visibilityBounds)) {
                    questionToMakeVisible = null;
                } else {
                    scrollView.post(() -> scrollToPreviouslyVisibleQuestion());
                }
            }
        });
    }

    /**
     * Sets the question to scroll to, which takes effect on the next gain of window focus.
     */
    public void setQuestionToMakeVisible(String questionId) {
        questionToMakeVisible = questionId;
    }
}
