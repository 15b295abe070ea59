/*
 * A horizontal pair of MapModeToggleButton views, inflated from a layout, that acts as a two-way
 * switch with the map button selected at creation. Each click goes through select, which moves the
 * selection to the tapped button and reports whether anything changed. The listener hears only of
 * real switches, never of a repeated tap on the button already selected.
 */
package group.cottrell.android.forms.presentation.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import group.cottrell.android.forms.R;

/**
 * Two-button switch between the map and the satellite view of a map. The map button starts
 * selected; picking the other button selects it and tells the listener.
 */
public class ToggleView extends LinearLayout {

  /**
   * Each callback fires after the selection has already moved to that button.
   */
  public interface ToggleListener {
    void onMapModeSelected();

    void onSatelliteModeSelected();
  }

  private MapModeToggleButton mapButton;
  private MapModeToggleButton satelliteButton;
  /**
   * May stay null; both click handlers check it, so clicks before a listener is set still switch
   * the buttons silently.
   */
  private ToggleListener listener;

  public ToggleView(Context context) {
    super(context);
    init(context);
  }

  public ToggleView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public ToggleView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  /**
   * Shared by all three constructors; the inflate must come before the lookups, since both buttons
   * live in the inflated layout.
   */
  private void init(Context context) {
    setOrientation(HORIZONTAL);
    LayoutInflater.from(context).inflate(R.layout.toggle_view, this, true);
    mapButton = (MapModeToggleButton) findViewById(R.id.map_mode_button);
    satelliteButton = (MapModeToggleButton) findViewById(R.id.satellite_mode_button);
    // Only the map button is set here; the satellite button keeps whatever selected state the
    // layout gives it.
    mapButton.setSelected(true);

    mapButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // select runs first, so the buttons flip even when no listener is set.
        if (select(mapButton, satelliteButton) && listener != null) {
          listener.onMapModeSelected();
        }
      }
    });
    satelliteButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (select(satelliteButton, mapButton) && listener != null) {
          listener.onSatelliteModeSelected();
        }
      }
    });
  }

  /**
   * Replaces any earlier listener; passing null stops the callbacks.
   */
  public void setToggleModeListener(ToggleListener listener) {
    this.listener = listener;
  }

  /**
   * @return true if the mode changed
   */
  private boolean select(View chosen, View other) {
    // A tap on the selected button returns false. For example, tapping map at start leaves map
    // selected and sends no callback.
    if (chosen.isSelected()) {
      return false;
    }
    chosen.setSelected(true);
    other.setSelected(false);
    return true;
  }
}
