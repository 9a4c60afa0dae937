// Stand-in for Google Maps (Google Play services, com.google.android.gms.maps): Play services need the Play services
// app on a device, which can't be had here, and a map renderer is not rebuilt. GoogleMap records
// its camera position and circles. It draws no map: its view shows a plain fill with each circle as a
// solid disc, placed by Web-Mercator scale from the camera, and a tap on the view reaches the click
// listener with the tapped point.
package com.google.android.gms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f);
    private final View view;
    private final Paint discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnMapClickListener clickListener;

    GoogleMap(View view) {
        this.view = view;
        discPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public void clear() {
        circles.clear();
        view.invalidate();
    }

    /**
     * Fill, stroke and the other options are not kept; every circle is drawn as a disc of the same
     * colour.
     */
    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = new CameraPosition(update.target, update.zoom);
        view.invalidate();
    }

    public void animateCamera(CameraUpdate update) {
        // Jumps at once, without the animation Google Maps shows.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored: no location dot and no fixes are shown.
     */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    /**
     * The listener is dropped and never called, where Google Maps reports each my-location fix.
     */
    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
    }

    /** The whole world's width in pixels at the camera's zoom: 256 dp at zoom 0, doubled per level. */
    private double worldSize() {
        return 256 * Math.pow(2, cameraPosition.zoom) * view.getResources().getDisplayMetrics().density;
    }

    private static double worldX(double longitude, double size) {
        return (longitude + 180) / 360 * size;
    }

    private static double worldY(double latitude, double size) {
        return (0.5 - Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI)) * size;
    }

    void draw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xEA, 0xD8));
        double size = worldSize();
        LatLng target = cameraPosition.target;
        for (Circle circle : circles) {
            LatLng center = circle.getCenter();
            double metersPerPixel = 40075016.686 * Math.cos(Math.toRadians(center.latitude)) / size;
            canvas.drawCircle((float) (view.getWidth() / 2.0 + worldX(center.longitude, size) - worldX(target.longitude, size)),
                    (float) (view.getHeight() / 2.0 + worldY(center.latitude, size) - worldY(target.latitude, size)),
                    (float) (circle.getRadius() / metersPerPixel), discPaint);
        }
    }

    void tap(float x, float y) {
        if (clickListener == null) return;
        double size = worldSize();
        double longitude = (worldX(cameraPosition.target.longitude, size) + x - view.getWidth() / 2.0) / size * 360 - 180;
        double mercator = Math.PI * (1 - 2 * (worldY(cameraPosition.target.latitude, size) + y - view.getHeight() / 2.0) / size);
        clickListener.onMapClick(new LatLng(Math.toDegrees(2 * Math.atan(Math.exp(mercator)) - Math.PI / 2), longitude));
    }
}
