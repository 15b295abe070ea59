/*
 * A row of four text buttons for filtering forms, with the tapped one highlighted. init inflates
 * the layout, binds the views, registers this view as their click handler and highlights the
 * all-forms button. A click restyles the buttons through setActiveFilter and then passes the
 * clicked id to the listener, which must be set before any click.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.listeners.OnFormFilterClickedListener;
import group.cottrell.android.forms.presentation.util.FontCache;

import java.util.ArrayList;
import java.util.List;

public class FormFilterView extends FrameLayout implements View.OnClickListener {

  @BindView(R.id.all_forms)
  TextView allForms;
  @BindView(R.id.your_forms)
  TextView yourForms;
  @BindView(R.id.draft_forms)
  TextView draftForms;
  @BindView(R.id.submission_forms)
  TextView submissionForms;
  @BindView(R.id.form_filter_view)
  RelativeLayout formFilterView;
  private OnFormFilterClickedListener onFormFilterClickedListener;
  /**
   * The four filter buttons in display-independent order, walked by setActiveFilter to restyle
   * each one.
   */
  private List<TextView> buttons;

  public FormFilterView(Context context) {
    this(context, null);
  }

  public FormFilterView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FormFilterView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    this.init(context, attrs, defStyleAttr);
  }


  private void init(Context context, AttributeSet attrs, int defStyle) {
    // Inflating with attachToRoot true puts the layout inside this view, so binding to it fills
    // the fields above.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.form_filter_view, this, true);
    ButterKnife.bind(this, view);
    buttons = new ArrayList<>();
    buttons.add(allForms);
    buttons.add(yourForms);
    buttons.add(draftForms);
    buttons.add(submissionForms);
    for (TextView button : buttons) {
      button.setOnClickListener(this);
    }
    setActiveFilter(R.id.all_forms);
  }

  @Override
  public void onClick(View view) {
    setActiveFilter(view.getId());
    // The listener is called without a null check, so setOnFormFilterClickedListener must run
    // before the first click.
    onFormFilterClickedListener.onFilterOptionClicked(view.getId());
  }

  /**
   * The button whose id matches gets the regular font, primary color and theme styling; all others
   * get the light font and secondary color, and an unknown id leaves every button unhighlighted.
   */
  private void setActiveFilter(int btnId) {
    for (TextView button : buttons) {
      if (button.getId() == btnId) {
        button.setTypeface(FontCache.get("Roboto-Regular.ttf", getContext()));
        button.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        Theme.configureTextView(getContext(), button);
      } else {
        button.setTypeface(FontCache.get("Roboto-Light.ttf", getContext()));
        button.setTextColor(
            ContextCompat.getColor(getContext(), R.color.list_item_secondary_text_color));
      }
    }
  }

  /**
   * Restores the all-forms highlight without notifying the listener.
   */
  public void reset() {
    setActiveFilter(R.id.all_forms);
  }

  public void setOnFormFilterClickedListener(
      OnFormFilterClickedListener onFormFilterClickedListener) {
    this.onFormFilterClickedListener = onFormFilterClickedListener;
  }
}
