// Stand-in for Google Maps (Google Play services, com.google.android.gms.maps): Play services need the Play services
// app on a device, which can't be had here, and a map renderer is not rebuilt. A circle on the
// stand-in GoogleMap: its center and radius.
package com.google.android.gms.maps.model;

public final class Circle {
    private final LatLng center;
    private double radius;

    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        // The map view is not redrawn, so the new radius shows only at its next redraw.
        this.radius = radius;
    }
}
