/*
 * Shows and edits the app settings: operator and organization details, a private server URL, the
 * submission history day limit, and switches for diagnostics logging, saving images to the gallery
 * and, on tablets only, a stacked layout. onCreate fills the views from FormsApplication and
 * SubmissionHistoryCache before it attaches the switch listeners, so the three Boolean fields stay
 * null until the user toggles a switch. Edits stay in the views and those fields. They are written
 * back only by saveAndFinish, which runs from the save button or the back-press dialog. isDirty
 * compares the edits with the stored values to decide whether leaving needs confirmation. The
 * screen also starts a background data export, the leave-organization flow and web client
 * authentication.
 */
package group.cottrell.android.forms.presentation.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.ApplicationState;
import group.cottrell.android.forms.FormsApplication;
import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.DataExporter;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.util.PermissionsRequest;
import group.cottrell.android.forms.presentation.util.SnackBarFactory;
import group.cottrell.android.forms.util.SubmissionHistoryCache;
import group.cottrell.android.forms.util.Utils;

import java.io.File;

public class SettingsActivity extends BaseCompatActivity {
    @BindView(R.id.org_id)
    TextView orgId;
    @BindView(R.id.organization)
    TextView organization;
    @BindView(R.id.name)
    TextView name;
    @BindView(R.id.private_url)
    EditText privateUrl;
    @BindView(R.id.submission_limit)
    EditText submissionLimit;
    @BindView(R.id.detailed_logging)
    SwitchCompat detailedLogging;
    @BindView(R.id.save_image_gallery_switch)
    SwitchCompat saveImageGallerySwitch;
    @BindView(R.id.authenticate_web_client)
    RelativeLayout authenticateWebClient;
    @BindView(R.id.save)
    FloatingActionButton save;
    @BindView(R.id.coordinator)
    CoordinatorLayout coordinator;
    @BindView(R.id.log_out)
    LinearLayout logOut;
    @BindView(R.id.export)
    TextView export;
    @BindView(R.id.forms_data_explorer)
    LinearLayout formsDataExplorer;
    @BindView(R.id.stacked_mode_layout)
    LinearLayout stackedModeLayout;
    @BindView(R.id.enable_stacked_layout_switch)
    SwitchCompat enableStackedLayoutSwitch;

