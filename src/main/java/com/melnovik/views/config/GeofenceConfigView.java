package com.melnovik.views.config;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnovik.R;
import com.melnovik.base.BaseActivity;
import com.melnovik.util.AndroidUtils;
import com.melnovik.util.CountryUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Allows to select a place on a map and a radius around it
 */
public class GeofenceConfigView extends TriggerConfigView implements SeekBar.OnSeekBarChangeListener,
        GoogleMap.OnMapClickListener, GoogleMap.OnMyLocationChangeListener, OnMapReadyCallback {

    /**
     * Null until onMapReady delivers it. The seek bar stays disabled until a circle exists, and
     * onProgressChanged needs both the map and that circle.
     */
    private GoogleMap map;

    private LatLng center;

    /**
     * Radius in metres. It is restored from config in onMapReady and then set by showCircle or the
     * seek bar.
     */
    private double radius = 300;

    private SeekBar radiusBar = null;

    private String address;

    private final String fallbackAddress;

    private Circle circle;

    /**
     * Smaller side of the map view in pixels. It stays 0 until a layout finds the map measured,
     * and camera moves wait until it is set.
     */
    private int mapSize = 0;

    private boolean addressResolved = false;

    private boolean imperial = false;

    private final TextView addressView;

    private final TextView radiusView;

    private final View mapView;

    private final Context context;

    /**
     * Creates a new geofence config view
     * 
     * @param context The context to inflate views from
     * @param savedConfig The config to restore, or null for default values
     * @param savedExtras Additional information like an instance state
     * @param isCreateTriggerDialog True if this view is currently created in a create trigger dialog
     */
    public GeofenceConfigView(Context context, String[] savedConfig, SelectionListener parent, Bundle savedExtras,
            boolean isCreateTriggerDialog) {
        // Inflate settings for this trigger
        super(context, savedConfig, parent);
        this.context = context;
        // With attachToRoot true, the inflated layout becomes a child of this view.
        inflater.inflate(
                isCreateTriggerDialog ? R.layout.triggerconfig_geofence_create_trigger
                        : R.layout.triggerconfig_geofence, this, true);

        fallbackAddress = context.getResources().getString(R.string.trigger_geofence_fallback_address_name);
        addressView = (TextView) findViewById(R.id.tv_adress);
        radiusView = (TextView) findViewById(R.id.tv_radius);

        // retrieving the map
        final MapFragment mapFragment = (MapFragment) ((Activity) context).getFragmentManager().findFragmentById(R.id.map);
        mapView = mapFragment.getView();
        // retrieving the map which is sent asynchronously
        mapFragment.getMapAsync(this);

        // make radius show in miles if imperial system and metres otherwise
        String country = CountryUtils.getCountryCode(context);
        // Imperial units are chosen once here from a three-letter country code. updateRadiusLabel
        // reads the flag on every redraw.
        if (country.equalsIgnoreCase("usa") || country.equalsIgnoreCase("mmr")) {
            radiusView.setText("0mi");
            imperial = true;
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This retries on each layout until the map has a non-zero size, then is never recomputed.
        // A circle drawn before that point got no camera move from showCircle, so it is done here.
        if (mapSize == 0) {
            // use the smaller side of the map
            mapSize = Math.min(mapView.getWidth(), mapView.getHeight());
            if (circle != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(), AndroidUtils.computeZoomLevel(mapSize, circle.getRadius())));
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the fragment on detach keeps a later view that inflates R.id.map from finding
        // this one, which would otherwise stay in the activity's fragment manager.
        MapFragment mapFragment = (MapFragment) ((Activity) getContext()).getFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            ((Activity) getContext()).getFragmentManager().beginTransaction().remove(mapFragment).commit();
        }
        super.onDetachedFromWindow();
    }

    private final double radiusStart = 200;

    private final double radiusRange = 1800;

    /**
     * Maps a radius onto the seek bar progress range
     */
    public int radiusToProgress(double radius) {
        // This is the inverse of onProgressChanged, where progress p gives 200 + 18p metres, so
        // 1/18 per metre above 200. 2000 m maps to 100 and 300 m maps to 5. Because of truncation,
        // progress 5 reads back as 290 m, but radius keeps the exact value.
        return (int) (0.05555555555555555 * (radius - radiusStart));
    }

    /**
     * Shows or moves the radius value of the target
     */

    private void showCircle(LatLng center, double radius) {

        // Center and radius are stored first, so getTriggerConfig reflects the new circle before
        // the address resolves.
        this.center = center;
        this.radius = radius;

        map.clear();
        int strokePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2,
                getResources().getDisplayMetrics());
        // The new circle replaces the field, and onLayout and onProgressChanged always use the
        // latest one.
        circle = map.addCircle(new CircleOptions().center(center).radius(radius)
                .fillColor(ContextCompat.getColor(getContext(), R.color.map_circle)).strokeWidth(strokePx)
                .strokeColor(ContextCompat.getColor(getContext(), R.color.map_circle_border)));
        // setProgress reports fromUser false, so onProgressChanged ignores it and radius is not
        // overwritten with the truncated value.
        radiusBar.setProgress(radiusToProgress(radius));
        updateRadiusLabel();
        // move camera on map load only (has to be done when mapSize is no longer zero)
        if (mapSize != 0) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(center, AndroidUtils.computeZoomLevel(mapSize, radius)));
        }
        // Enabled only once a circle exists, because onProgressChanged dereferences circle.
        if (!radiusBar.isEnabled()) {
            radiusBar.setEnabled(true);
        }
    }

    @Override
    public void onMapClick(LatLng latLng) { // create or move the circle to the clicked location
        // For the first click the radius is 300. Later clicks reuse a value taken from the
        // existing circle.
        showCircle(latLng, circle != null ? circle.getRadius() : 300);
        geocodeAddress(latLng);
        // Reported after center is set, so getTriggerConfig is non-null from here on.
        updateSelection(true);
    }

    @Override
    public void onProgressChanged(SeekBar v, int progress, boolean fromUser) {
        if (fromUser) {
            // For example, progress 50 gives 200 + 1800 × 0.5 = 1100 m.
            double newRadius = radiusStart + radiusRange * (progress * 0.01);
            radius = newRadius;
            circle.setRadius(newRadius);
            updateRadiusLabel();
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(), AndroidUtils.computeZoomLevel(mapSize, newRadius)));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void geocodeAddress(LatLng clickPoint) {
        if (!addressResolved) {
            addressResolved = true;
        }

        if (Geocoder.isPresent()) {
            // The lookup runs off the UI thread. The label shows a loading text until
            // onPostExecute sets the result.
            new GeocodeTask(getContext()).execute(clickPoint);
        } else {
            addressView.setText(fallbackAddress);
        }
    }

    /*
     * This AsyncTask requests a formatted address from the reverse geocoder for a given LatLng point which is
     * shown via the addressView TextView
     */
    private class GeocodeTask extends AsyncTask<LatLng, Integer, String> {

        final Context context;

        public GeocodeTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            addressView.setText(R.string.trigger_geofence_loading);
            // While the lookup runs, getTriggerConfig and getTriggerName use fallbackAddress.
            address = null;
        }

        @Override
        protected String doInBackground(LatLng... params) {
            return geocode(params);
        }

        protected String geocode(LatLng... params) {

            Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            LatLng position = params[0];

            // Address found using the Geocoder.
            List<Address> addresses = null;

            try {
                // Using getFromLocation() returns an array of Addresses for the area immediately
                // surrounding the given latitude and longitude.
                addresses = geocoder.getFromLocation(position.latitude, position.longitude, 1);
            } catch (Exception ioException) {
                // Catch network or other I/O problems.
            }

            if (addresses != null && addresses.size() > 0) {
                Address address = addresses.get(0);
                ArrayList<String> addressFragments = new ArrayList<String>();

                String streetName = null;
                // skip the first address line if there are at most two lines and a locality,
                // or if it is missing or "Unnamed Rd"
                if ((address.getMaxAddressLineIndex() > 1 || address.getLocality() == null)
                        && address.getAddressLine(0) != null && !address.getAddressLine(0).equals("Unnamed Rd")) {
                    streetName = address.getAddressLine(0);
                    addressFragments.add(streetName);
                }

                if (address.getLocality() != null && !address.getLocality().equals(streetName)) {
                    addressFragments.add(address.getLocality());
                }
                // With fewer than two parts (no street, or a locality equal to the street), the
                // country is appended, e.g. "Locality, Country".
                if (addressFragments.size() < 2) {
                    addressFragments.add(address.getCountryName());
                }

                return TextUtils.join(", ", addressFragments);
            } else {
                return fallbackAddress;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            setAddress(result);
        }

        protected void setAddress(String address) {
            GeofenceConfigView.this.address = address;
            addressView.setText(address);
        }
    }

    private void updateRadiusLabel() {
        String distance;
        if (imperial) {
            // view radius in miles
            distance = "" + (Math.round((radius / 1609.343994140625) * 100) / 100.0F) + "mi";
        } else {
            // view radius in metres or kilometres
            if (radius < 1000) {
                // Truncated, so 999.7 m shows as "999m".
                distance = "" + ((int) radius) + "m";
            } else {
                // 1550 m gives round(15.5) = 16, shown as "1.6km".
                distance = "" + (Math.round((radius / 100)) / 10.0) + "km";
            }
        }
        radiusView.setText(distance);
    }

    @Override
    public String[] getTriggerConfig() {
        // The order lat, lng, radius, address must match the indices onMapReady reads back. Null
        // until a point has been chosen.
        return center != null ? (new String[] { String.valueOf(center.latitude), String.valueOf(center.longitude),
                String.valueOf(radius), address != null ? address : fallbackAddress}) : null;
    }

    @Override
    public String getTriggerName() {
        return address != null ? address : fallbackAddress;
    }

    @Override
    public int getHelpText() {
        return R.string.help_specify_location;
    }

    /**
     * Called on change of current location; only the first update is needed
     */
    @Override
    public void onMyLocationChange(Location arg0) {
        map.getUiSettings().setMyLocationButtonEnabled(true);
        // Unregistering here means only the first location fix is handled.
        map.setOnMyLocationChangeListener(null);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        // Enable the MyLocation layer if permission has been granted
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }

        googleMap.setOnMapClickListener(this);
        googleMap.setOnMyLocationChangeListener(this);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The bar is looked up here, so radiusBar stays null until the map is ready.
        radiusBar = (SeekBar) findViewById(R.id.sb_radiusconfig);
        radiusBar.setEnabled(false);
        radiusBar.setOnSeekBarChangeListener(this);

        // The context must be a BaseActivity.
        Location lastLocation = ((BaseActivity) context).getLastLocation();

        // Apply view state if configuration was loaded beforehand
        if (configValues != null) {
            // noinspection ConstantConditions
            double lat = Double.valueOf(configValues[0]);
            // noinspection ConstantConditions
            double lng = Double.valueOf(configValues[1]);
            // noinspection ConstantConditions
            radius = Double.valueOf(configValues[2]);
            address = configValues[3];
            // If no layout has happened yet, mapSize is still 0 and onLayout moves the camera
            // later.
            showCircle(new LatLng(lat, lng), radius);
            addressResolved = true;
            addressView.setText(address);
            radiusBar.setEnabled(true);
            updateRadiusLabel();
            updateSelection(true);
        } else if (lastLocation != null) {
            // Without a saved config, a known last location is shown at zoom 6 with no circle. The
            // bar stays disabled until the user clicks the map.
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLocation.getLatitude(), lastLocation
                    .getLongitude()), 6));
        }
    }
}
