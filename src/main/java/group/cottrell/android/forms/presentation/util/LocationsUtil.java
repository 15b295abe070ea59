/*
 * Requests fine and coarse location permission through Dexter and, once both are granted, starts
 * the Locator with the requesting activity. A single per-install flag kept by the Once library
 * lets the location explanation dialog appear once, from whichever callback reaches it first.
 * After that, rationale requests go straight on to the system prompt and denials pass silently.
 */
package group.cottrell.android.forms.presentation.util;

import android.Manifest;
import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import group.cottrell.android.forms.Locator;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.util.Utils;

import java.util.List;

import jonathanfinerty.once.Once;

public class LocationsUtil {

    /**
     * Holds the activity passed to runLocator until its permission check returns. Locator starts
     * with the activity captured by the listener.
     */
    private static Activity context;

    /**
     * Once key shared by both callbacks, so marking it in either one suppresses the dialog in the
     * other.
     */
    private final static String LOCATION_RATIONALE = "DEVICE_MAGIC_LOCATION_RATIONALE";

    public static void runLocator(Activity activity){
        // Overwrites any activity remembered by an earlier call that is still waiting for its
        // result.
        LocationsUtil.context = activity;
        Dexter.withActivity(activity)
                .withPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                )
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Clears the static reference only if no later call has replaced it, so a
                        // newer pending request keeps its activity.
                        if (context == activity) {
                            context = null;
                        }
                        // areAllPermissionsGranted is true only when both fine and coarse access
                        // are granted. One without the other counts as a denial, and the Locator
                        // is not started.
                        if (!report.areAllPermissionsGranted()) {
                            // the explanation is shown only once per install
                            if (!Once.beenDone(Once.THIS_APP_INSTALL, LOCATION_RATIONALE)){

                                // The OK button only dismisses the dialog; nothing is requested
                                // again after a denial.
                                Utils.getBuilder(activity)
                                        .setTitle("Location Access")
                                        .setMessage("Forms needs to access your location to answer questions that include location information.")
                                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {})
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                // Marked as soon as the dialog is shown, not when it is dismissed.
                                Once.markDone(LOCATION_RATIONALE);
                            }
                        }
                        else{
                            Locator.start(activity);
                        }
                    }
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Dexter waits on the token. The request resumes only when
                        // continuePermissionRequest is called, here from the Yes button or at once
                        // when the explanation has already been shown.
                        if (!Once.beenDone(Once.THIS_APP_INSTALL, LOCATION_RATIONALE)) {
                            // A 20 dp crosshairs icon, tinted with the primary colour, stands in
                            // for the stock alert icon used in the denial dialog.
                            Drawable crosshairs = new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_crosshairs_gps)
                                    .colorRes(R.color.color_primary)
                                    .sizeDp(20);

                            Utils.getBuilder(activity)
                                    .setTitle("Location Access")
                                    .setMessage("Forms needs to access your location to answer questions that include location information.")
                                    .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> token.continuePermissionRequest())
                                    .setIcon(crosshairs)
                                    .show();
                            Once.markDone(LOCATION_RATIONALE);
                        }
                        else{
                            token.continuePermissionRequest();
                        }
                    }
                }).check();

    }
}