    /**
     * Second reference to the bound privateUrl view; the URL is read and written through this
     * name.
     */
    EditText privateUrlEditText;
    /**
     * Pending switch values, where null means the switch has not been toggled since onCreate. A
     * non-null value is what saveAndFinish writes, even if the user toggled the switch back to
     * where it started.
     */
    Boolean diagnosticsLoggingSetting;
    Boolean saveImageInGallerySetting;
    Boolean enableStackedLayoutSetting;
    private SubmissionHistoryCache submissionHistoryCache;
    @BindView(R.id.app_version)
    TextView appVersion;
    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings_activity_title);
        setContentView(R.layout.settings);
        ButterKnife.bind(this);
        setToolbar(toolbar);
        // Created before the setup calls below because configureSubmissionHistoryLimitField reads
        // the stored limit from it.
        submissionHistoryCache = new SubmissionHistoryCache(this);

        save.setImageDrawable(new IconicsDrawable(this, CommunityMaterial.Icon.cmd_content_save).colorRes(android.R.color.white).sizeDp(18));

        privateUrlEditText = privateUrl;
        privateUrlEditText.setHint("Enter Private URL here");
        // The switches are filled here, before their checked-change listeners are attached below,
        // so setting them from stored values does not mark them as changed.
        setupDiagnosticsSwitch();
        setupSaveImageGallerySwitch();
        setupStackedLayoutEnabledSwitch();
        setupOrganizationFields();
        configureSubmissionHistoryLimitField();
        setupAppVersion();

        logOut.setOnClickListener(view -> SettingsActivity.this.leaveOrganization());
        formsDataExplorer.setOnClickListener(v -> launchDataExporter());

        // Each toggle stores the new state, which makes the matching dirty check true from then
        // on.
        detailedLogging.setOnCheckedChangeListener((compoundButton, b) -> diagnosticsLoggingSetting = b);
        saveImageGallerySwitch.setOnCheckedChangeListener((compoundButton, b) -> saveImageInGallerySetting = b);
        enableStackedLayoutSwitch.setOnCheckedChangeListener((compoundButton, b) -> enableStackedLayoutSetting = b);
    }

    private void configureSubmissionHistoryLimitField() {
        // The numeric keyboard limits input to digits, but text too large for an int is still
        // possible and is handled in getUiSubmissionHistoryLimit.
        submissionLimit.setInputType(InputType.TYPE_CLASS_NUMBER);
        int limit = submissionHistoryCache.getSubmissionHistoryDaysLimit();
        submissionLimit.setText(String.valueOf(limit));
        submissionLimit.setHint(getString(R.string.settings_submission_history));
    }

    private void setupAppVersion() {
        try {
            // Flag 0 asks for no extra package details, since only versionName is used. If the
            // lookup fails, the error is logged and the version view keeps its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion.setText(pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            FormsLog.logErrorLocally(SettingsActivity.class.getName(), "setupAppVersion", e);
        }
    }

    private void setupOrganizationFields() {
        name.setText(FormsApplication.getOperatorName());
        organization.setText(FormsApplication.getOrgName());
        orgId.setText(FormsApplication.getOrgKey());
        privateUrl.setHint(getString(R.string.settings_private_server_url));
        // This local String shadows the privateUrl field, so the next line has to go through
        // privateUrlEditText. A null stored URL is shown as empty, the same way
        // isPrivateServerUrlDirty treats null.
        String privateUrl = FormsApplication.getPrivateServerUrl();
        privateUrlEditText.setText(privateUrl == null ? "" : privateUrl);
    }

    private void setupDiagnosticsSwitch() {
        // A pending value takes priority over the stored one. During onCreate it is always null,
        // so the stored setting is shown.
        boolean checked = diagnosticsLoggingSetting != null ? diagnosticsLoggingSetting.booleanValue() : FormsApplication.isDiagnosticsLoggingOn();
        detailedLogging.setChecked(checked);
    }

    private void setupSaveImageGallerySwitch() {
        boolean checked =
                saveImageInGallerySetting != null ?
                        saveImageInGallerySetting.booleanValue() : FormsApplication.isSaveImageInGalleryOn();
        saveImageGallerySwitch.setChecked(checked);
    }

    private void setupStackedLayoutEnabledSwitch() {
        // On non-tablets the row is hidden and the switch can't be toggled, so
        // enableStackedLayoutSetting stays null and nothing is saved for it.
        if (!Utils.isTablet(this)) {
            stackedModeLayout.setVisibility(View.GONE);
        } else {
            boolean checked =
                enableStackedLayoutSetting != null ?
                        enableStackedLayoutSetting.booleanValue() : FormsApplication.isStackedLayoutEnabled();
            enableStackedLayoutSwitch.setChecked(checked);
        }
    }

    @OnClick(R.id.save)
    public void saveSettings() {
        saveAndFinish();
    }

    @Override
    public void onBackPressed() {
        // If nothing changed, back just closes the screen. Otherwise the dialog offers discard
        // (close without saving), save (persist, then close) or cancel (an empty handler, so the
        // user stays on the screen).
        if (!isDirty()) {
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.settings_discard_confirm_title);
            builder.setMessage(R.string.settings_discard_confirm_message);
            builder.setPositiveButton(R.string.settings_discard, (dialog1, which) -> finish());
            builder.setNeutralButton(R.string.settings_save, (dialog1, which) -> saveAndFinish());
            builder.setNegativeButton(R.string.settings_cancel, (dialog1, which) -> {
            });
            builder.show();
        }
    }

    private boolean isDirty() {
        // True when any single setting counts as changed. The Boolean settings count once toggled,
        // while the URL and the limit are compared with their stored values.
        return isDiagnosticsLoggingDirty()
                || isSaveImageInGalleryDirty()
                || isPrivateServerUrlDirty()
                || isSubmissionHistoryLimitDirty()
                || isEnableStackedLayoutDirty();
    }

    private boolean isDiagnosticsLoggingDirty() {
        return diagnosticsLoggingSetting != null;
    }

    private boolean isSaveImageInGalleryDirty() {
        return saveImageInGallerySetting != null;
    }

    private boolean isEnableStackedLayoutDirty() {
        return enableStackedLayoutSetting != null;
    }

    private boolean isPrivateServerUrlDirty() {
        String currentUrl = FormsApplication.getPrivateServerUrl();
        if (currentUrl == null) {
            currentUrl = "";
        }

        // The comparison ignores case, so a stored "ABC" and a typed "abc" count as unchanged and
        // the typed form is not saved.
        return !currentUrl.equalsIgnoreCase(getUiPrivateUrl());
    }

    /**
     * Each setting is written only when its dirty check holds, so untouched settings keep their
     * stored values. The activity finishes even when nothing was written.
     */
    private void saveAndFinish() {
        if (isDiagnosticsLoggingDirty()) {
            // Unboxing is safe here because the dirty check just confirmed the field is non-null.
            if (diagnosticsLoggingSetting) {
                FormsApplication.enableDiagnosticsLogging();
            } else {
                FormsApplication.disableDiagnosticsLogging();
            }
        }
        if (isSaveImageInGalleryDirty()) {
            FormsApplication.saveImageImagesInGallery(saveImageInGallerySetting);
        }
        if (isEnableStackedLayoutDirty()) {
            FormsApplication.setStackLayoutEnabled(enableStackedLayoutSetting);
        }
        if (isPrivateServerUrlDirty()) {
            FormsApplication.setServerUrl(getUiPrivateUrl());
        }
        if (isSubmissionHistoryLimitDirty()) {
            submissionHistoryCache.setSubmissionHistoryDaysLimit(getUiSubmissionHistoryLimit());
        }
        finish();
    }

    private boolean isSubmissionHistoryLimitDirty() {
        int currentLimit = submissionHistoryCache.getSubmissionHistoryDaysLimit();
        // Example: a stored 30 and a field of "30" give false. An empty field yields -1, so unless
        // -1 is already stored, the limit counts as changed and -1 is saved.
        return (currentLimit != getUiSubmissionHistoryLimit());
    }

    private String getUiPrivateUrl() {
        Editable url = privateUrlEditText.getText();
        // Missing or empty text becomes "", the same value a null stored URL maps to. Any other
        // text is trimmed before it is compared or saved.
        return url == null || url.length() <= 0 ? "" : url.toString().trim();
    }

    private int getUiSubmissionHistoryLimit() {
        Editable limitText = submissionLimit.getText();
        // Empty text maps to -1, not to the stored limit.
        if (limitText == null || limitText.length() <= 0) {
            return -1;
        }
        try {
            return Integer.parseInt(limitText.toString());
        } catch (NumberFormatException e) {
            // Text that does not fit an int keeps the stored limit, so nothing new is saved.
            return submissionHistoryCache.getSubmissionHistoryDaysLimit();
        }
    }

    private void launchDataExporter() {
        // The export runs only through the callback passed to PermissionsRequest together with the
        // storage rationale text.
        PermissionsRequest.withExternalStorageAccess(this, getString(R.string.settings_export_data_file_permissions_rationale), this::runDataExporter);
    }

    private void runDataExporter() {
        // Disabled while an export runs so it cannot be started twice. Only exportSuccessful and
        // exportFailed enable it again; progress messages leave it disabled.
        formsDataExplorer.setEnabled(false);
        Toast.makeText(this, R.string.settings_export_data_started_description, Toast.LENGTH_SHORT).show();
        // DataExporter.start runs on a new thread. Each listener callback posts its UI work back
        // through BaseActivity.queueOnUiThread, because Android views may only be touched on the
        // UI thread.
        new Thread(() -> {
            DataExporter.start(getApplication(), new DataExporter.Listener() {
                @Override
                public void exportProgressed(String message) {
                    BaseActivity.queueOnUiThread(() -> Toast.makeText(SettingsActivity.this, message, Toast.LENGTH_SHORT).show());
                }

                @Override
                public void exportSuccessful(File zipFile) {
                    BaseActivity.queueOnUiThread(() -> exportedSucceeded(zipFile));
                }

                @Override
                public void exportFailed(String error) {
                    BaseActivity.queueOnUiThread(() -> {
                        formsDataExplorer.setEnabled(true);
                        SnackBarFactory.createSnackbar(SettingsActivity.this, coordinator, error).show();
                    });
                }
            });
        }).start();
    }

    private void exportedSucceeded(File zipFile) {
        formsDataExplorer.setEnabled(true);
        // Reports the file together with its parent folder. For example, a zip at
        // /storage/Forms/export.zip is shown as "Forms/export.zip", and a file with no parent is
        // shown by its name alone.
        String filename = zipFile.getName();
        File parent = zipFile.getParentFile();
        if (parent != null) {
            filename = parent.getName() + File.separator + filename;
        }

        CharSequence description = getResources().getText(R.string.settings_export_data_succeeded_description);
        // The resource text is used as a format string, with the file name as its single argument.
        Toast.makeText(this, String.format(description.toString(), filename), Toast.LENGTH_LONG).show();
    }

    public void cancelAssignment() {
        // Clears the local submission history before it switches the application state. It then
        // starts BaseActivity with CLEAR_TOP and NEW_TASK, so that if a BaseActivity is already in
        // the task, the activities above it are closed.
        new SubmissionHistoryCache(this).clear();
        FormsApplication.updateState(ApplicationState.CANCEL_ASSIGMENT);
        Intent intent = new Intent(this, BaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void leaveOrganization() {
        // Asks before leaving. Only the positive button calls cancelAssignment; the negative
        // button does nothing.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.form_list_leave_org_confirm_title);
        builder.setMessage(R.string.form_list_leave_org_confirm_message);
        builder.setPositiveButton(R.string.form_list_leave_org_confirm_button, (dialog1, which) -> SettingsActivity.this.cancelAssignment());
        builder.setNegativeButton(R.string.form_list_leave_org_cancel_button, (dialog1, which) -> {
        });
        builder.show();
    }

    @OnClick(R.id.authenticate_web_client)
    public void startAuthActivity() {
        // WebAuthActivity is started from the callback given to withCameraAccess, and the
        // rationale text is the one from the barcode controller strings.
        PermissionsRequest.withCameraAccess(this, getString(R.string.barcode_controller_camera_permissions_rationale), () -> {
            Intent intent = new Intent(this, WebAuthActivity.class);
            startActivity(intent);
        });
    }

    public void updateTheme() {
        Theme.configureFab(this, save);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Styles the save button again each time the screen returns to the foreground, not only
        // when it is created.
        updateTheme();
    }
}
