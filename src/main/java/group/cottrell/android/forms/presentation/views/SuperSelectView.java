/*
 * A form field that shows a title, a read-only value with a hint, an optional description and an
 * error message, plus a LinearLayout that callers use to react to taps. Construction inflates
 * super_select_view into the view itself and binds the child views through
 * SuperSelectView_ViewBinding, so every setter relies on that having run. setHint and
 * setIsRequired share the required flag, so calling them in either order gives a hint ending in a
 * colored asterisk.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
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

public class SuperSelectView extends FrameLayout {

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

    @BindView(R.id.select_clickable_layout)
    LinearLayout clickableLayout;

    private Boolean required = false;

    public SuperSelectView(@NonNull Context context) {
        this(context, null);
    }

    public SuperSelectView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SuperSelectView(@NonNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // With attachToRoot true, the layout's children are added under this view, and the
        // returned view is this view itself, which ButterKnife then searches for the bound ids.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.super_select_view, this, true);

        ButterKnife.bind(this, view);
    }

    public void setError(String error) {
        // A null error hides the message; any non-null string, even an empty one, shows it.
        if (error != null) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(error);
        } else {
            errorText.setVisibility(View.GONE);
        }
    }

    public void setDescription(String description) {
        // Each call makes the description visible, and nothing in this class hides it again.
        this.description.setVisibility(View.VISIBLE);
        this.description.setText(description);
    }

    public void setHint(String hint) {
        // The same spanned text goes to both the input hint and the title, so they match; for
        // example "Name" becomes "Name*", with the asterisk in R.color.error_text.
        if (required) {
            Spanny hintWithAsterik = new Spanny();
            hintWithAsterik.append(hint, new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.hint)))
                    .append("*", new ForegroundColorSpan(ContextCompat.getColor(this.getContext(), R.color.error_text)));
            input.setHint(hintWithAsterik);
            this.hint.setText(hintWithAsterik);
        } else {
            input.setHint(hint);
            this.hint.setText(hint);
        }
    }

    public TextView getEditText() {
        // Returns null only after unbind has cleared the bound fields.
        if (input != null) {
            return (input);
        }
        return (null);
    }

    public void setIsRequired(Boolean required) {
        // Passing false only affects later setHint calls and leaves an asterisk that was already
        // added.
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

}
