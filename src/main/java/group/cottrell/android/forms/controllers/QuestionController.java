/*
 * Base for the on-screen form of one question. It builds or adopts a view for an Answer and keeps
 * that view's visibility, focusability, read-only state, validation text and clear button in step
 * with the answer, then detaches from the answer on destroy. Subclasses supply getAnswer and
 * createView(FormTrackingActivity), usually by building an answer widget and passing it to
 * createView(activity, answerView). That method wraps the widget in the shared question layout and
 * runs the first title, appearance and clear-button pass. Each change the answer reports reaches
 * the subclass's answerChanged, and a second listener refreshes the clear button. activity is null
 * until a view is built and again after destroy.
 */
package group.cottrell.android.forms.controllers;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.AnswerListener;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.util.NotImplementedException;
import group.cottrell.android.forms.util.Utils;

/**
 * Base Question controller with shared form view/question logic
 */
public abstract class QuestionController implements AnswerListener {

    /**
     * Set by either view builder and cleared by destroy; subclass code that runs later from queued
     * tasks checks it for null.
     */
    protected FormTrackingActivity activity;
    /**
     * Either the full question layout from createView(activity, answerView) or the caller's view
     * passed to configureView; updateAppearance and the visibility helpers act on it.
     */
    protected View view;
    protected TextView descriptionTextView;
    protected TextView validationTextView;
    protected TextView titleTextView;

    /**
     * Clear-button layout; it is not set on the configureView path, which is why
     * setIsClearButtonVisible checks it for null.
     */
    protected LinearLayout clear;
    /**
     * Once hideClearButtonLayout sets this, neither updateCloseButtonVisibility nor updateReadonly
     * touches the clear button again.
     */
    private boolean clearLayoutHidden;
    protected boolean readOnly;
    /**
     * Last read-only state applied through updateReadonly; it starts false, so the first
     * updateAppearance calls updateReadonly only when the answer is already read-only or
     * calculated.
     */
    protected boolean wasReadonly;
    /**
     * Kept from createView(activity, bundle) for subclasses; this class never reads it.
     */
    protected Bundle bundle;
    /**
     * Held in a field so destroy can remove the same instance that was registered.
     */
    private final AnswerListener clearButtonListener;

    /**
     * Registers the controller itself plus a second listener that refreshes the clear button on
     * the UI thread. destroy removes both.
     */
    protected QuestionController(Answer answer) {
        Utils.assertTrue(answer != null);
        answer.addListener(this);
        // Every answer change posts a clear-button refresh through BaseActivity.queueOnUiThread.
        clearButtonListener = ans -> BaseActivity.queueOnUiThread(this::updateCloseButtonVisibility);
        answer.addListener(clearButtonListener);
    }

    public String getQuestionIdentifier() {
        return getAnswer().getQuestion().getIdentifier();
    }

    /**
     * The bundle is stored before delegating, so it is already set while the subclass builds its
     * view.
     */
    public View createView(FormTrackingActivity activity, final Bundle bundle) {
        this.bundle = bundle;
        return createView(activity);
    }

    /**
     * Wired to the clear layout's click in setupCloseButton; a subclass whose showClearButton can
     * return true needs to override this, otherwise a click throws NotImplementedException.
     */
    public void onClearClicked() {
        throw new NotImplementedException();
    }

    public void destroy() {
        //Lets clear all the listeners we own before the controller goes into reclamation
        getAnswer().removeListener(this);
        getAnswer().removeListener(clearButtonListener);
        // Queued subclass work such as updateViews, startEditActivity and showResource checks
        // activity and does nothing once it is null.
        activity = null;
    }

    public abstract Answer getAnswer();

    public abstract View createView(FormTrackingActivity context);

    /**
     * Hides the view when the question is hidden or not relevant, and makes it focusable only when
     * it is visible and editable. It calls updateReadonly only when the read-only state differs
     * from the last one applied. Example: a visible answer that becomes calculated gives focusable
     * false and triggers updateReadonly(true) once, and later calls in the same state skip it.
     */
    public void updateAppearance() {
        Answer answer = getAnswer();
        int visibility;
        boolean readonly;

        if (answer.getQuestion().isHidden() || !answer.isRelevant()) {
            visibility = View.GONE;
        }
        else {
            visibility = View.VISIBLE;
        }

        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }

