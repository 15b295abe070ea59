package group.cottrell.android.forms.presentation.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.controllers.QuestionController;
import group.cottrell.android.forms.presentation.activities.FormCompletionActivity;
import group.cottrell.android.forms.presentation.listeners.OnFragmentSavedStateListener;
import group.cottrell.android.forms.presentation.listeners.OnWindowFocusChangedListener;
import group.cottrell.android.forms.presentation.views.FormScrollView;
import group.cottrell.android.forms.util.Utils;

import java.util.ConcurrentModificationException;
import java.util.Vector;

/**
 * The abstract superclass for displaying a list of questions.
 */
public abstract class QuestionsFragment extends Fragment implements OnWindowFocusChangedListener {

    /**
     * Key to store the question toMake visible in the saved instance bundle.
     */
    public static final String SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY =
            "QuestionsActivityFirstVisibleQuestionKey";

    /** The time in millis for the position of the form scroll when moving from one question to
     * another. (1 seconds)
     */
    private static final int SCROLLING_DURATION = 1000;

    /** Layout of questions and answers that prompt the user. */
    protected FormScrollView scrollView;

    /** View used scrolling placement. */
    protected View topOfQuestionsMarkerView;

    /** The controllers that display questions and store answers. */
    protected Vector<QuestionController> controllers;

    /** The listener notified when the fragment state is saved. */
    private OnFragmentSavedStateListener fragmentSavedStateListener;

    /** A temporary storage for the question to make visible when configuration changes. */
    public String questionToMakeVisible;

    private FormCompletionActivity activity;
    /** The path to the answer. */
    String answerPath;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On tablets the window shrinks when the soft keyboard shows, instead of being covered by
        // it.
        if (getActivity() != null && Utils.isTablet(getActivity())) {
            getActivity().getWindow()
                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        hideKeyboardAndFocus();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // save the top-most visible question
        if (scrollView != null && outState != null) {
            // Saves the identifier of the topmost visible question so it can be scrolled back into
            // view after recreation. The listener also receives answerPath and is set in onAttach.
            QuestionController controller = findTopmostVisibleQuestion();
            if (controller != null) {
                outState.putString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY,
                        controller.getQuestionIdentifier());
                fragmentSavedStateListener.onSavedState(answerPath,
                        controller.getQuestionIdentifier());
            }

            super.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved value is used only when no target is already set, since questionToMakeVisible
        // is public and may be set from outside.
        if (scrollView != null && savedInstanceState != null
                && TextUtils.isEmpty(questionToMakeVisible)) {
            questionToMakeVisible =
                    savedInstanceState.getString(SAVE_INSTANCE_FIRST_VISIBLE_QUESTION_KEY);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus && scrollView != null) {
            hideKeyboardAndFocus();

            scrollToPreviouslyVisibleQuestion();
        }

        // Called whether focus was gained or lost; the scroll back only happens on gaining focus.
        activityWindowFocusChanged(hasFocus);
    }

    /**
     * The activity's window focus has changed.
     *
     * @param hasFocus indicates if the window now has focus or not
     */
    public void activityWindowFocusChanged(boolean hasFocus) {

    }

    /**
     * Hides the virtual keyboard if visible and clears the focus of currently focused views.
     */
    protected void hideKeyboardAndFocus() {

        // topOfQuestionsMarkerView must be set before this runs. Taking focus here moves it away
        // from any input field, and the window token for hiding the keyboard comes from the same
        // view.
        topOfQuestionsMarkerView.requestFocus();

        if (getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(topOfQuestionsMarkerView.getWindowToken(), 0);
        }
    }

    /**
     * Finds the controller that displays the question at the top of the visible part of
     * the scroller.
     */
    protected QuestionController findTopmostVisibleQuestion() {

        if (scrollView == null) { return null; }

        QuestionController controller = null;
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);

        try {
            // The background task may add controllers while this loop runs. A
            // ConcurrentModificationException is logged, and the match found so far, or null, is
            // returned.
            for (QuestionController c : controllers) {
                if (c.isVisibleOnScreen(scrollBounds)) {
                    controller = c;
                    break;
                }
            }
        } catch (ConcurrentModificationException e) {
            FormsLog.logErrorLocally(getClass().getName(), "findTopmostVisibleQuestion", e);
        }

