// Stand-in for Google Play services' Geofence (com.google.android.gms.location): Play services need the Play
// services app on a device, which can't be had here. A circle with a request id and its transition types.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * The duration is ignored, so geofences never expire here; Play services drops them once
         * it runs out.
         */
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        /**
         * Nothing is checked; Play services' build throws when the request id, region, transition
         * types or expiration is unset.
         */
        public Geofence build() {
            return new CircleGeofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}

final class CircleGeofence implements Geofence {
    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final int transitionTypes;

    CircleGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }
}
