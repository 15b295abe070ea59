/*
 * A barcode input field built from the icon_edit_text layout. init binds the views, sets a
 * placeholder, sends barcode-icon clicks to the listener, lets the clear button empty the input,
 * and shows the clear button while text is present unless the field is read-only. The label above
 * the input shows a red asterisk when the field is required; setHint builds it from the given text
 * and setIsRequired from the input's placeholder, so the order of these calls decides the label.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.util.Spanny;

public class IconEditText extends FrameLayout {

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
  @BindView(R.id.barcode_icon_layout)
  RelativeLayout barcodeIconLayout;
  @BindView(R.id.barcode_icon)
  ImageView icon;
  @BindView(R.id.clickable_layout)
  RelativeLayout clickableLayout;
  @BindView(R.id.close_button)
  ImageView closeButton;
  @BindView(R.id.main)
  LinearLayout main;
  /**
   * Boxed Booleans: passing null to setIsRequired or setReadonly throws when the value is unboxed.
   */
  private Boolean required = false;
  private Boolean isReadonly = false;
  /**
   * Plain label text, restored when the field stops being required; null until setHint or
   * setHintText runs.
   */
  private String hintText;
  private String editTextHintText;
  private BarcodeButtonClickedListener listener;

  public IconEditText(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.init(context, attrs, defStyleAttr);
  }

  public IconEditText(Context context) {
    this(context, null);
  }

  public IconEditText(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private void init(Context context, AttributeSet attrs, int defStyle) {
    View view = LayoutInflater.from(getContext()).inflate(R.layout.icon_edit_text, this, true);
    ButterKnife.bind(this, view);
    input.setHint("Scan Barcode");
    // The icon and its surrounding layout both call the listener, and a click with no listener set
    // does nothing.
    barcodeIconLayout.setOnClickListener(v -> {
      if (listener != null) {
        listener.onClicked();
      }
    });
    icon.setOnClickListener(v -> {
      if (listener != null) {
        listener.onClicked();
      }
    });
    clear.setOnClickListener(v -> input.setText(""));
    input.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // In read-only mode the clear button keeps whatever visibility it had.
        if (s.length() > 0) {
          if (!isReadonly) {
            clear.setVisibility(VISIBLE);
          }
        } else {
          if (!isReadonly)
            clear.setVisibility(INVISIBLE);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });
  }

  public void setError(String error) {
    // A null or empty error hides the error text with GONE, so it takes no space.
    if (!TextUtils.isEmpty(error)) {
      errorText.setVisibility(View.VISIBLE);
      errorText.setText(error);
    } else {
      errorText.setVisibility(GONE);
    }
  }

  public void setDescription(String description) {
    // Shown even for an empty description.
    this.description.setVisibility(View.VISIBLE);
    this.description.setText(description);
  }

  /**
   * The plain text is stored first so setIsRequired(false) can restore it; required is read now,
   * so setIsRequired should come first for the asterisk to appear.
   */
  public void setHint(String hint) {
    this.setHintText(hint);
    if (required) {
      Spanny hintWithAsterik = new Spanny();
      hintWithAsterik.append(hint, new ForegroundColorSpan(ContextCompat.getColor(getContext(),
          R.color.hint)))
          .append("*", new ForegroundColorSpan(ContextCompat.getColor(getContext(),
              R.color.error_text)));
      this.hint.setText(hintWithAsterik);
    } else {
      this.hint.setText(getHintText());
    }
  }

  public EditText getEditText() {
    return input != null ? input : null;
  }

  public void setIsRequired(Boolean required) {
    this.required = required;
    if (required) {
      // The label is built from the input's placeholder, not hintText: with the placeholder from
      // init it becomes Scan Barcode followed by a red asterisk; a placeholder that is empty or
      // already holds an asterisk leaves the label unchanged.
      if (!TextUtils.isEmpty(input.getHint()) && !(input.getHint().toString().contains("*"))) {
        Spanny hintWithAsterik = new Spanny();
        hintWithAsterik.append(input.getHint(), new ForegroundColorSpan(ContextCompat.getColor(getContext(),
            R.color.hint)))
            .append("*", new ForegroundColorSpan(ContextCompat.getColor(getContext(),
                R.color.error_text)));
        hint.setText(hintWithAsterik);
      }
    } else {
      hint.setText(getHintText());
    }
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

  public LinearLayout getClearButton() {
    return clear;
  }

  /**
   * Only the background changes here; from then on, text changes no longer alter the clear
   * button's visibility.
   */
  public void setReadonly(Boolean value) {
    this.isReadonly = value;
    if (isReadonly) {
      boxedLayout.setBackgroundResource(R.drawable.boxed_text_readonly);
    } else {
      boxedLayout.setBackgroundResource(R.drawable.boxed_text_unfocused);
    }
  }

  public String getHintText() {
    return hintText;
  }

  public void setHintText(String hintText) {
    this.hintText = hintText;
  }

  public void setEditTextHintText(String editTextHintText) {
    this.editTextHintText = editTextHintText;
  }

  public void setListener(BarcodeButtonClickedListener listener) {
    this.listener = listener;
  }

  public ImageView getIcon() {
    return icon;
  }

  public RelativeLayout getBoxedLayout() {
    return boxedLayout;
  }

  public RelativeLayout getBarcodeIconLayout() {
    return barcodeIconLayout;
  }

  public RelativeLayout getClickableLayout() {
    return clickableLayout;
  }

  public LinearLayout getMain() {
    return main;
  }

  /**
   * Receives clicks on the barcode icon or its layout.
   */
  public interface BarcodeButtonClickedListener {
    void onClicked();
  }
}
