/*
 * Connects LocationQuestionController's annotated view fields to the views of an inflated layout,
 * and disconnects them again. ButterKnife.bind creates this class. The constructor looks up each
 * id in the source view, checks its type and assigns it to the controller's package-private field.
 * unbind later nulls every one of those fields and its own target, so each binding can be undone
 * once.
 */
package group.cottrell.android.forms.controllers;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.gms.maps.MapView;
import com.mikepenz.iconics.view.IconicsImageView;

import group.cottrell.android.forms.R;
import group.cottrell.android.forms.presentation.views.MapGridView;

public class LocationQuestionController_ViewBinding implements Unbinder {
    /**
     * Null after unbind; this is what makes a second unbind fail.
     */
    private LocationQuestionController target;

    @UiThread
    public LocationQuestionController_ViewBinding(LocationQuestionController target, View source) {
        this.target = target;

        // Each lookup fails with an error naming the field in the string argument when the id is
        // missing or the view has another type, so the layout must contain all of these ids.
        target.icon = Utils.findRequiredViewAsType(source, R.id.icon, "field 'icon'", IconicsImageView.class);
        target.description = Utils.findRequiredViewAsType(source, R.id.description, "field 'description'", TextView.class);
        target.location = Utils.findRequiredViewAsType(source, R.id.location, "field 'location'", LinearLayout.class);
        target.mapLayout = Utils.findRequiredViewAsType(source, R.id.map_layout, "field 'mapLayout'", RelativeLayout.class);
        target.mapView = Utils.findRequiredViewAsType(source, R.id.map_view, "field 'mapView'", MapView.class);
        target.progressCircle = Utils.findRequiredViewAsType(source, R.id.progress_circle, "field 'progressCircle'", ProgressBar.class);
        target.mapContainer = Utils.findRequiredViewAsType(source, R.id.map_container, "field 'mapContainer'", RelativeLayout.class);
        target.closeButton = Utils.findRequiredViewAsType(source, R.id.close_button, "field 'closeButton'", IconicsImageView.class);
        target.latitude = Utils.findRequiredViewAsType(source, R.id.latitude, "field 'latitude'", TextView.class);
        target.longitude = Utils.findRequiredViewAsType(source, R.id.longitude, "field 'longitude'", TextView.class);
        target.accuracy = Utils.findRequiredViewAsType(source, R.id.accuracy, "field 'accuracy'", TextView.class);
        target.arrow = Utils.findRequiredViewAsType(source, R.id.arrow, "field 'arrow'", ImageView.class);
        target.mapPreview = Utils.findRequiredViewAsType(source, R.id.map_preview, "field 'mapPreview'", MapGridView.class);
        target.fetchingLocation = Utils.findRequiredViewAsType(source, R.id.fetching_location, "field 'fetchingLocation'", RelativeLayout.class);
        target.locationError = Utils.findRequiredViewAsType(source, R.id.location_error, "field 'locationError'", RelativeLayout.class);
        target.locationDetails = Utils.findRequiredViewAsType(source, R.id.location_details, "field 'locationDetails'", LinearLayout.class);
        target.locationStatus = Utils.findRequiredViewAsType(source, R.id.location_status, "field 'locationStatus'", LinearLayout.class);
        target.locationIconLayout = Utils.findRequiredViewAsType(source, R.id.location_icon_layout, "field 'locationIconLayout'", RelativeLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        LocationQuestionController target = this.target;
        // Clearing target first makes a repeated unbind throw instead of silently nulling fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the fields releases the views so the controller no longer holds the old layout;
        // code that runs after this must tolerate nulls.
        target.icon = null;
        target.description = null;
        target.location = null;
        target.mapLayout = null;
        target.mapView = null;
        target.progressCircle = null;
        target.mapContainer = null;
        target.closeButton = null;
        target.latitude = null;
        target.longitude = null;
        target.accuracy = null;
        target.arrow = null;
        target.mapPreview = null;
        target.fetchingLocation = null;
        target.locationError = null;
        target.locationDetails = null;
        target.locationStatus = null;
        target.locationIconLayout = null;
    }
}
