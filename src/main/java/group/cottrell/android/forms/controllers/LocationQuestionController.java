/*
 * Lets a form question capture the device's position and show it as coordinates and a small map.
 * createView inflates and binds the layout, then wires a tap on the location row, and optionally
 * one automatic attempt, through a permission check into requestLocation. Fixes arrive through the
 * LocationListener callbacks: the first one is stored in the answer and updates stop. Answer
 * changes redraw through answerChanged and updateViews on the UI thread. locationManager and
 * locationProvider are shared state that is non-null only while a request is active, and
 * updateViews redraws only when none is active.
 */
package group.cottrell.android.forms.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.Locator;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.answers.Answer;
import group.cottrell.android.forms.data.answers.LocationAnswer;
import group.cottrell.android.forms.presentation.Theme;
import group.cottrell.android.forms.presentation.activities.BaseActivity;
import group.cottrell.android.forms.presentation.activities.FormTrackingActivity;
import group.cottrell.android.forms.presentation.activities.LocationViewActivity;
import group.cottrell.android.forms.presentation.listeners.EventListener;
import group.cottrell.android.forms.presentation.views.MapGridView;
import group.cottrell.android.forms.util.Utils;

import java.util.List;

/**
 * Registers itself both as the LocationManager listener and as the MapView's ready callback, so
 * one instance holds the request state and the rendered answer.
 */
public class LocationQuestionController extends QuestionController implements LocationListener, OnMapReadyCallback {
    private final static String KEY_MAP_SAVED_STATE = "LocationQuestionController.MapState";

    /**
     * Set by requestLocation and cleared by cancelLocationRequest; being non-null is what marks a
     * request as in progress for updateViews, onStatusChanged and requestLocation.
     */
    @Nullable
    private LocationManager locationManager;
    /**
     * The provider actually requested, with GPS preferred over network; callbacks about any other
     * provider are ignored.
     */
    @Nullable
    private String locationProvider;
    @NonNull
    private LocationAnswer answer;
    /**
     * Copied from the question so it can be cleared after the first createView, which stops a
     * recreated view from starting another automatic request.
     */
    private boolean autoResolve;

    @BindView(R.id.icon)
    IconicsImageView icon;
    @BindView(R.id.description)
    TextView description;
    @BindView(R.id.location)
    LinearLayout location;
    @BindView(R.id.map_layout)
    RelativeLayout mapLayout;
    @BindView(R.id.map_view)
    MapView mapView;
    @BindView(R.id.progress_circle)
    ProgressBar progressCircle;
    @BindView(R.id.map_container)
    RelativeLayout mapContainer;
    @BindView(R.id.close_button)
    IconicsImageView closeButton;
    @BindView(R.id.latitude)
    TextView latitude;
    @BindView(R.id.longitude)
    TextView longitude;
    @BindView(R.id.accuracy)
    TextView accuracy;
    @BindView(R.id.arrow)
    ImageView arrow;
    @BindView(R.id.map_preview)
    MapGridView mapPreview;
    @BindView(R.id.fetching_location)
    RelativeLayout fetchingLocation;
    @BindView(R.id.location_error)
    RelativeLayout locationError;
    @BindView(R.id.location_details)
    LinearLayout locationDetails;
    @BindView(R.id.location_status)
    LinearLayout locationStatus;
    @BindView(R.id.location_icon_layout)
    RelativeLayout locationIconLayout;

    /**
     * Keeps the typed answer as well as passing it to the base class, so getAnswer can return
     * LocationAnswer without casting.
     */
    public LocationQuestionController(@NonNull LocationAnswer answer) {
        super(answer);
        this.answer = answer;
        this.autoResolve = answer.getQuestion().autoResolve();
    }

    /**
     * Cancelling here removes this controller as a listener, so the LocationManager no longer
     * calls back into a destroyed controller.
     */
    @CallSuper
    @Override
    public void destroy() {
        super.destroy();
        cancelLocationRequest();
    }

    @Override
    public void answerChanged(@NonNull Answer a) {
        // Changes may be reported off the UI thread, for example from onLocationChanged, so the
        // redraw is queued; it is skipped until a view exists.
        BaseActivity.queueOnUiThread(() -> {
            if (view != null) {
                updateViews();
            }
        });
    }

    @NonNull
    @Override
    public LocationAnswer getAnswer() {
        return answer;
    }

