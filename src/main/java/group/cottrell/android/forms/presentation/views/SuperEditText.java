/*
 * Builds a form field by inflating the super_edit_text layout into this FrameLayout and binding
 * its child views into the annotated fields. It then wires the inner input: a clear button that
 * empties it, a text watcher that shows the clear button only while text is present, and a focus
 * listener that lets FocusedBoxedLayout restyle the surrounding box. Public setters drive the hint
 * label, the description, the error message and the read-only background. setHint reads the
 * current required flag, so the red asterisk appears there only if setIsRequired(true) was called
 * first.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.util.FocusedBoxedLayout;
import group.cottrell.android.forms.presentation.util.Spanny;

public class SuperEditText extends FrameLayout {

    @BindView(R.id.hint)
    TextView hint;
    @BindView(R.id.input)
    EditText input;
    @BindView(R.id.description)
    TextView description;
    @BindView(R.id.underbar)
    View underbar;
    @BindView(R.id.error_text)
    TextView errorText;
    @BindView(R.id.clear)
    LinearLayout clear;
    @BindView(R.id.boxed_layout)
    RelativeLayout boxedLayout;

    /**
     * Boxed flags that start false; setIsRequired and setReadonly change them, and setHint and the
     * text watcher read them.
     */
    private Boolean required =false;
    private Boolean isReadonly =false;

    private String editTextHintText;
    /**
     * Plain hint label text without the asterisk, kept so setIsRequired(false) can restore it.
     */
    private String hintText;

    public SuperEditText(Context context) {
        this(context, null);
    }

    public SuperEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The shorter constructors chain here, so inflation and binding happen exactly once whichever
     * one is used.
     */
    public SuperEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // attachToRoot true adds the inflated children to this view; the bound fields stay null
        // until ButterKnife.bind runs on the next line.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.super_edit_text, this, true);
        ButterKnife.bind(this,view);

        input.setHintTextColor(ContextCompat.getColor(getContext(),R.color.hint_unfocused_text));
        // Setting empty text fires the watcher with length 0, which hides the clear button again.
        clear.setOnClickListener((view1 -> input.setText("")));

        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button is only shown for non-empty, editable input
                if(s.length() > 0){

                    // While read-only the visibility is left untouched, so the button keeps
                    // whatever state it had when setReadonly(true) was called.
                    if(!isReadonly){
                        clear.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(!isReadonly) {
                        clear.setVisibility(View.INVISIBLE);
                    }
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        input.setOnFocusChangeListener((focusedView, focused) -> FocusedBoxedLayout.onBackgroundFocus(focused, boxedLayout));

    }

    /**
     * Null hides the message with GONE so it takes no layout space; any non-null string, even an
     * empty one, makes it visible.
     */
    public void setError(String error) {


        if(error != null) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
        }else {

            errorText.setVisibility(View.GONE);
        }
    }


    /**
     * Always makes the description visible, even for null or empty text.
     */
    public void setDescription(String description) {
        this.description.setVisibility(View.VISIBLE);
        this.description.setText(description);
    }


    /**
     * Stores the plain text first, then shows it; when required, "Name" is displayed as "Name*"
     * with the name in the hint colour and the asterisk in the error colour.
     */
    public void setHint(String hint) {
        setHintText(hint);
        if(required){
            Spanny hintWithAsterik = new Spanny();
            hintWithAsterik.append(hint, new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.hint)))
                    .append("*", new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.error_text)));
            this.hint.setText(hintWithAsterik);
        } else {
            this.hint.setText(getHintText());
        }
    }

    public EditText getEditText(){
        return input != null ? input: null;
    }

    /**
     * When true, the asterisked label is built from the input's own hint, not from hintText, and
     * is skipped if that hint is empty or already contains "*"; when false, the stored hintText is
     * shown.
     */
    public void setIsRequired(Boolean required){
        this.required = required;
        if(required) {
            if(!TextUtils.isEmpty(input.getHint()) && !input.getHint().toString().contains("*")) {
                Spanny hintWithAsterik = new Spanny();
                hintWithAsterik.append(input.getHint(), new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.hint)))
                        .append("*", new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.error_text)));
                hint.setText(hintWithAsterik);
            }
        } else{
            this.hint.setText(getHintText());
        }
    }

    public TextView geTitleTextView(){

        return hint;
    }

    public TextView getDescriptionTextVIew(){
        return description;
    }

    public TextView getValidationTextView(){
        return errorText;
    }

    public LinearLayout getClearButton(){
        return clear;
    }

    /**
     * Only swaps the box background; the input itself stays editable.
     */
    public void setReadonly(Boolean value){
        this.isReadonly = value;
        if(this.isReadonly){
            boxedLayout.setBackgroundResource(R.drawable.boxed_text_readonly);
        }
        else {
            boxedLayout.setBackgroundResource(R.drawable.boxed_text_unfocused);
        }
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
    }

    public void setEditTextHintText(String text){
        this.editTextHintText = text;
    }

    public RelativeLayout getBoxedLayout() {
        return boxedLayout;
    }
}