        readonly = (answer.isCalculated() || answer.isReadonly());
        boolean focusable = (visibility == View.VISIBLE && !readonly);

        view.setFocusable(focusable);
        view.setFocusableInTouchMode(focusable);
        // These listeners are replaced on every call. Focus work is posted to the view's queue so
        // that focusOnAnswerInput runs after the focus change completes.
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus)
                view.post(QuestionController.this::focusOnAnswerInput);
        });
        view.setOnClickListener(view -> view.post(QuestionController.this::focusOnAnswerInput));
        if (readonly != wasReadonly) {
            updateReadonly(readonly);
            wasReadonly = readonly;
        }
    }

    /**
     * Returns true when the answer has a validation error, not when it is valid; a null or empty
     * error clears and hides the error text. Either view builder must have set validationTextView
     * first.
     */
    public boolean updateValidation() {
        Answer answer = getAnswer();
        boolean invalid;
        String error = answer.getValidationError(this.activity);

        invalid = (error != null && error.length() > 0);
        this.validationTextView.setText((invalid ? error : ""));
        this.validationTextView.setVisibility((invalid ? View.VISIBLE : View.GONE));

        return invalid;
    }

    /**
     * Passes a copy of parentVisibleArea because getLocalVisibleRect writes its result into the
     * Rect it receives, so the caller's rectangle stays unchanged. A missing view or one that is
     * not VISIBLE counts as off screen.
     */
    public boolean isVisibleOnScreen(Rect parentVisibleArea) {
        if(view != null && view.getVisibility() == View.VISIBLE)
            return view.getLocalVisibleRect(new Rect(parentVisibleArea));
        return false;
    }

    /**
     * Returns the view's top relative to its parent, or -1 when there is no view or it is not
     * VISIBLE.
     */
    public int getVerticalOffsetInContainer() {
        if(view != null && view.getVisibility() == View.VISIBLE) {
            return view.getTop();
        }
        return -1;
    }

    /**
     * When the view is focusable, gaining focus fires the listener from updateAppearance, which
     * posts focusOnAnswerInput.
     */
    public void requestViewFocus() {
        if (view != null && view.getVisibility() == View.VISIBLE) {
            view.requestFocus();
        }
    }


    /**
     * Inflates the shared question layout, looks up its title, error, description and clear views,
     * and puts answerView into the main content frame when one is given. The last three calls need
     * those views, so they come after the lookups. updateAppearance may call a subclass's
     * updateReadonly, so subclasses bind their own views before calling this.
     */
    protected View createView(FormTrackingActivity activity, View answerView) {
        Utils.assertTrue(activity != null);
        this.activity = activity;
        view = View.inflate(activity, R.layout.material_question_view, null);
        this.titleTextView = (TextView)view.findViewById(R.id.title);
        this.validationTextView = (TextView)view.findViewById(R.id.error_text);
        this.descriptionTextView = (TextView)view.findViewById(R.id.description);
        clear = (LinearLayout) view.findViewById(R.id.clear);

        if (answerView != null) {
            FrameLayout mainContent = (FrameLayout)view.findViewById(R.id.main_content);
            mainContent.addView(answerView);
        }
        updateTitleAndDescription();
        updateAppearance();
        setupCloseButton();
        return view;
    }

    /**
     * Adopts an existing view instead of inflating the shared layout. Only the error text is
     * looked up, so titleTextView, descriptionTextView and clear keep whatever they held before.
     */
    protected View configureView(FormTrackingActivity activity, View answerView) {
        this.activity = activity;
        this.view = answerView;
        this.validationTextView = (TextView)view.findViewById(R.id.error_text);
        updateAppearance();
        return view;
    }

    /**
     * A null or empty description hides its text view with GONE so that it takes no space; the
     * title doubles as its own accessibility description.
     */
    protected void updateTitleAndDescription() {
        Answer answer = getAnswer();
        this.titleTextView.setText(answer.getTitle());
        titleTextView.setContentDescription(answer.getTitle());
        String description = answer.getDescription();
        if(description == null || description.length() == 0) {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        }
        else {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setContentDescription(description);
        }
        Utils.enableWebLinks(descriptionTextView);
    }

    /**
     * Called once from createView(activity, answerView), after clear has been found.
     */
    private void setupCloseButton() {
        updateCloseButtonVisibility();
        clear.setOnClickListener(view -> onClearClicked());
    }

    /**
     * Uses INVISIBLE rather than GONE, so the clear area keeps its space in the layout; only
     * hideClearButtonLayout removes it with GONE.
     */
    public void setIsClearButtonVisible(boolean isClearButtonVisible){
        if (clear != null) {
            if(isClearButtonVisible){
                clear.setVisibility(View.VISIBLE);
            } else {
                clear.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the clear button only when the answer is neither calculated nor read-only, has a
     * value, and showClearButton allows it. Example: an editable answer with a value and the
     * default showClearButton gives VISIBLE, and clearing the value gives INVISIBLE on the next
     * change.
     */
    private void updateCloseButtonVisibility() {
        Answer answer = getAnswer();
        boolean calculated = (answer.isCalculated() || answer.isReadonly());

        if (!this.clearLayoutHidden) {
            setIsClearButtonVisible(!calculated && getAnswer().hasAnswer() && showClearButton());
        }
    }

    /**
     * Hook run after the question view gains focus or is clicked; it does nothing here.
     */
    protected void focusOnAnswerInput() {
    }

    /**
     * Subclasses override this to restyle their widgets and call it first so that readOnly is
     * current. The clear-button rule matches updateCloseButtonVisibility.
     */
    protected void updateReadonly(boolean readonly) {
        this.readOnly = readonly;

        if (!this.clearLayoutHidden) {
            setIsClearButtonVisible(!readonly && getAnswer().hasAnswer() && showClearButton());
        }
    }

    /**
     * Expects clear to have been set by createView(activity, answerView).
     */
    public void hideClearButtonLayout() {
        this.clearLayoutHidden = true;
        clear.setVisibility(View.GONE);
    }

    protected boolean isReadOnly() {
        return this.readOnly;
    }

    /**
     * Subclasses return false to keep the clear button from ever showing.
     */
    public boolean showClearButton() {
        return true;
    }

    public View getView() {
        return this.view;
    }

    /**
     * Set the colour & bg of the icon text buttons.
     * @param buttonText The {@link TextView} in the button
     * @param iconButton The background of the button
     * @param isReadOnly If the button should be coloured as a read only field
     */
    protected void setReadOnlyIconTextUI(TextView buttonText, View iconButton, Boolean isReadOnly) {
        // The read-only branch applies the theme's icon-button configuration after the grey
        // colours; the editable branch uses fixed black text and the default background.
        if (isReadOnly) {
            buttonText.setTextColor(ContextCompat.getColor(this.activity, R.color.read_only_icon_color));
            buttonText.setHintTextColor(ContextCompat.getColor(this.activity, R.color.read_only_icon_color));
            iconButton.setBackgroundResource(R.drawable.readonly_rounded_icon_bg);
            Theme.configureIconTextButtons(this.activity, buttonText, iconButton);
        } else {
            buttonText.setHintTextColor(ContextCompat.getColor(this.activity, android.R.color.black));
            buttonText.setTextColor(ContextCompat.getColor(this.activity, android.R.color.black));
            iconButton.setBackgroundResource(R.drawable.rounded_icon_bg);
        }
    }

    /**
     * Set the colour & bg of a button with an icon
     * @param buttonIcon The {@link TextView} in the button
     * @param iconButton The background of the button
     * @param isReadOnly If the button should be coloured as a read only field
     */
    protected void setReadOnlyIconUI(TextView buttonIcon, View iconButton, Boolean isReadOnly) {
        if (isReadOnly) {
            buttonIcon.setTextColor(ContextCompat.getColor(this.activity, R.color.read_only_icon_color));
            iconButton.setBackgroundResource(R.drawable.readonly_rounded_icon_bg);
            Theme.configureIconTextButtons(this.activity, buttonIcon, iconButton);
        } else {
            // In the editable state the icon uses the primary colour, with no theme pass.
            buttonIcon.setTextColor(ContextCompat.getColor(this.activity, R.color.color_primary));
            iconButton.setBackgroundResource(R.drawable.rounded_icon_bg);

        }
    }

}
