/*
 * Holds one speed-limit location, with a name, coordinates in degrees and a maximum speed, and
 * measures how far a GPS fix lies from it.
 */
package mobi.norbeno;

import android.location.Location;

public class Point {

    /**
     * Mean Earth radius in metres, so getDistance returns metres.
     */
    public static final double R = 6371000;

    private String name;

    private double lat;

    private double lon;

    private int maxSpeed;

    public Point(String name, double lat, double lon, int maxSpeed) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.maxSpeed = maxSpeed;
    }

    public double getDistance(Location location) {
        double result = Double.NaN;
        if (location == null) {
            return result;
        }
        // Haversine formula, where a is the squared half-chord and c the angular distance in
        // radians. For example, a fix 0.001 degrees of latitude away gives about 111 m. A null
        // location returns NaN.
        double dLat = Math.toRadians(location.getLatitude() - lat);
        double dLon = Math.toRadians(location.getLongitude() - lon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(location.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        result = R * c;
        return result;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    @Override
    public String toString() {
        return name;
    }
}
