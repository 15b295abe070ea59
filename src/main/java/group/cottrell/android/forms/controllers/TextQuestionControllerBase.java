/*
 * Base for question controllers whose answer is typed as text into a SuperEditText. createView
 * inflates and binds the layout, takes the inner edit text and labels from the SuperEditText, and
 * applies the title, description and read-only state. It then shows the current answer, and only
 * after that does it start listening for edits. Each edit goes to the subclass's setAnswerText,
 * while updateEditText pushes the stored answer back into the field; subclasses choose the input
 * type and how text maps to their answer. updateReadonly switches the field between editable and
 * read-only and reapplies the subclass's widget setup.
 */
package group.cottrell.android.forms.controllers;

import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.views.SuperEditText;
import group.cottrell.android.forms.util.Utils;

import java.text.ParseException;

public abstract class TextQuestionControllerBase extends QuestionController implements TextWatcher {

    /**
     * These four view fields are taken from the SuperEditText in createView and are null until it
     * runs.
     */
    protected  EditText editText;
    protected  TextView titleTextView;
    protected  TextView descriptionTextView;
    protected TextView validationTextView;

    /**
     * Bound from the inflated layout; the other view fields are all obtained through it.
     */
    @BindView(R.id.super_edit_text)
    SuperEditText superEditText;

    protected TextQuestionControllerBase(Answer answer) {
        super(answer);
    }

    @Override
    public View createView(FormTrackingActivity formTrackingActivity) {
        Utils.assertTrue(formTrackingActivity != null);
        // Assigned here so that methods checking activity, such as updateReadonly, can use it from
        // now on.
        activity = formTrackingActivity;
        View v = View.inflate(formTrackingActivity, R.layout.material_text_answer_view, null);
        ButterKnife.bind(this, v);

        editText = superEditText.getEditText();
        Utils.assertTrue(editText != null);
        editText.setInputType(getInputType());
        editText.setTypeface(Typeface.SANS_SERIF);

        titleTextView = superEditText.geTitleTextView();
        descriptionTextView = superEditText.getDescriptionTextVIew();
        validationTextView = superEditText.getValidationTextView();
        // clear is inherited and is pointed at the SuperEditText's own clear button.
        clear = superEditText.getClearButton();

         /*
         * Perform any one-time only configuring of the answer widget.
         * This may need to be repeated if the field becomes read-only
         * and is then changed back to being interactive.
         */
        configureAnswerWidget(editText);

        updateSuperEditText();
        updateEditText();

        Theme.configureTextView(formTrackingActivity, editText);

        // Added last, so the initial text set by updateEditText never reaches afterTextChanged and
        // is not written back into the answer.
        editText.addTextChangedListener(this);

        return super.configureView(formTrackingActivity, v);
    }

    protected void updateSuperEditText() {
        Answer answer = getAnswer();

        // Set the hint for the edit text unless the answer is calculated
        if (!getAnswer().isCalculated()) {
            editText.setHint(R.string.super_edit_text_focus_answer);
        }

        //set the hint and description
        superEditText.setHint(answer.getTitle());
        // This only ever turns read-only on; turning it off is left to updateReadonly.
        if (getAnswer().isCalculated() || getAnswer().isReadonly()) {
            superEditText.setReadonly(true);
        }

        String description = answer.getDescription();
        // A null or empty description hides the view with GONE, so it takes no space. Otherwise
        // the text is also set as the accessibility content description.
        if (description == null || description.length() == 0) {
            descriptionTextView.setText("");
            descriptionTextView.setVisibility(View.GONE);
        } else {
            descriptionTextView.setText(description);
            descriptionTextView.setVisibility(View.VISIBLE);
            descriptionTextView.setContentDescription(description);
        }

        Utils.enableWebLinks(descriptionTextView);

    }
    /*
    * TextWatcher Implementation.
    */

    @Override
    public void afterTextChanged(Editable text) {
        /*
         * When the orientation changes, the edit text may get new text
         * (which we must ignore).
         */
        if (FormsApplication.hasOrientationChanged()) {
            return;
        }
        String old = getAnswerText();
        // Skips an empty field over a null or empty stored answer, so clearing an answer that is
        // already blank writes nothing.
        if ((text == null || text.length() == 0) && (old == null || old.length() == 0)) {
            return;
        }
        // Skips text identical to the stored answer, for example right after updateEditText has
        // copied the answer in; contentEquals compares the Editable's characters.
        if (text != null && old != null && old.contentEquals(text)) {
            return;
        }
        try {
            // A ParseException is swallowed, so the field keeps the typed text and no error is
            // raised.
            setAnswerText(text == null ? null : text.toString());
        } catch (ParseException ignored) {
        }
        // No error alert here; the input may not parse while it is still being typed.
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    protected abstract int getInputType();
    
    /**
     * Empty by default; createView and updateReadonly both call it after setting the input type.
     */
    protected void configureAnswerWidget(EditText editText) {}

    protected abstract String getAnswerText();

    protected abstract void setAnswerText(String text) throws ParseException;

    protected void updateEditText() {
        String answerText = getAnswerText();
        // Rewrites the field only when its content differs, so an unchanged answer does not reset
        // the text and cursor. A null answer never equals the field's Editable under
        // TextUtils.equals, so setText("") runs; afterTextChanged then returns early because both
        // sides are empty.
        if(!TextUtils.equals(answerText, editText.getText())){
            editText.setText((answerText == null) ? "" : answerText);
        }
    }

    @Override
    protected void updateReadonly(boolean readonly) {
        super.updateReadonly(readonly);

        // The colour changes only once an activity is known, but the enabled state and input type
        // are applied regardless, so editText must already exist.
        if(activity!=null) {
            if (readonly) {
                editText.setTextColor(ContextCompat.getColor(activity, R.color.read_only_primary));
            } else {
                editText.setTextColor(ContextCompat.getColor(activity, R.color.colorPrimary));
            }
        }

        editText.setEnabled(!readonly);
        // TYPE_NULL is used while read-only; leaving read-only restores the subclass's own input
        // type, and the typeface is set again as in createView.
        editText.setInputType(readonly ? InputType.TYPE_NULL : getInputType());
        editText.setTypeface(Typeface.SANS_SERIF);
        superEditText.setReadonly(readonly);
        //Ensure the edit text knows how to handle input correctly
        configureAnswerWidget(editText);
    }

    @Override
    protected void focusOnAnswerInput() {
        editText.requestFocus();
    }

    public EditText getEditText() {
        return editText;
    }
}