    @Override
    public View createView(@Nullable FormTrackingActivity activity) {
        // An activity is required because inflation, the permission dialogs and the
        // LocationManager all come from it.
        Utils.assertTrue(activity != null);
        View answerView = View.inflate(activity, R.layout.material_location_answer_view, null);
        // Binding must come before any use of the view fields below.
        ButterKnife.bind(this, answerView);

        closeButton.setOnClickListener((view) -> onClearClicked());

        // Tap path: permission check, then the map area is shown and a request starts; a false
        // result from requestLocation shows the error dialog, while true switches to the progress
        // UI. A denied permission leaves the UI unchanged.
        location.setOnClickListener(view -> {
            checkLocationPermissions(result -> {
                if (result) {
                    this.mapLayout.setVisibility(View.VISIBLE);
                    if (!requestLocation()) {
                        locationFailed();
                    } else {
                        determiningLocationUI(true);
                    }
                }
            });
        });

        View v = createView(activity, answerView);
        Theme.configureIconTextButtons(activity, description, locationIconLayout);
        updateViews();

        // This section allows automatic resolution of the location
        if (autoResolve) {
            // Only resolve automatically once
            autoResolve = false;
            // Runs only for an empty answer, so a stored location is never replaced automatically.
            if (!answer.hasAnswer()) {
                checkLocationPermissions(result -> {
                    if (result) {
                        this.mapLayout.setVisibility(View.VISIBLE);
                        if (!requestLocation()) {
                            locationFailed();
                        } else {
                            determiningLocationUI(true);
                        }
                    }
                });
            }
        }

        return v;
    }

