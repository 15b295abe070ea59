/*
 * Connects SettingsActivity's view fields to the views in its layout and sets up click handling
 * for the authenticate and save views. The constructor looks up each view by id and fails if a
 * required view is missing or has the wrong type. It also installs debounced listeners that call
 * startAuthActivity and saveSettings. unbind reverses this: it clears every field and detaches
 * both listeners, and it can run only once.
 */
package group.cottrell.android.forms.presentation.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import group.cottrell.android.forms.R;

public class SettingsActivity_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a second unbind call is detected.
     */
    private SettingsActivity target;

    /**
     * Held only so that unbind can remove their click listeners.
     */
    private View authenticateWebClientView;
    private View saveView;

    @UiThread
    public SettingsActivity_ViewBinding(SettingsActivity target) {
        // With no explicit root, views are looked up in the activity window's decor view. The
        // content view must therefore already be set, as SettingsActivity does before calling
        // ButterKnife.bind.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public SettingsActivity_ViewBinding(final SettingsActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws when the id is absent from source or the view is not of
        // the given class. The quoted text names the field in that error.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
        target.organization = Utils.findRequiredViewAsType(source, R.id.organization, "field 'organization'", TextView.class);
        target.orgId = Utils.findRequiredViewAsType(source, R.id.org_id, "field 'orgId'", TextView.class);
        target.name = Utils.findRequiredViewAsType(source, R.id.name, "field 'name'", TextView.class);
        target.privateUrl = Utils.findRequiredViewAsType(source, R.id.private_url, "field 'privateUrl'", EditText.class);
        target.submissionLimit = Utils.findRequiredViewAsType(source, R.id.submission_limit, "field 'submissionLimit'", EditText.class);
        target.export = Utils.findRequiredViewAsType(source, R.id.export, "field 'export'", TextView.class);
        target.formsDataExplorer = Utils.findRequiredViewAsType(source, R.id.forms_data_explorer, "field 'formsDataExplorer'", LinearLayout.class);
        target.saveImageGallerySwitch = Utils.findRequiredViewAsType(source, R.id.save_image_gallery_switch, "field 'saveImageGallerySwitch'", SwitchCompat.class);
        target.enableStackedLayoutSwitch = Utils.findRequiredViewAsType(source, R.id.enable_stacked_layout_switch, "field 'enableStackedLayoutSwitch'", SwitchCompat.class);
        target.stackedModeLayout = Utils.findRequiredViewAsType(source, R.id.stacked_mode_layout, "field 'stackedModeLayout'", LinearLayout.class);

        // One lookup serves both the field and the click listener, so the error text names both.
        View view = Utils.findRequiredView(source, R.id.authenticate_web_client, "field 'authenticateWebClient' and method 'startAuthActivity'");
        target.authenticateWebClient = Utils.castView(view, R.id.authenticate_web_client, "field 'authenticateWebClient'", RelativeLayout.class);

        authenticateWebClientView = view;

        // DebouncingOnClickListener ignores further clicks that arrive in quick succession, so a
        // double tap starts one auth flow, not two.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.startAuthActivity();
            }
        });

        target.detailedLogging = Utils.findRequiredViewAsType(source, R.id.detailed_logging, "field 'detailedLogging'", SwitchCompat.class);
        target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'appVersion'", TextView.class);

        view = Utils.findRequiredView(source, R.id.save, "field 'save' and method 'saveSettings'");
        target.save = Utils.castView(view, R.id.save, "field 'save'", FloatingActionButton.class);

        saveView = view;
        
        // The same debouncing stops a double tap from running saveSettings twice, which would save
        // and finish twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.saveSettings();
            }
        });

        target.coordinator = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'coordinator'", CoordinatorLayout.class);
        target.logOut = Utils.findRequiredViewAsType(source, R.id.log_out, "field 'logOut'", LinearLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        SettingsActivity target = this.target;
        // A second call finds target already null and throws instead of clearing again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.toolbar = null;
        target.organization = null;
        target.orgId = null;
        target.name = null;
        target.privateUrl = null;
        target.submissionLimit = null;
        target.export = null;
        target.formsDataExplorer = null;
        target.saveImageGallerySwitch = null;
        target.enableStackedLayoutSwitch = null;
        target.stackedModeLayout = null;
        target.authenticateWebClient = null;
        target.detailedLogging = null;
        target.appVersion = null;
        target.save = null;
        target.coordinator = null;
        target.logOut = null;

        // Removing the listeners drops the anonymous listeners' references to the activity.
        authenticateWebClientView.setOnClickListener(null);
        authenticateWebClientView = null;

        saveView.setOnClickListener(null);
        saveView = null;
    }
}
