/*
 * Draws a geofence as a filled circle on a map that doesn't respond to gestures. The map arrives
 * asynchronously in onMapReady, which turns off controls and gestures and draws from the config:
 * latitude, longitude and radius at entries 0 to 2. Zooming needs the map's pixel size, so
 * drawCircle moves the camera only after onLayout has recorded that size. If the circle is drawn
 * first, onLayout places the camera instead. Either path fades the map in if it is still
 * transparent.
 */
package com.melnovik.views.preview;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ViewGroup;

import com.melnovik.R;
import com.melnovik.util.AndroidUtils;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

public class GeofencePreview extends TriggerPreview implements GoogleMap.OnMapClickListener, OnMapReadyCallback {
    private final MapView mapView;
    private GoogleMap map;
    private Circle circle;
    /**
     * The smaller side of the map view in pixels, 0 until the first layout. It is turned into a
     * zoom level together with the radius.
     */
    private int mapSize = 0;

    public GeofencePreview(Context context, String[] configParams) {
        super(context, configParams);
        inflate(getContext(), R.layout.triggerpreview_geofence, this);
        mapView = (MapView) findViewById(R.id.map);
        // MapView needs its onCreate lifecycle call before getMapAsync; no saved state is passed.
        mapView.onCreate(null);
        mapView.getMapAsync(this);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // mapSize stays 0 until the first layout. If the circle was drawn before that, the camera
        // is placed and the map faded in here using the smaller side.
        if (mapSize == 0) {
            // first layout run - redraw circle
            mapSize = Math.min(mapView.getWidth(), mapView.getHeight());
            if (circle != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(circle.getCenter(), AndroidUtils.computeZoomLevel(mapSize, circle.getRadius())));
                if (mapView.getAlpha() == 0) mapView.animate().alpha(1).setDuration(900).start();
            }
        }
    }

    private void drawFromParams() {
        // Before onMapReady there is no map, so a refresh at that point draws nothing; onMapReady
        // later draws from the current parameters.
        if (map != null) {
            double latitude = Double.valueOf(configParams[0]), longitude = Double.valueOf(configParams[1]),
                    radius = Double.valueOf(configParams[2]);

            drawCircle(new LatLng(latitude, longitude), radius);
        }
    }

    @Override
    protected void refresh() {
        drawFromParams();
    }

    private void drawCircle(LatLng location, double radius) {
        // Clearing first makes a refresh replace the old circle rather than add a second one.
        map.clear();
        // Converts a 2 dp stroke to pixels for the screen's density.
        int strokeWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
        circle = map.addCircle(new CircleOptions().center(location).radius(radius)
                .fillColor(ContextCompat.getColor(getContext(), R.color.map_circle)).strokeWidth(strokeWidth)
                .strokeColor(ContextCompat.getColor(getContext(), R.color.map_circle_border)));

        // Without a size the zoom can't be computed, so onLayout places the camera and fades the
        // map in later.
        if (mapSize != 0) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(location, AndroidUtils.computeZoomLevel(mapSize, radius)));
            if (mapView.getAlpha() == 0) mapView.animate().alpha(1).setDuration(900).start();
        }
    }

    /**
     * Gestures are off, so a tap on the map is passed on as a click on the parent view.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        ((ViewGroup) getParent()).performClick();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        googleMap.getUiSettings().setAllGesturesEnabled(false);
        googleMap.setOnMapClickListener(this);
        drawFromParams();
    }
}