    @Override
    protected void updateReadonly(boolean newReadonly) {
        super.updateReadonly(newReadonly);
        // Readonly may change before createView has bound the views, hence the null checks.
        if (location != null) {
            location.setEnabled(!newReadonly);
        }
        if (closeButton != null) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift
            // when readonly toggles.
            this.closeButton.setVisibility(newReadonly ? View.INVISIBLE : View.VISIBLE);
        }
        if (clear != null) {
            hideClearButtonLayout();
        }
        setReadOnlyIconUI(this.description, this.locationIconLayout, newReadonly);
    }

    // implementation of LocationListener interface

    @Override
    public synchronized void onLocationChanged(@NonNull Location location) {
        // The fix is passed to Locator even when no activity is attached; the answer is only set
        // while one is.
        Locator.locationAcquiredExternally(location);
        if (activity != null) {
            answer.setAnswer(location);
            // Cancelling after the first fix means each request records one location.
            cancelLocationRequest();
        }
    }

    @Override
    public synchronized void onProviderDisabled(@NonNull String provider) {
        // Only the provider in use matters; disabling it ends the request without showing an
        // error.
        if (provider.equals(locationProvider)) {
            cancelLocationRequest();
        }
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        // NOP
    }

    @Override
    public synchronized void onStatusChanged(@NonNull String provider, int status, Bundle extras) {
        // A null locationManager means no active request, so late status callbacks are ignored;
        // any status other than AVAILABLE counts as failure.
        if (locationManager != null && provider.equals(locationProvider)) {
            if (status != LocationProvider.AVAILABLE) {
                locationFailed();
            }
        }
    }

    /**
     * Asks for fine and coarse location together; the listener receives true only when both are
     * granted. On denial, false is delivered after the user dismisses the explanation dialog. The
     * listener may be null.
     */
    synchronized void checkLocationPermissions(@Nullable EventListener<Boolean> listener) {
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .withListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        if (!report.areAllPermissionsGranted()) {
                            Utils.getBuilder(activity)
                                    .setTitle("Location Access")
                                    .setMessage("Forms needs to access your location to answer questions that include location information.")
                                    .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                                        if (listener != null) {
                                            listener.onResult(false);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                        } else {
                            if (listener != null) {
                                listener.onResult(true);
                            }
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        Drawable icon = new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_crosshairs_gps).colorRes(R.color.color_primary).sizeDp(20);
                        Utils.getBuilder(activity)
                                .setTitle("Location Permissions Required!")
                                .setMessage("Forms currently doesn't have these permission so it can't use your GPS or network to acquire your location.")
                                .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> token.continuePermissionRequest())
                                .setOnCancelListener(dialogInterface -> token.cancelPermissionRequest())
                                .setIcon(icon)
                                .show();
                    }
                })
                .check();
    }

    // Location permissions should be acquired before calling this
    @SuppressLint("MissingPermission")
    synchronized boolean requestLocation() {
        // Returns true only when an activity exists, no request is active, the service exists, and
        // GPS or network is enabled. For example, with GPS off and network on, updates come from
        // the network provider.
        if (activity != null && locationManager == null) {
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                locationProvider = null;
                return false;
            }

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                locationProvider = null;
                // locationManager stays set here; the callers in this class respond to false with
                // locationFailed, whose cancelLocationRequest clears it.
                return false;
            }

            // Zero minimum time and distance ask for updates as often as the provider delivers
            // them; the first one ends the request.
            locationManager.requestLocationUpdates(locationProvider, 0, 0, this);

            updateViews();

            return true;
        }

        return false;
    }

    /**
     * Clears both fields so a later requestLocation can start again, then redraws from the current
     * answer.
     */
    synchronized void cancelLocationRequest() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
            locationProvider = null;
        }
        updateViews();
    }

    private void locationFailed() {
        // Does nothing when detached, because the dialog needs an activity.
        if (activity == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.location_error_title);
        builder.setMessage(R.string.location_error_message);
        builder.setNeutralButton(R.string.location_error_button, null);

        // Cancelling before the dialog stops further callbacks, and it also runs updateViews
        // before the error panel is set below.
        cancelLocationRequest();

        builder.show();

        description.setText(R.string.location_question_recapture);
        locationError.setVisibility(View.VISIBLE);
        progressCircle.setVisibility(View.GONE);
    }

    /**
     * Draws only while no request is active, so the progress UI set by determiningLocationUI stays
     * during a request.
     */
    private void updateViews() {
        if (activity == null) {
            return;
        }

        // The base clear button is always hidden because the layout's close button clears instead.
        hideClearButtonLayout();

        if (locationManager == null) {
            if (answer.hasAnswer()) {
                this.location.setVisibility(View.VISIBLE);
                // A MapView needs onCreate before getMapAsync; an empty Bundle means no saved map
                // state is restored.
                mapView.onCreate(new Bundle());
                previewLocationCoordinates();
                previewOnMap();
            } else {
                // Unanswered state: map hidden, prompt text and a white crosshair icon on the tap
                // row.
                this.mapLayout.setVisibility(View.GONE);
                this.location.setVisibility(View.VISIBLE);
                this.description.setText(R.string.location_question_no_location);
                this.icon.setIcon(new IconicsDrawable(activity, CommunityMaterial.Icon.cmd_crosshairs_gps)
                        .sizeDp(20)
                        .color(Color.WHITE));
            }
        }
    }

    /**
     * Swaps the status and fetching panels for the details panel, filled with latitude, longitude
     * and accuracy formatted by Utils.
     */
    private void previewLocationCoordinates() {
        locationStatus.setVisibility(View.GONE);
        fetchingLocation.setVisibility(View.GONE);
        locationDetails.setVisibility(View.VISIBLE);
        Location location = getAnswer().getAnswer();
        latitude.setText(Utils.getLatitude(location));
        longitude.setText(Utils.getLongitude(location));
        accuracy.setText(Utils.getLocationAccuracy(location));
    }

    private void previewOnMap() {
        // Map drawing happens later in onMapReady.
        mapView.getMapAsync(this);
    }

    /**
     * True hides the tap row, the details and the error, and shows the spinner, the fetching text
     * and the grid placeholder in place of the map. False swaps the placeholder for the real
     * MapView.
     */
    private void determiningLocationUI(Boolean on) {
        if (on) {
            this.location.setVisibility(View.GONE);
            this.locationDetails.setVisibility(View.GONE);
            this.mapContainer.setVisibility(View.VISIBLE);
            this.progressCircle.setVisibility(View.VISIBLE);
            this.fetchingLocation.setVisibility(View.VISIBLE);
            this.mapPreview.setVisibility(View.VISIBLE);
            this.mapView.setVisibility(View.GONE);
            this.locationError.setVisibility(View.GONE);
        } else {
            this.progressCircle.setVisibility(View.GONE);
            this.fetchingLocation.setVisibility(View.GONE);
            this.mapPreview.setVisibility(View.GONE);
            this.mapView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The answer may have been cleared before the map became ready; then nothing is drawn.
        if (answer.getAnswer() != null) {
            description.setText(R.string.location_question_recapture);
            determiningLocationUI(false);
            Location location = answer.getAnswer();
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            MarkerOptions mo = new MarkerOptions().title(answer.getTitle()).position(latlng);
            googleMap.setOnMapClickListener(ll -> showAnswerOnMap());
            arrow.setOnClickListener(view -> showAnswerOnMap());
            // Scrolling is disabled so the preview stays centred on the answer; a tap on the map
            // or the arrow opens the full view instead.
            googleMap.getUiSettings().setScrollGesturesEnabled(false);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 15f));
            googleMap.addMarker(mo);
            // onResume is called so the MapView starts rendering the centred marker.
            mapView.onResume();
        }
    }

    private void showAnswerOnMap() {
        if (activity != null && answer.getAnswer() != null) {
            Intent intent = new Intent(activity, LocationViewActivity.class);
            // Passes only the answer's path as the extra, under the key used by
            // LocationViewActivity.
            intent.putExtra("group.cottrell.android.forms.presentation.activities.LocationViewActivity.answerPath", answer.getPath());
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // A missing activity is logged locally instead of crashing the form.
                FormsLog.logErrorLocally(getClass().getName(), "showAnswerOnMap", "ActivityNotFoundException: " + e.getMessage());
            }
        }
    }

    @Override
    public void onClearClicked() {
        // Clearing the answer and redrawing returns the view to the unanswered state when no
        // request is active.
        answer.clearAnswer();
        updateViews();
    }

    /**
     * Returns false because the layout's close button replaces the base clear button.
     */
    @Override
    public boolean showClearButton() {
        // Hidden by using own UI
        return false;
    }
}
