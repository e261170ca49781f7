// Stand-in for AMap's Circle (AMap's map needs its native renderer): contains() measures the great-circle
// distance to the centre against the radius in metres.
package com.amap.api.maps.model;

/**
 * This Circle cannot change its radius, stroke width or stroke colour after it is built, unlike
 * AMap's Circle, which has setters for all three.
 */
public class Circle {
    private final Runnable onChange;
    private LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private boolean visible = true;

    public Circle(CircleOptions options, Runnable onChange) {
        this.onChange = onChange;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public boolean contains(LatLng point) {
        return distance(center, point) <= radius;
    }

    // haversine, metres
    public static double distance(LatLng a, LatLng b) {
        double lat1 = Math.toRadians(a.latitude), lat2 = Math.toRadians(b.latitude);
        double dLat = lat2 - lat1, dLng = Math.toRadians(b.longitude - a.longitude);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
