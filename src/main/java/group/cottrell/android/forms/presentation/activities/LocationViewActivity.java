/*
 * Shows a location answer from the active submission as a pin on a Google map and, where allowed,
 * lets the user drag the pin to change the answer. onCreate looks up the answer from the path in
 * the intent and finishes if that fails. Otherwise it inflates the layout and asks the map
 * fragment for its map asynchronously. onMapReady then places the marker, centres the camera and
 * wires the map/satellite toggle. When dragging is allowed, it writes each dropped position back
 * into the answer.
 */
package group.cottrell.android.forms.presentation.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import group.cottrell.android.forms.FormsLog;
import group.cottrell.android.forms.R;
import group.cottrell.android.forms.data.FormStore;
import group.cottrell.android.forms.data.Submission;
import group.cottrell.android.forms.data.answers.LocationAnswer;
import group.cottrell.android.forms.presentation.views.ToggleView;

import java.util.Date;

/**
 * Shows a location answer on a map.
 */
public class LocationViewActivity extends BaseCompatActivity implements OnMapReadyCallback {

    /**
     * The launcher must put the answer's path within the active submission under this key, or the
     * activity finishes at once.
     */
    public static final String INTENT_EXTRA_ANSWER_PATH_KEY =
            "group.cottrell.android.forms.presentation.activities.LocationViewActivity.answerPath";

    /**
     * Set only by parseIntentData; onMapReady does nothing while it is null.
     */
    private LocationAnswer answer;

    @BindView(R.id.toggle_view)
    ToggleView toggleView;

    @BindView(R.id.toolbar)
    Toolbar toolbar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On failure no layout is inflated and no map is requested, so onMapReady is never
        // reached.
        if (!parseIntentData()) {
            finish(); // Immediate
        } else {
            setContentView(R.layout.location_view_activity);
            ButterKnife.bind(this);
            setToolbar(toolbar);
            // The title is a fixed string; the answer's own title goes on the marker instead.
            setTitle("Device Location");

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map);
            // The map loads asynchronously, and onMapReady is called with it once it is available.
            mapFragment.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        if (answer != null) {
            Location loc = answer.getAnswer();
            // Only latitude and longitude of the stored location are shown; its other fields are
            // ignored here.
            LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());

            MarkerOptions marker =
                    new MarkerOptions().title(answer.getTitle()).position(latLng);

            // Dragging needs both a writable answer and a question that allows it; this one flag
            // gates the draggable marker, the drag listener and the toast.
            boolean canDrag = !answer.isReadonly() && answer.getQuestion().isUserDraggable();
            if (canDrag) marker.draggable(true);

            // The Maps API throws SecurityException here unless location permission has been
            // granted, so my-location is only turned on with it.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                map.setMyLocationEnabled(true);
            }
            // Centres on the answer's pin at zoom level 15 without animation.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
            map.addMarker(marker);

            // The toggle switches the same map between normal and satellite tiles.
            toggleView.setToggleModeListener(new ToggleView.ToggleListener() {
                @Override
                public void onMapModeSelected() {
                    map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

                @Override
                public void onSatelliteModeSelected() {
                    map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            });

            if (canDrag) {
                map.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                    @Override
                    public void onMarkerDragStart(Marker marker) {
                    }

                    @Override
                    public void onMarkerDragEnd(Marker marker) {
                        LatLng newPos = marker.getPosition();

                        // Convert back to a location without any altitude
                        Location loc = new Location("");
                        // The new location takes its coordinates from where the marker was
                        // dropped.
                        loc.setLatitude(newPos.latitude);
                        loc.setLongitude(newPos.longitude);
                        // The time is set to when the drag ended, not the time of the original
                        // fix.
                        loc.setTime(new Date().getTime());

                        // The answer object is updated on every drag end, so each drop replaces
                        // the previous value.
                        answer.setAnswer(loc);
                        // Recentres the camera on the dropped pin with an animation.
                        map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
                    }

                    @Override
                    public void onMarkerDrag(Marker marker) {
                    }
                });

                // Tells the user the pin can be moved, once each time the map becomes ready.
                Toast.makeText(this, R.string.location_question_pin_is_draggable_toast,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Parses data off the Intent which launched this Activity
     *
     * @return true if successfully parsed
     */
    private boolean parseIntentData() {
        String answerPath = getIntent().getStringExtra(INTENT_EXTRA_ANSWER_PATH_KEY);
        if (answerPath == null) {
            FormsLog.logError(
                    this, "LocationViewActivity", "parseIntentData", "missing answer path");
            return false;
        }

        // Like the image activity, this resolves the answer only from the store's active
        // submission.
        Submission submission = FormStore.getInstance().getActiveSubmission();
        if (submission == null) {
            FormsLog.logError(
                    this, "LocationViewActivity", "parseIntentData", "no active submission");
            return false;
        }

        try {
            // An answer of another type fails the cast, and the catch turns that into a false
            // return.
            answer = (LocationAnswer) submission.getAnswer(answerPath);
        } catch (Exception e) {
            FormsLog.logError(this, "LocationViewActivity", "parseIntentData", e);
            return false;
        }

        return true;
    }
}