        return controller;
    }

    /**
     * Scrolls the form to bring the given QuestionController to the top of the visible area if
     * possible.
     *
     * @param controller the QuestionController to make visible.
     */
    protected void scrollToQuestion(QuestionController controller) {
        final int offsetToTop = controller.getVerticalOffsetInContainer();

        // A negative offset drops the pending target instead of retrying.
        if (offsetToTop < 0) {
            questionToMakeVisible = null;
        } else {
            ObjectAnimator.ofInt(scrollView, "scrollY", offsetToTop).setDuration(SCROLLING_DURATION).start();
            confirmScrollingToQuestion(controller);
        }
    }

    /**
     * Scrolls the form to bring the question that was visible before the reconfiguration.
     */
    protected void scrollToPreviouslyVisibleQuestion() {
        if (scrollView == null || controllers == null
                || TextUtils.isEmpty(questionToMakeVisible)) {
            return;
        }

        QuestionController controller = null;

        try {
            for (QuestionController c : controllers) {
                if (c.getQuestionIdentifier().equals(questionToMakeVisible)) {
                    controller = c;
                    break;
                }
            }
        } catch (ConcurrentModificationException e) {
            FormsLog.logErrorLocally(getClass().getName(), "scrollToPreviouslyVisibleQuestion", e);
            return;
        }

        // could not find the object
        if (controller == null) {
            questionToMakeVisible = null;
            return;
        }

        final int offsetToTop = controller.getVerticalOffsetInContainer();

        if (offsetToTop < 0) {
            questionToMakeVisible = null;
        } else {
            final QuestionController finalController = controller;
            // Posted to the question's view so that the animation starts from the UI thread's
            // message queue.
            controller.getView().post(new Runnable() {
                @Override
                public void run() {
                    ObjectAnimator.ofInt(scrollView, "scrollY", offsetToTop)
                            .setDuration(SCROLLING_DURATION).start();
                    confirmScrollingToQuestion(finalController);
                }
            });
        }
    }

    /**
     * Sometimes an attempt to scroll the form to the top of the visible area can fail.
     * (When being timed to happen right as the screen is displaying and the scroll view
     * is not ready yet.)
     * Retry made if necessary.
     *
     * @param controller the QuestionController that should be visible
     */
    protected void confirmScrollingToQuestion(final QuestionController controller) {

        // Checks once the scroll animation has had time to finish. If the question is visible, the
        // pending target is cleared; otherwise a retry is posted. The retry goes through
        // scrollToPreviouslyVisibleQuestion, which does nothing unless questionToMakeVisible is set.
        scrollView.postDelayed(new Runnable() {
            public void run() {
                Rect scrollBounds = new Rect();
                scrollView.getHitRect(scrollBounds);
                if (controller.isVisibleOnScreen(scrollBounds)) {
                    questionToMakeVisible = null;
                } else {
                    scrollView.post(new Runnable() {
                        public void run() {
                            scrollToPreviouslyVisibleQuestion();
                        }
                    });
                }
            }
        }, SCROLLING_DURATION);
    }

    /**
     * Sets the listener that will be called when the fragment state has been saved.
     */
    public void setFragmentSavedStateListener(
            OnFragmentSavedStateListener fragmentSavedStateListener) {
        this.fragmentSavedStateListener = fragmentSavedStateListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        setFragmentSavedStateListener((FormCompletionActivity) context);
        ((FormCompletionActivity) context).addWindowFocusChangedListener(this);
    }

    /**
     * Configures the bottom space of the form
     *
     * @param layout layout to which this setting is applied to
     */
    public void configureFormBottomSpace(LinearLayout layout) {

        if (controllers != null) {
            LinearLayout.LayoutParams params =
                    (LinearLayout.LayoutParams) layout.getLayoutParams();

            // Forms with fewer than 6 questions get a 300dp bottom margin, others 100dp. The
            // layout's params must be LinearLayout.LayoutParams.
            if (controllers.size() < 6) {
                params.setMargins(0, 0, 0, Utils.dpToPx(300, getActivity()));
            } else {
                params.setMargins(0, 0, 0, Utils.dpToPx(100, getActivity()));
            }
            layout.setLayoutParams(params);
        }
    }

    public int getCardWidth(float shiftValue, Activity activity) {

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // shiftValue is in pixels. Example: 1080 px wide with a shift of 100 gives (1080 - 100) *
        // 0.95 = 931.
        return (int) ((metrics.widthPixels - shiftValue) * .95);
    }

    /**
     * getAnswerPath
     * method to return the path to the answer.
     *
     * answerPath - path to the answer.
     */
    public String getAnswerPath() {
        return answerPath;
    }

}
