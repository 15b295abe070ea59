/*
 * Copies nine views of MainActivity's layout into its fields, found by id under a root view, and
 * clears all nine on unbind. The single-argument constructor searches the window's decor view,
 * which holds the whole window. Unbind can run only once and throws on a second call. No listeners
 * are attached, so unbinding only drops field references.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.roughike.bottombar.BottomBar;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.FormFilterView;

/**
 * Binds the bottom bar, toolbar, navigation header, filter and content views of MainActivity.
 * Every id is required; a missing or mistyped view throws with the field named.
 */
public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run, and that null is what marks the bindings as cleared.
   */
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Needs setContentView to have run first, or the required lookups below throw.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.bottomBar = Utils.findRequiredViewAsType(source, R.id.bottomBar, "field 'bottomBar'", BottomBar.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.navParentLayout = Utils.findRequiredViewAsType(source, R.id.nav_parent_layout, "field 'navParentLayout'", LinearLayout.class);
    // FormFilterView is an app view, and the lookup checks the type, so a layout that declares
    // another class at form_filter fails here.
    target.formFilter = Utils.findRequiredViewAsType(source, R.id.form_filter, "field 'formFilter'", FormFilterView.class);
    target.logo = Utils.findRequiredViewAsType(source, R.id.logo, "field 'logo'", ImageView.class);
    target.company = Utils.findRequiredViewAsType(source, R.id.company, "field 'company'", TextView.class);
    target.settingsIcon = Utils.findRequiredViewAsType(source, R.id.settings_icon, "field 'settingsIcon'", ImageView.class);
    target.mainContent = Utils.findRequiredViewAsType(source, R.id.main_content, "field 'mainContent'", FrameLayout.class);
    target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // After this the activity's fields read null, so code that touches them after unbind sees null
    // views.
    target.bottomBar = null;
    target.toolbar = null;
    target.navParentLayout = null;
    target.formFilter = null;
    target.logo = null;
    target.company = null;
    target.settingsIcon = null;
    target.mainContent = null;
    target.coordinator = null;
  }
}
