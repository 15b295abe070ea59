/*
 * Supplies the AppIntro indicator as a centred horizontal LinearLayout of oval dots built in code.
 * newInstance must run first, since it stores the context and creates the layout that initialize
 * fills. initialize rebuilds the dots for the slide count and selects the first one. Each colour
 * change repaints all dots through selectPosition, using the stored current position.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.github.paolorotolo.appintro.IndicatorController;

import group.cottrell.android.forms.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Row of dots under the intro slides, one per slide, with the current one highlighted. The dots
 * are dark, so they show on the intro's white slides.
 */
public class CustomIndicatorController implements IndicatorController {

  private static final int DOT_SIZE_DP = 8;
  private static final int DOT_MARGIN_DP = 4;

  /**
   * Defaults that apply until a colour setter is called.
   */
  private int selectedColor = Color.parseColor("#2d2d2d");
  private int unselectedColor = Color.parseColor("#c2c2c2");
  private int currentPosition;
  private Context context;
  private LinearLayout dotLayout;
  private final List<View> dots = new ArrayList<>();

  @Override
  public View newInstance(Context context) {
    this.context = context;
    dotLayout = new LinearLayout(context);
    dotLayout.setOrientation(LinearLayout.HORIZONTAL);
    dotLayout.setGravity(Gravity.CENTER);
    return dotLayout;
  }

  @Override
  public void initialize(int slideCount) {
    // Clearing both the list and the layout keeps a repeated call from leaving dots of the
    // previous slide count.
    dots.clear();
    dotLayout.removeAllViews();
    int size = Utils.dpToPx(DOT_SIZE_DP, context);
    int margin = Utils.dpToPx(DOT_MARGIN_DP, context);
    for (int i = 0; i < slideCount; i++) {
      View dot = new View(context);
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.OVAL);
      // Each dot gets its own GradientDrawable, so one dot can be recoloured alone; selectPosition
      // casts the background back to this type.
      dot.setBackground(shape);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
      params.setMargins(margin, 0, margin, 0);
      dotLayout.addView(dot, params);
      dots.add(dot);
    }
    selectPosition(0);
  }

  @Override
  public void selectPosition(int index) {
    currentPosition = index;
    // An index outside 0..dots.size()-1 leaves every dot in the unselected colour.
    for (int i = 0; i < dots.size(); i++) {
      ((GradientDrawable) dots.get(i).getBackground())
          .setColor(i == index ? selectedColor : unselectedColor);
    }
  }

  @Override
  public void setSelectedIndicatorColor(int color) {
    selectedColor = color;
    selectPosition(currentPosition);
  }

  @Override
  public void setUnselectedIndicatorColor(int color) {
    unselectedColor = color;
    selectPosition(currentPosition);
  }
}
