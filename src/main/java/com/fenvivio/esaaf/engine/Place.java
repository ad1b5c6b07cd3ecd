/*
 * Holds a named point in degrees, its population and a flag for whether the coordinates mean
 * anything. distKm returns the haversine great-circle distance on a sphere of radius 6371 km.
 */
package com.fenvivio.esaaf.engine;

public class Place {
    public String name;
    public double lat, lon;
    public int pop;
    public boolean hasCoord;

    public Place(String name, double lat, double lon, int pop, boolean hasCoord) {
        this.name = name; this.lat = lat; this.lon = lon; this.pop = pop; this.hasCoord = hasCoord;
    }

    public static double distKm(Place a, Place b) {
        double R = 6371;
        double dLat = Math.toRadians(b.lat - a.lat), dLon = Math.toRadians(b.lon - a.lon);
        double s = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // For example, one degree of latitude gives about 111.2 km.
        return R * 2 * Math.asin(Math.sqrt(s));
    }
}
