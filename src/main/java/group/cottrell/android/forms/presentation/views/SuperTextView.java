/*
 * A form field like the select view but built from super_text_view, adding a clear button that
 * empties the input and is shown only while the input holds text. Construction inflates the layout
 * into the view, binds the children through SuperTextView_ViewBinding, and then wires the clear
 * button and a text watcher, so those listeners exist before any caller touches the fields. The
 * required flag is shared by setHint and setIsRequired, and both produce a hint ending in a
 * colored asterisk whichever is called first.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.util.Spanny;
import group.cottrell.android.forms.util.Utils;

public class SuperTextView extends FrameLayout {

    @BindView(R.id.hint)
    TextView hint;

    @BindView(R.id.input)
    TextView input;

    @BindView(R.id.description)
    TextView description;

    @BindView(R.id.underbar)
    View underbar;

    @BindView(R.id.error_text)
    TextView errorText;

    @BindView(R.id.clear)
    LinearLayout clear;

    @BindView(R.id.clickable_layout)
    LinearLayout clickableLayout;

    private Boolean required = false;

    public SuperTextView(@NonNull Context context) {
        this(context, null);
    }

    public SuperTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperTextView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // The returned view is this view itself, because the layout is attached to it as root.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.super_text_view, this, true);

        ButterKnife.bind(this, view);

        // Listeners are added after binding, since clear and input are null until then.
        clear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires the watcher below, which then hides this button.
                input.setText("");
            }
        });

        // Show the clear button only while there is text to clear
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // For example, typing one character gives length 1 and shows the button; clearing
                // gives length 0 and sets it GONE, so it takes no space.
                if (s.length() > 0) {
                    clear.setVisibility(VISIBLE);
                } else {
                    clear.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    public void setError(String error) {
        // A null error hides the message; any other string, including an empty one, shows it.
        if (error != null) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    public void setDescription(String description) {
        this.description.setVisibility(View.VISIBLE);
        this.description.setText(description);
    }

    public void setHint(String hint) {
        // The input hint and the title receive the same text so they stay in step.
        if (required) {
            Spanny hintWithAsterik = new Spanny();
            hintWithAsterik.append(hint, new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.hint)))
                    .append("*", new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.error_text)));
            input.setHint(hintWithAsterik);
            this.hint.setText(hintWithAsterik);
        } else {
            input.setHint(hint);
            this.hint.setText(hint);
            // Only the plain hint is passed to Utils.enableWebLinks; the required, spanned hint is
            // not.
            Utils.enableWebLinks(this.hint);
        }

    }

    public TextView getEditText() {
        if (input != null) {
            return (input);
        }
        return (null);
    }

    public void setIsRequired(Boolean required) {
        // Passing false affects later setHint calls only and leaves an existing asterisk in place.
        this.required = required;

        // Mark an already set hint as required, unless it already carries the asterisk
        if (required && !TextUtils.isEmpty(input.getHint()) && !input.getHint().toString().contains("*")) {
            Spanny hintWithAsterik = new Spanny();
            hintWithAsterik.append(input.getHint(), new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.hint)))
                    .append("*", new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.error_text)));

            input.setHint(hintWithAsterik);
            hint.setText(hintWithAsterik);
        }
    }

    public LinearLayout getClickableLayout() {
        return clickableLayout;
    }

    public TextView geTitleTextView() {
        return hint;
    }

    public TextView getDescriptionTextVIew() {
        return description;
    }

    public TextView getValidationTextView() {
        return errorText;
    }

    /**
     * Lets callers attach their own listener or change the button's visibility, though the watcher
     * resets visibility on the next text change.
     */
    public LinearLayout getClearButton() {
        return clear;
    }


}
