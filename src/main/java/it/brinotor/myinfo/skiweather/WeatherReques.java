/*
 * Holds a latitude, longitude and radius; the two-argument setter stores -1 as the radius.
 */
package it.brinotor.myinfo.skiweather;

public class WeatherReques {

    double lat;
    double lon;
    float radius;

    public void setCoord(double lat, double lon) {
        setCoord(lat, lon, (float) -1.0);
    }

    public void setCoord(double lat, double lon, float radius) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }
}
