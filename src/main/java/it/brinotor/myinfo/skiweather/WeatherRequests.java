/*
 * Holds the parameters of a weather lookup: position, resort id, radius and the listener to call
 * back. Every overload ends in the five-argument setter and passes a radius of -1. The
 * two-argument overload also passes an empty resortId and a null listener, while the listener
 * overload passes a null resortId.
 */
package it.brinotor.myinfo.skiweather;

public class WeatherRequests {

    public double lat;
    public double lon;
    public String resortId;
    float radius;
    public WeatherListener listener;

    public void setCoord(double lat, double lon) {
        setCoord(lat, lon, (float) -1.0, "", null);
    }

    public void setCoord(double lat, double lon, WeatherListener listener) {
        setCoord(lat, lon, (float) -1.0, null, listener);
    }

    public void setCoord(double lat, double lon, String resortId, WeatherListener listener) {
        setCoord(lat, lon, (float) -1.0, resortId, listener);
    }

    public void setCoord(double lat, double lon, float radius, String resortId, WeatherListener listener) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
        this.resortId = resortId;
        this.listener = listener;
    }
}
